// Stand-in for Google Play services' CancellationTokenSource (com.google.android.gms.tasks), outside code
// not served here: hands out the token that is passed to a cancellable call.
package com.google.android.gms.tasks;

public class CancellationTokenSource {
    private final CancellationToken token = new CancellationToken();

    public CancellationTokenSource() {
    }

    public CancellationToken getToken() {
        return token;
    }
}
