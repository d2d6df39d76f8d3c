// Stand-in for Google Play services' TaskCompletionSource (com.google.android.gms.tasks), outside code
// not served here: the public way for other stand-ins to create a Task and end it in success or failure.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
    private final Task<TResult> task = new Task<>();

    public TaskCompletionSource() {
    }

    public Task<TResult> getTask() {
        return task;
    }

    // Ends the task in success; throws if it has already ended.
    public void setResult(TResult result) {
        if (!task.trySetResult(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    // Ends the task in failure; throws if it has already ended.
    public void setException(Exception e) {
        if (!task.trySetException(e)) {
            throw new IllegalStateException("Task is already complete");
        }
    }
}
