/*
 * Checks on Robolectric's main looper that an ST_MenuAnimator opened while its only view is GONE
 * still reports open and not animating. A later close, issued after the view becomes visible, must
 * then finish as closed and not animating.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_MenuAnimatorTest {

	@Test
	public void openWithNoVisibleViewDoesNotBlockLaterClose() {
		Handler handler = new Handler(Looper.getMainLooper());
		View item = new View(RuntimeEnvironment.getApplication());
		item.setVisibility(View.GONE);
		ST_MenuAnimator animator = new ST_MenuAnimator(ST_MenuAnimator.MODE_FROM_RIGHT);
		animator.addView(item);

		animator.open(handler);
		// One second of looper time runs whatever the animator posted to the handler before its
		// state is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(animator.isOpen());
		assertFalse(animator.isAnimating());

		item.setVisibility(View.VISIBLE);
		animator.close(handler);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(animator.isOpen());
		assertFalse(animator.isAnimating());
	}
}
