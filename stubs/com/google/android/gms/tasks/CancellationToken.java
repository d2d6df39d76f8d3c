// Stand-in for Google Play services' CancellationToken (com.google.android.gms.tasks), outside code not
// served here: the token from a CancellationTokenSource; nothing here ever cancels it.
package com.google.android.gms.tasks;

public class CancellationToken {
    CancellationToken() {
    }
}
