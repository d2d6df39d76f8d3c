// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common), a sign-in service
// not rebuilt here: the type handed to OnConnectionFailedListener; the stand-in client never fails to
// connect, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {
    private ConnectionResult() {
    }
}
