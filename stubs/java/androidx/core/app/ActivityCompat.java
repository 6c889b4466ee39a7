// Stand-in for AndroidX Core (androidx.core.app.ActivityCompat) written for this project; not the real library.
package androidx.core.app;

import android.app.Activity;

import androidx.core.content.ContextCompat;

/** Runtime-permission helpers over the framework Activity (checkSelfPermission comes from ContextCompat). */
public class ActivityCompat extends ContextCompat {
    protected ActivityCompat() {
    }

    /** The answer arrives in activity.onRequestPermissionsResult(requestCode, ...). */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        for (String permission : permissions) {
            if (permission == null || permission.isEmpty()) {
                throw new IllegalArgumentException("Permission request for permissions "
                        + java.util.Arrays.toString(permissions) + " must not contain null or empty values");
            }
        }
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(Activity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    /** Implemented by activities that receive permission results. */
    public interface OnRequestPermissionsResultCallback {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
