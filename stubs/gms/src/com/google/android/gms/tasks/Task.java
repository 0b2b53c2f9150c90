// Stand-in for Play services' com.google.android.gms.tasks.Task: a task that has completed successfully.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/** Success listeners get the result on the main thread; with no host there is no failure to report. */
public class Task<TResult> {
    private final TResult result;

    public Task(TResult result) {
        this.result = result;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onSuccess(result));
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        return this;
    }
}
