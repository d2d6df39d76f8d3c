// Stand-in for Google Play services' ResultCallback (com.google.android.gms.common.api), outside code not
// served here: called with the answer of a PendingResult.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}
