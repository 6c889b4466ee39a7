// Stand-in for Google Play services tasks (com.google.android.gms.tasks.Task) written for this project; not the real library.
package com.google.android.gms.tasks;

/** The outcome of an asynchronous operation; listeners run on the main thread. Made by Tasks. */
public abstract class Task<TResult> {
    public abstract boolean isComplete();

    public abstract boolean isSuccessful();

    /** The result; throws IllegalStateException when not complete, a RuntimeException when failed. */
    public abstract TResult getResult();

    /** The failure, or null. */
    public abstract Exception getException();

    /** The listener is called on the main thread (posted) once the task is complete. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
