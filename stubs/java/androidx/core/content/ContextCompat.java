// Stand-in for AndroidX Core (androidx.core.content.ContextCompat) written for this project; not the real library.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

/** Permission check helper. */
public class ContextCompat {
    protected ContextCompat() {
    }

    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new NullPointerException("permission must be non-null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
