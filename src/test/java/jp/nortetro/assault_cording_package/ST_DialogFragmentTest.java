/*
 * Shows a minimal ST_DialogFragment marked not cancelable and checks that a back press leaves its
 * dialog showing.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_DialogFragmentTest {

	/**
	 * Public and static with the implicit no-argument constructor, as the framework needs to
	 * recreate a fragment; setUI is left empty because the test needs no views.
	 */
	public static class Plain extends ST_DialogFragment {
		@Override
		public void setUI(View layout) {
		}
	}

	@Test
	public void notCancelableDialogStaysOnBack() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Plain fragment = new Plain();
		// setCancelableBundle returns the fragment, so show can be chained.
		fragment.setCancelableBundle(false).show(activity.getFragmentManager(), "plain");
		shadowOf(Looper.getMainLooper()).idle();

		Dialog dialog = fragment.getDialog();
		dialog.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
	}
}
