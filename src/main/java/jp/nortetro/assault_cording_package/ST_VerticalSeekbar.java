/*
 * A custom View that draws a vertical slider from bitmaps and turns touches into a value. The
 * value is held in two forms: value, between min and max, and actualValue, the thumb's distance in
 * pixels from the top, where the top means max and the bottom min. Setters and window focus
 * changes convert value to pixels; touches convert pixels back and report the result to the
 * listener. setBitmaps must be called before the first draw, which uses the bitmaps without
 * checks.
 */
package jp.nortetro.assault_cording_package;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ST_VerticalSeekbar extends View {

	private float value = 50;
	private float actualValue = 50;
	private float max = 100;
	private float min = 0;
	private ST_SeekbarListener listener = null;
	
	private int progressX = 10;
	private int progressUnitHeight = 10;
	private int thumbX = 0;
	private int thumbHeight = 10;
	
	private boolean pressed = false;
	/**
	 * Progress is a column of repeated unit bitmaps, default units above the thumb and blink units
	 * from there down; the thumb bitmap swaps while pressed.
	 */
	private Bitmap progressDefaultUnit = null;
	private Bitmap progressBlinkUnit = null;
	private Bitmap thumb = null;
	private Bitmap thumbPressed = null;
	
	public ST_VerticalSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Recomputed here because the height is 0 until layout. The inverse of the touch mapping:
		// with max 100, value 50 and height 400: (100-50)*400/100 = 200.
		actualValue = (max-value) * getHeight()/(max-min);
		if (progressDefaultUnit != null) {
			// Centers the column and the thumb horizontally: view width 60 and bitmap width 20
			// give x = 20.
			progressX = (int)((getWidth() - progressDefaultUnit.getWidth()) * 0.5f);
		}
		if (thumb != null) {
			thumbX = (int)((getWidth() - thumb.getWidth()) * 0.5f);
		}
	}
	public void setOnSeekbarListener(ST_SeekbarListener listener) {
		this.listener = listener;
	}
	/**
	 * Changing the range does not move the thumb; the pixel position is recalculated only on
	 * setValue, a window focus change or a negative position in draw.
	 */
	public void setMaxValue(float value) {
		this.max = value;
	}
	public void setMinValue(float value) {
		this.min = value;
	}
	public void setValue(float value) {
		this.value = value;
		this.actualValue = (max-value) * getHeight()/(max-min);
		invalidate();
	}
	public float getValue() {
		return value;
	}
	public void setBitmaps(Bitmap progressDefaultUnit, Bitmap progressBlinkUnit, Bitmap thumb, Bitmap thumbPressed) {
		this.progressDefaultUnit = progressDefaultUnit;
		this.progressBlinkUnit = progressBlinkUnit;
		this.thumb = thumb;
		this.thumbPressed = thumbPressed;
		// progressDefaultUnit and thumb must be non-null since their heights are read here; these
		// heights drive the layout in draw.
		this.progressUnitHeight = progressDefaultUnit.getHeight();
		this.thumbHeight = thumb.getHeight();
	}
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		// A negative position is recomputed from value, and the bitmaps recentered, before
		// drawing.
		if (actualValue < 0) {
			actualValue = (max-value) * getHeight()/(max-min);
			progressX = (int)((getWidth() - progressDefaultUnit.getWidth()) * 0.5f);
			thumbX = (int)((getWidth() - thumb.getWidth()) * 0.5f);
		}
		int radius = (int)(thumbHeight * 0.5f);
		int progressAreaHeight = getHeight() - radius;
		int progressNum = progressAreaHeight / progressUnitHeight;
		// Units stack down from half the thumb height: view height 400, thumb 20 and unit 10 give
		// 39 units, and a position of 200 makes the first 19 default units.
		int defaultUnitCount = (int)((actualValue - radius) / progressUnitHeight);
		int yOffset = (int)(thumbHeight * 0.5f);
		for (int i = 0; i < progressNum; i++) {
			if (i < defaultUnitCount) {
				canvas.drawBitmap(progressDefaultUnit, progressX, yOffset, null);
			} else {
				canvas.drawBitmap(progressBlinkUnit, progressX, yOffset, null);
			}
			yOffset += progressUnitHeight;
		}
		int thumbY = (int)(actualValue - radius);
		// Keeps the whole thumb inside the view, between 0 and height minus thumb height.
		if (thumbY < 0) {
			thumbY = 0;
		} else if (thumbY > getHeight() - thumbHeight) {
			thumbY = getHeight() - thumbHeight;
		}
		if (pressed) {
			canvas.drawBitmap(thumbPressed, thumbX, thumbY, null);
		} else {
			canvas.drawBitmap(thumb, thumbX, thumbY, null);
		}
	}
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float y = e.getY();
		float viewHeight = getHeight();
		// Touches more than 20 pixels above or below the view are consumed but ignored; inside
		// that margin the position is clamped to 0..height.
		if (y + 20 < 0 || y > 20 + viewHeight) {
			return true;
		}
		switch (e.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pressed = true;
			if (y > viewHeight) {
				actualValue = viewHeight;
			} else if (y > 0) {
				actualValue = y;
			} else {
				actualValue = 0;
			}
			// Inverse of the mapping in setValue: height 400, max 100, min 0 and y 100 give 100 -
			// 100*100/400 = 75.
			value = max - actualValue * (max-min)/viewHeight;
			invalidate();
			if (listener != null) {
				listener.onValueChanged(value);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (y < 0) {
				actualValue = 0;
			} else if (y < viewHeight) {
				actualValue = y;
			} else {
				actualValue = viewHeight;
			}
			value = max - actualValue * (max-min)/viewHeight;
			invalidate();
			if (listener != null) {
				listener.onValueChanged(value);
			}
			break;
		case MotionEvent.ACTION_UP:
		// Up and every other action only clear the pressed look; the value stays where the last
		// down or move left it.
		default:
			pressed = false;
			invalidate();
			break;
		}
		return true;
	}
}
