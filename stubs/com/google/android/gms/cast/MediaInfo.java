// Stand-in for Google Play services' MediaInfo (com.google.android.gms.cast), a device not present here
// (cast is off in this flavour): describes a stream to load on a receiver.
package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * Unlike the Play services class, this stub has no getters, so what the builder sets is stored but
 * can't be read back.
 */
public final class MediaInfo {
    public static final int STREAM_TYPE_BUFFERED = 1;

    private final String contentId;
    private final int streamType;
    private final String contentType;
    private final MediaMetadata metadata;
    private final long streamDuration;
    private final JSONObject customData;

    private MediaInfo(Builder builder) {
        contentId = builder.contentId;
        streamType = builder.streamType;
        contentType = builder.contentType;
        metadata = builder.metadata;
        streamDuration = builder.streamDuration;
        customData = builder.customData;
    }

    public static final class Builder {
        private final String contentId;
        private int streamType;
        private String contentType;
        private MediaMetadata metadata;
        private long streamDuration;
        private JSONObject customData;

        public Builder(String contentId) {
            this.contentId = contentId;
        }

        public Builder setStreamType(int streamType) {
            this.streamType = streamType;
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setMetadata(MediaMetadata metadata) {
            this.metadata = metadata;
            return this;
        }

        public Builder setStreamDuration(long duration) {
            this.streamDuration = duration;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            this.customData = customData;
            return this;
        }

        public MediaInfo build() {
            return new MediaInfo(this);
        }
    }
}
