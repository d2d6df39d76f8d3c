// Stand-in for Google Play services' CastDevice (com.google.android.gms.cast), a device not present here
// (cast is off in this flavour): the type of a receiver device; none is ever found, so none is made.
package com.google.android.gms.cast;

public final class CastDevice {
    private CastDevice() {
    }
}
