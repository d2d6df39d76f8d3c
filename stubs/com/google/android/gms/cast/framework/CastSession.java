// Stand-in for Google Play services' CastSession (com.google.android.gms.cast.framework), a device not
// present here (cast is off in this flavour): no receiver is ever found, so no session is made; were one
// used, it would act as a session with no connected receiver.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.io.IOException;

public final class CastSession {
    private CastSession() {
    }

    // Not connected to a receiver, so there is no media client.
    public RemoteMediaClient getRemoteMediaClient() {
        return null;
    }

    public void setMessageReceivedCallbacks(String namespace, Cast.MessageReceivedCallback callbacks) throws IOException {
        throw new IOException("No cast receiver is connected");
    }

    public void removeMessageReceivedCallbacks(String namespace) throws IOException {
    }

    public void sendMessage(String namespace, String message) {
        throw new IllegalStateException("No cast receiver is connected");
    }
}
