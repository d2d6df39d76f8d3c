// Stand-in for Google Play services' Task (com.google.android.gms.tasks), outside code not served here:
// a small working task that ends once in success or failure and calls its listeners on the main looper,
// also those added after it has ended. Created and completed through TaskCompletionSource.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<TResult> {
    private final Object lock = new Object();
    private final List<Runnable> pending = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    Task() {
    }

    public boolean isSuccessful() {
        synchronized (lock) {
            return complete && exception == null;
        }
    }

    public TResult getResult() {
        synchronized (lock) {
            if (!complete) {
                throw new IllegalStateException("Task is not yet complete");
            }
            // On a failed task this stub throws IllegalStateException, unlike Play services, which
            // throws RuntimeExecutionException wrapping the cause.
            if (exception != null) {
                throw new IllegalStateException("Task failed", exception);
            }
            return result;
        }
    }

    public Exception getException() {
        synchronized (lock) {
            return exception;
        }
    }

    public Task<TResult> addOnSuccessListener(final OnSuccessListener<? super TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    // The listener is dropped when the activity is gone by the time the task ends.
    public Task<TResult> addOnSuccessListener(final Activity activity, final OnSuccessListener<? super TResult> listener) {
        // This stub checks only isDestroyed when the task ends, unlike Play services, which
        // removes the listener in the activity's onStop.
        whenComplete(new Runnable() {
            @Override
            public void run() {
                if (isSuccessful() && !activity.isDestroyed()) {
                    listener.onSuccess(getResult());
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnFailureListener(final OnFailureListener listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                Exception e = getException();
                if (e != null) {
                    listener.onFailure(e);
                }
            }
        });
        return this;
    }

    public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
        whenComplete(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }

    boolean trySetResult(TResult value) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            result = value;
            complete = true;
        }
        flush();
        return true;
    }

    boolean trySetException(Exception e) {
        if (e == null) {
            throw new NullPointerException("Exception must not be null");
        }
        synchronized (lock) {
            if (complete) {
                return false;
            }
            exception = e;
            complete = true;
        }
        flush();
        return true;
    }

    private void whenComplete(Runnable call) {
        synchronized (lock) {
            if (!complete) {
                pending.add(call);
                return;
            }
        }
        post(call);
    }

    private void flush() {
        List<Runnable> calls;
        synchronized (lock) {
            calls = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable call : calls) {
            post(call);
        }
    }

    private static void post(Runnable call) {
        new Handler(Looper.getMainLooper()).post(call);
    }
}
