// Stand-in for Google Play services' Cast (com.google.android.gms.cast), a device not present here (cast
// is off in this flavour): holds the callback type for messages from a receiver, which never come.
package com.google.android.gms.cast;

public final class Cast {
    private Cast() {
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }
}
