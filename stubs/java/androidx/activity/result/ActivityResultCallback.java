// Stand-in for AndroidX Activity (androidx.activity.result) written for this project; not the real library.
package androidx.activity.result;

/** Receives the result of a launched {@link ActivityResultLauncher}. */
public interface ActivityResultCallback<O> {
    void onActivityResult(O result);
}
