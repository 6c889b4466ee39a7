// Stand-in for AndroidX Activity (androidx.activity.result) written for this project; not the real library.
package androidx.activity.result;

/** Starts the request registered with registerForActivityResult. */
public abstract class ActivityResultLauncher<I> {
    public abstract void launch(I input);
}
