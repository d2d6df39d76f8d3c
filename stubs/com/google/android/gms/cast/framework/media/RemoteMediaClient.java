// Stand-in for Google Play services' RemoteMediaClient (com.google.android.gms.cast.framework.media), a
// device not present here (cast is off in this flavour): a session's media control; no session is ever
// made, so neither is this, and a load would answer a failed status.
package com.google.android.gms.cast.framework.media;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public final class RemoteMediaClient {
    public interface MediaChannelResult extends Result {
    }

    private RemoteMediaClient() {
    }

    public PendingResult<MediaChannelResult> load(MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        final Status status = new Status(CommonStatusCodes.ERROR);
        return new PendingResult<MediaChannelResult>(new MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    public void stop() {
    }
}
