// Stand-in for Google Play services tasks (com.google.android.gms.tasks.OnCompleteListener) written for this project; not the real library.
package com.google.android.gms.tasks;

/** Told when a Task completes, successfully or not. */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
