/*
 * A spinner view that draws eight spokes around its centre and animates them by redrawing on a
 * timer. startProgress waits about 275 ms on a background thread, then posts run to a shared
 * Handler. run sets animDraw, invalidates and reposts itself every 175 ms while animating is true.
 * onDraw draws a frame only when animDraw is set, clearing it, so each tick advances the pattern
 * one step and other redraws draw nothing.
 */
package jp.nortetro.adlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

public class ST_AdProgress extends ImageView {

	public static final int DRAW_MODE_ORIGINAL = 0;
	public static final int DRAW_MODE_LINE_WIDTH = 1;
	public static final int DRAW_MODE_LINE_ALPHA = 2;
	public static final int DRAW_MODE_IMAGE_VIEW = -1;

	private int drawMode = DRAW_MODE_ORIGINAL;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int animCount = 0;
	private boolean animating = false;
	private static final int ANIM_BASE_TIME = 1400;
	/**
	 * ANIM_BASE_TIME / ANIM_COUNT_MAX = 1400 / 8 = 175 ms between ticks.
	 */
	private static final int ANIM_COUNT_MAX = 8;

	private boolean animDraw = false;
	/**
	 * Static, so every instance posts to the one Handler made by the first init on that thread's
	 * Looper; that first construction must happen on a Looper thread, normally the UI thread.
	 */
	private static Handler handler;
	

	public ST_AdProgress(Context context) {
		super(context);
		init(context);
	}
	
	public ST_AdProgress(Context context, AttributeSet attr) {
		super(context, attr);
		init(context);
	}
	
	public ST_AdProgress(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		init(context);
	}

	private float lineWidth = 1f;
	
	private void init(Context context) {
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		mWindowManager.getDefaultDisplay().getMetrics(displayMetrics);
		
		// Stroke width is 3 dp in pixels, e.g. 6 px at density 2.
		lineWidth = 3f * displayMetrics.density;
		
		paint.setStrokeWidth(lineWidth);
		paint.setStyle(Style.FILL_AND_STROKE);
		
		if(handler == null)
			handler = new Handler();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		switch(drawMode) {
		// default falls through to the original mode, which draws the same as
		// DRAW_MODE_LINE_WIDTH; only DRAW_MODE_IMAGE_VIEW draws the ordinary image.
		default:
		case DRAW_MODE_ORIGINAL:
			if(animDraw) 
				drawLineWidth(canvas);
			break;
		case DRAW_MODE_LINE_WIDTH:
			if(animDraw)
				drawLineWidth(canvas);
			break;
		case DRAW_MODE_LINE_ALPHA:
			if(animDraw)
				drawLineAlpha(canvas);
			break;
		case DRAW_MODE_IMAGE_VIEW:
			super.onDraw(canvas);
			break;
		}
		
	}
	
	private void drawLineAlpha(Canvas canvas) {
		animDraw = false;
		
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER);
		
		if(!animating) 
			return;
		
		float w = getWidth();
		float h = getHeight();
		float x = w / 2f;
		float y = h / 2f;
		
		// Spokes run from 0.12 to 0.28 of the height out from the centre, e.g. 12 to 28 px in a
		// 100 px view; diagonal offsets scale both by sin 45° ≈ 0.707.
		float rad1 = h * 0.4f * 0.7f;
		float rad2 = h * 0.3f * 0.4f;
		
		float rad1Cos45 = rad1 * (float)Math.sin(Math.toRadians(45));
		float rad2Cos45 = rad2 * (float)Math.sin(Math.toRadians(45));

		// Adding ANIM_COUNT_MAX + 1 before the modulo equals (animCount + 1) % 8, stepping 0..7.
		animCount = (animCount + ANIM_COUNT_MAX + 1) % ANIM_COUNT_MAX;

		// Alpha is count * 28 + 25, from 25 to 221; going clockwise from the top each spoke's
		// count is one lower mod 8, so at animCount 3 the bottom is brightest and at 4 the
		// lower-left, moving the bright spoke clockwise.
		paint.setAlpha(animCount * 28 + 25);
		canvas.drawLine(x, y - rad2, x, y - rad1, paint);
		
