// Stand-in for Google Play services' ResultCallbacks (com.google.android.gms.common.api), outside code
// not served here: a ResultCallback that splits answers into onSuccess and onFailure by their Status.
package com.google.android.gms.common.api;

public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R> {
    public abstract void onSuccess(R result);

    public abstract void onFailure(Status status);

    @Override
    public final void onResult(R result) {
        Status status = result.getStatus();
        if (status.isSuccess()) {
            onSuccess(result);
        } else {
            onFailure(status);
        }
    }
}
