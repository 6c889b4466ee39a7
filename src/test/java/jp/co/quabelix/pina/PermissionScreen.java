package jp.co.quabelix.pina;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The system's permission screen. Activity.requestPermissions starts it for a result and takes no
 * other request until that result is back; the answer comes through the activity-result path
 * (which clears that state) to onRequestPermissionsResult. While the screen is up the app is
 * paused, and it resumes after the answer.
 */
public final class PermissionScreen {
	private PermissionScreen() {}

	/** The request on screen now (the app's last one). */
	public static ShadowActivity.PermissionsRequest request(Activity activity) {
		return shadowOf(activity).getLastRequestedPermission();
	}

	/** The user allows or denies every permission of the request on screen. */
	public static void answer(ActivityController<? extends Activity> controller, boolean allow) {
		Activity activity = controller.get();
		ShadowActivity.PermissionsRequest request = request(activity);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		else shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
		Intent data = new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
		controller.pause();
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
				ClassParameter.from(String.class, "@android:requestPermissions:"),
				ClassParameter.from(int.class, request.requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, data),
				ClassParameter.from(String.class, "permission screen"));
		controller.resume();
	}

	/** Whether "don't ask again" is off for these permissions (Android shows a rationale then). */
	public static void mayAskAgain(boolean mayAsk, String... permissions) {
		for (String permission : permissions) {
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, mayAsk);
		}
	}
}
