/*
 * Opens ST_DialogActivity on a content object registered under key 7. It checks that a key other
 * than back leaves the activity open, while closeInstance with the same id finishes it.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_DialogActivityTest {

	@Test
	public void otherKeyLeavesDialogClosableById() {
		ST_DialogActivity.init();
		View content = new View(RuntimeEnvironment.getApplication());
		// The object's id, the registry key and the intent extra all use 7, so closeInstance(7)
		// reaches this activity.
		ST_DialogActivity.putContentObj(7, new ST_DialogActivity.ContentObj(7, content, false));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ST_DialogActivity.class)
				.putExtra(ST_DialogActivity.CONTENT_KEY, 7);
		ST_DialogActivity activity = Robolectric.buildActivity(ST_DialogActivity.class, intent).setup().get();

		// A full press of volume up, a key the activity must not treat as closing.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(activity.isFinishing());

		ST_DialogActivity.closeInstance(7);
		assertTrue(activity.isFinishing());
	}
}
