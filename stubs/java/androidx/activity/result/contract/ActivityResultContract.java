// Stand-in for AndroidX Activity (androidx.activity.result.contract) written for this project; not the real library.
package androidx.activity.result.contract;

import android.content.Context;
import android.content.Intent;

/** Describes a request as an Intent and turns the answer into a typed result. */
public abstract class ActivityResultContract<I, O> {
    public abstract Intent createIntent(Context context, I input);

    public abstract O parseResult(int resultCode, Intent intent);
}
