// Stand-in for Google Play services' OnCompleteListener (com.google.android.gms.tasks), outside code not
// served here: called with the Task once it has ended, in success or failure.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
