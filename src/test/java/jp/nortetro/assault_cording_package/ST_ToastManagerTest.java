/*
 * Shows a toast through ST_ToastManager and checks through ShadowToast that its text reached the
 * latest toast. It then checks that ST_ToastManager.cancel() cancelled that same toast.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_ToastManagerTest {

	@Test
	public void cancelClosesTheShownToast() {
		ST_ToastManager.show(RuntimeEnvironment.getApplication(), "Kita", Toast.LENGTH_SHORT);
		assertEquals("Kita", ShadowToast.getTextOfLatestToast());

		ST_ToastManager.cancel();
		// The latest toast is the one show just made, so cancel must act on the toast it kept.
		assertTrue(shadowOf(ShadowToast.getLatestToast()).isCancelled());
	}
}
