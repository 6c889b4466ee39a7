/*
 * Tests ST_VerticalSeekbar laid out at 40x400 with values 20..100. thumbTop finds where draw puts
 * the thumb by overriding Canvas.drawBitmap and matching the thumb bitmap by reference. The touch
 * tests read the value handed to the seekbar listener.
 */
package jp.nortetro.assault_cording_package;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ST_VerticalSeekbarTest {
	/**
	 * Held as a field so thumbTop can tell it apart from the unit bitmap by identity; it fills
	 * both thumb slots of setBitmaps.
	 */
	private final Bitmap thumb = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);

	/** A bar 400 px high for values 20..100, thumb 10 px high. */
	private ST_VerticalSeekbar bar() {
		ST_VerticalSeekbar bar = new ST_VerticalSeekbar(RuntimeEnvironment.getApplication(), null);
		Bitmap unit = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		bar.setBitmaps(unit, unit, thumb, thumb);
		bar.setMinValue(20);
		bar.setMaxValue(100);
		bar.layout(0, 0, 40, 400);
		return bar;
	}

	private float thumbTop(ST_VerticalSeekbar bar) {
		// -1 remains if the thumb is never drawn, so the assertions fail rather than passing on a
		// default 0.
		final float[] top = {-1};
		bar.draw(new Canvas() {
			@Override
			public void drawBitmap(Bitmap bitmap, float left, float t, Paint paint) {
				if (bitmap == thumb) top[0] = t;
			}
		});
		return top[0];
	}

	@Test
	public void thumbCentreMatchesValueWithNonzeroMin() {
		ST_VerticalSeekbar bar = bar();
		// 60 is the middle of 20..100, so the thumb's centre sits at 200 px.
		bar.setValue(60);
		// The top edge is the centre minus half the 10 px thumb: 200 - 5 = 195.
		assertEquals(195, thumbTop(bar), 0);
		// Gaining window focus must leave the thumb where the value puts it.
		bar.onWindowFocusChanged(true);
		assertEquals(195, thumbTop(bar), 0);
	}

	@Test
	public void touchesJustOutsideTheBarKeepValueInRange() {
		ST_VerticalSeekbar bar = bar();
		final float[] got = new float[1];
		bar.setOnSeekbarListener(new ST_SeekbarListener() {
			@Override
			public void onValueChanged(float rate) {
				got[0] = rate;
			}
		});
		long t = SystemClock.uptimeMillis();
		// y = 410 lies 10 px below the 400 px bar, and the value is expected to clamp to the
		// minimum, 20.
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 410, 0));
		assertEquals(20, got[0], 0);
		// y = -10 lies above the bar, and the value is expected to clamp to the maximum, 100, so
		// the top of the bar is the high end.
		bar.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 20, -10, 0));
		assertEquals(100, got[0], 0);
	}
}