		int count = (animCount + ANIM_COUNT_MAX -1) % ANIM_COUNT_MAX;
		paint.setAlpha(count * 28 + 25);
		canvas.drawLine(x + rad2Cos45, y - rad2Cos45, x + rad1Cos45, y - rad1Cos45, paint);
		
		
		count = (count + ANIM_COUNT_MAX -1) % ANIM_COUNT_MAX;
		paint.setAlpha(count * 28 + 25);
		canvas.drawLine(x + rad2, y, x + rad1, y, paint);
		
		
		count = (count + ANIM_COUNT_MAX -1) % ANIM_COUNT_MAX;
		paint.setAlpha(count * 28 + 25);
		canvas.drawLine(x + rad2Cos45, y + rad2Cos45, x + rad1Cos45, y + rad1Cos45, paint);
		
		
		count = (count + ANIM_COUNT_MAX -1) % ANIM_COUNT_MAX;
		paint.setAlpha(count * 28 + 25);
		canvas.drawLine(x, y + rad2, x, y + rad1, paint);
		
		
		count = (count + ANIM_COUNT_MAX -1) % ANIM_COUNT_MAX;
		paint.setAlpha(count * 28 + 25);
		canvas.drawLine(x - rad2Cos45, y + rad2Cos45, x - rad1Cos45, y + rad1Cos45, paint);
		
		
		count = (count + ANIM_COUNT_MAX -1) % ANIM_COUNT_MAX;
		paint.setAlpha(count * 28 + 25);
		canvas.drawLine(x - rad2, y, x - rad1, y, paint);
		

		count = (count + ANIM_COUNT_MAX -1) % ANIM_COUNT_MAX;
		paint.setAlpha(count * 28 + 25);
		canvas.drawLine(x - rad2Cos45, y - rad2Cos45, x - rad1Cos45, y - rad1Cos45, paint);
		
	}
	
	private void drawLineWidth(Canvas canvas) {
		animDraw = false;
		canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER);
		
		if(!animating)
			return;
			
		float w = getWidth();
		float h = getHeight();
		float x = w / 2f;
		float y = h / 2f;
		
		float rad1 = h * 0.4f * 0.7f;
		float rad2 = h * 0.3f * 0.4f;

		float rad1Cos45 = rad1 * (float)Math.sin(Math.toRadians(45));
		float rad2Cos45 = rad2 * (float)Math.sin(Math.toRadians(45));
		
		// Inactive spokes get half the width but at least 1 px, e.g. 3 px beside a 6 px line.
		int thinWidth = Math.max(1, (int)(lineWidth * 0.5f));
		
		int count = animCount + 16 + 1;
		// Here animCount cycles 0..15, one step per tick, giving 16 ticks or 2.8 s per cycle.
		animCount = count = count % 16;
		
		// Spoke i (0 = top, clockwise) is thick while i <= count < i + 8: at 0 only the top, at 7
		// all eight, at 8 the top turns thin and at 15 all are thin, so thickness fills then
		// drains clockwise.
		paint.setStrokeWidth(count>=0 && count < 8 ? lineWidth : thinWidth);
		canvas.drawLine(x, y - rad2, x, y - rad1, paint);
		
		paint.setStrokeWidth(count>=1 && count < 9 ? lineWidth : thinWidth);
		canvas.drawLine(x + rad2Cos45, y - rad2Cos45, x + rad1Cos45, y - rad1Cos45, paint);
		
		paint.setStrokeWidth(count>=2 && count < 10 ? lineWidth : thinWidth);
		canvas.drawLine(x + rad2, y, x + rad1, y, paint);
		
		paint.setStrokeWidth(count>=3 && count < 11 ? lineWidth : thinWidth);
		canvas.drawLine(x + rad2Cos45, y + rad2Cos45, x + rad1Cos45, y + rad1Cos45, paint);
		
		paint.setStrokeWidth(count>=4 && count < 12 ? lineWidth : thinWidth);
		canvas.drawLine(x, y + rad2, x, y + rad1, paint);
		
		paint.setStrokeWidth(count>=5 && count < 13 ? lineWidth : thinWidth);
		canvas.drawLine(x - rad2Cos45, y + rad2Cos45, x - rad1Cos45, y + rad1Cos45, paint);
		
		paint.setStrokeWidth(count>=6 && count < 14 ? lineWidth : thinWidth);
		canvas.drawLine(x - rad2, y, x - rad1, y, paint);
		
		paint.setStrokeWidth(count>=7 && count < 15 ? lineWidth : thinWidth);
		canvas.drawLine(x - rad2Cos45, y - rad2Cos45, x - rad1Cos45, y - rad1Cos45, paint);

	}
	
	public void startProgress() {
		if(animating)
			return;
		
		// Removes a tick of this view still queued from an earlier run before a new chain starts.
		handler.removeCallbacks(run);
		animCount = 0;
		animating = true;

		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					Thread.sleep(275L);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				handler.post(run);
			}
		}).start();
	}
	
	/**
	 * The next tick still invalidates once, that frame draws no spokes, and the chain then stops
	 * reposting.
	 */
	public void stopProgress() {
		animating = false;
	}
	
	private Runnable run = new Runnable() {
		
		@Override
		public void run() {
			try {
				animDraw = true;
				invalidate();
				
				if(handler != null && animating)
					handler.postDelayed(run, ANIM_BASE_TIME / ANIM_COUNT_MAX);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public void setLineColorId(int colorResId) {
		paint.setColor(getResources().getColor(colorResId));
	}
	
	public void setLineColor(int color) {
		paint.setColor(color);
	}
}
