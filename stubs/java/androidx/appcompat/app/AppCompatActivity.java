// Stand-in for AndroidX AppCompat (androidx.appcompat.app.AppCompatActivity) written for this project; not the real library.
package androidx.appcompat.app;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.activity.result.contract.ActivityResultContracts.RequestPermission;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain framework Activity (the app uses android.app fragments) that adds
 * registerForActivityResult for permission requests. Each registration gets its own request code
 * from FIRST_REQUEST_CODE upwards; the answer arriving in onRequestPermissionsResult goes to the
 * registered callback.
 */
public class AppCompatActivity extends Activity {
    /** Far from the codes the app uses itself (90001, 90003, 90004). */
    private static final int FIRST_REQUEST_CODE = 0xAC00;

    private final List<Registration<?, ?>> registrations = new ArrayList<>();

    /** Safe to call from a field initializer: nothing touches the context until launch. */
    public final <I, O> ActivityResultLauncher<I> registerForActivityResult(
            ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
        final Registration<I, O> registration =
                new Registration<>(FIRST_REQUEST_CODE + registrations.size(), contract, callback);
        registrations.add(registration);
        return new ActivityResultLauncher<I>() {
            @Override
            public void launch(I input) {
                Intent intent = registration.contract.createIntent(AppCompatActivity.this, input);
                if (!RequestPermission.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {
                    throw new UnsupportedOperationException("this stand-in launches permission requests only");
                }
                requestPermissions(intent.getStringArrayExtra(RequestPermission.EXTRA_PERMISSIONS),
                        registration.requestCode);
            }
        };
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (Registration<?, ?> registration : registrations) {
            if (registration.requestCode == requestCode) {
                Intent data = new Intent()
                        .putExtra(RequestPermission.EXTRA_PERMISSIONS, permissions)
                        .putExtra(RequestPermission.EXTRA_PERMISSION_GRANT_RESULTS, grantResults);
                registration.deliver(RESULT_OK, data);
                return;
            }
        }
    }

    private static final class Registration<I, O> {
        final int requestCode;
        final ActivityResultContract<I, O> contract;
        final ActivityResultCallback<O> callback;

        Registration(int requestCode, ActivityResultContract<I, O> contract, ActivityResultCallback<O> callback) {
            this.requestCode = requestCode;
            this.contract = contract;
            this.callback = callback;
        }

        void deliver(int resultCode, Intent data) {
            callback.onActivityResult(contract.parseResult(resultCode, data));
        }
    }
}
