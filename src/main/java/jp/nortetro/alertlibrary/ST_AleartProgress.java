/*
 * Draws a busy indicator of eight short radial lines around the view's centre, or plain ImageView
 * content in image mode. startProgress raises the animating flag, and a background thread sleeps
 * 275 ms before posting the run task to a handler shared by every instance. run then sets
 * animDraw, invalidates the view and reposts itself every 175 ms while animating stays true.
 * onDraw paints lines only when animDraw is set, and each draw routine clears it, so each tick
 * yields one step of the pattern and advances animCount. stopProgress only clears the flag, so the
 * next tick draws no lines and stops reposting.
 */
package jp.nortetro.alertlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;

public class ST_AleartProgress extends ImageView {
    /**
     * Values for setMode; ORIGINAL and any value not listed fall through to the line-width
     * animation, while IMAGE_VIEW uses ImageView's own drawing instead of the spinner.
     */
    public static final int DRAW_MODE_ORIGINAL = 0;
    public static final int DRAW_MODE_LINE_WIDTH = 1;
    public static final int DRAW_MODE_LINE_ALPHA = 2;
    public static final int DRAW_MODE_IMAGE_VIEW = -1;

    private static final int ANIM_CHANGE_SPAN = 175;
    private static final int ANIM_BASE_TIME = 1400;
    /**
     * Eight steps per cycle (1400 / 175), one per spinner line; the alpha mode counts modulo this
     * and the width mode modulo twice this.
     */
    private static final int ANIM_COUNT_MAX = ANIM_BASE_TIME / ANIM_CHANGE_SPAN;

    private int drawMode = ST_AleartProgress.DRAW_MODE_ORIGINAL;

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int animCount = 0;
    private boolean animating = false;
    /**
     * Set by each run tick and cleared by the draw routines, so a redraw not requested by a tick
     * paints no lines.
     */
    private boolean animDraw = false;

    private float lineWidth = 1f;

    /**
     * Shared by all instances and created by the first one constructed, so posted ticks run on the
     * looper of the thread that built that view.
     */
    private static Handler handler;

    public ST_AleartProgress(Context context) {
        super(context);
        this.init(context);
    }

    public ST_AleartProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public ST_AleartProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    private void init(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();


        final WindowManager wM = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wM.getDefaultDisplay().getMetrics(metrics);

        // 3 dp in pixels, e.g. density 2.0 gives a 6 px stroke; drawLineWidth uses it as the thick
        // width.
        lineWidth = 3 * metrics.density;
        paint.setStrokeWidth(lineWidth);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        if (handler == null) {
            handler = new Handler();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        switch (this.drawMode) {
            case ST_AleartProgress.DRAW_MODE_LINE_ALPHA:
                if (this.animDraw) {
                    this.drawLineAlpha(canvas);
                }
                break;
            case ST_AleartProgress.DRAW_MODE_ORIGINAL:
            case ST_AleartProgress.DRAW_MODE_LINE_WIDTH:
            default:
                if (this.animDraw) {
                    this.drawLineWidth(canvas);
                }
                break;
            case ST_AleartProgress.DRAW_MODE_IMAGE_VIEW:
                super.onDraw(canvas);
                break;
        }
    }

    private void drawLineAlpha(Canvas canvas) {
        this.animDraw = false;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER);

        if (!animating) {
            return;
        }

        float viewWidth = this.getWidth();

        float viewHeight = this.getHeight();

        float h = viewWidth / 2;
        float v = viewHeight / 2;

        // Outer and inner radii both come from the height, so the pattern stays circular in a wide
        // view: height 100 gives lineStart 28 and lineEnd 12, and the 45° diagonals shift each
        // axis by about 8.5 and 19.8.
        float lineStart = (viewHeight * 0.4f) * 0.7f;
        float lineEnd = (viewHeight * 0.3f) * 0.4f;
        float offsetA = lineEnd * (float) Math.sin(Math.toRadians(45));
        float offsetB = lineStart * (float) Math.sin(Math.toRadians(45));

        // animCount runs 0 to 7, so alpha count*28+25 spans 25 to 221.
        this.animCount = (this.animCount + 1) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(this.animCount * 28 + 25);
        canvas.drawLine(h, v - lineEnd, h, v - lineStart, this.paint);

        // Each next line clockwise takes the previous count minus one mod 8, e.g. animCount 1
        // gives top 53, top-right 25 and right 221, so the brightest line moves one place
        // clockwise per tick and brightness falls off clockwise from it.
        final int topRightCount = (this.animCount + (ST_AleartProgress.ANIM_COUNT_MAX - 1)) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(topRightCount * 28 + 25);
        canvas.drawLine(h + offsetA, v - offsetA, h + offsetB, v - offsetB, this.paint);

        final int rightCount = (topRightCount + (ST_AleartProgress.ANIM_COUNT_MAX - 1)) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(rightCount * 28 + 25);
        canvas.drawLine(h + lineEnd, v, h + lineStart, v, this.paint);

        final int bottomRightCount = (rightCount + (ST_AleartProgress.ANIM_COUNT_MAX - 1)) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(bottomRightCount * 28 + 25);
        canvas.drawLine(h + offsetA, v + offsetA, h + offsetB, v + offsetB, this.paint);

        final int bottomCount = (bottomRightCount + (ST_AleartProgress.ANIM_COUNT_MAX - 1)) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(bottomCount * 28 + 25);
        canvas.drawLine(h, v + lineEnd, h, v + lineStart, this.paint);

        final int bottomLeftCount = (bottomCount + (ST_AleartProgress.ANIM_COUNT_MAX - 1)) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(bottomLeftCount * 28 + 25);
        canvas.drawLine(h - offsetA, v + offsetA, h - offsetB, v + offsetB, this.paint);

        final int leftCount = (bottomLeftCount + (ST_AleartProgress.ANIM_COUNT_MAX - 1)) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(leftCount * 28 + 25);
        canvas.drawLine(h - lineEnd, v, h - lineStart, v, this.paint);

        final int topLeftCount = (leftCount + (ST_AleartProgress.ANIM_COUNT_MAX - 1)) % ST_AleartProgress.ANIM_COUNT_MAX;
        this.paint.setAlpha(topLeftCount * 28 + 25);
        canvas.drawLine(h - offsetA, v - offsetA, h - offsetB, v - offsetB, this.paint);
    }

    private void drawLineWidth(Canvas canvas) {
        this.animDraw = false;
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.SRC_OVER);

        if (!animating) {
            return;
        }

        float viewWidth = this.getWidth();

        float viewHeight = this.getHeight();

        float h = viewWidth / 2;
        float v = viewHeight / 2;

        float lineStart = (viewHeight * 0.4f) * 0.7f;
        float lineEnd = (viewHeight * 0.3f) * 0.4f;
        float offsetA = lineEnd * (float) Math.sin(Math.toRadians(45));
        float offsetB = lineStart * (float) Math.sin(Math.toRadians(45));

        // Sixteen-step cycle: eight ticks in which thick lines are added, then eight in which they
        // are removed.
        final int widthCycle = ST_AleartProgress.ANIM_COUNT_MAX * 2;


        final float lineW = this.lineWidth;
        // Thin width is half the thick one truncated, at least 1 px: 6 px gives 3, and 2.25 px
        // gives 1.
        final int lineS = Math.max(1, (int) (lineW * 0.5f));


        // each line is drawn thick while the counter is inside its own 8-step window
        this.animCount = (this.animCount + widthCycle + 1) % widthCycle;
        // Line i (top = 0, counting clockwise) is thick for counts i to i+7: count 0 thickens only
        // the top, 7 all eight, 8 all but the top and 15 none, so a thick arc grows clockwise from
        // the top and then shrinks from its start.
        this.paint.setStrokeWidth((this.animCount >= ANIM_COUNT_MAX - 8 && this.animCount < ANIM_COUNT_MAX) ? lineW : lineS);
        canvas.drawLine(h, v - lineEnd, h, v - lineStart, this.paint);

        this.paint.setStrokeWidth(this.animCount >= ANIM_COUNT_MAX - 7 && this.animCount < ANIM_COUNT_MAX + 1 ? lineW : lineS);
        canvas.drawLine(h + offsetA, v - offsetA, h + offsetB, v - offsetB, this.paint);

        this.paint.setStrokeWidth((this.animCount >= ANIM_COUNT_MAX - 6 && this.animCount < ANIM_COUNT_MAX + 2) ? lineW : lineS);
        canvas.drawLine(h + lineEnd, v, h + lineStart, v, this.paint);

        this.paint.setStrokeWidth((this.animCount >= ANIM_COUNT_MAX - 5 && this.animCount < ANIM_COUNT_MAX + 3) ? lineW : lineS);
        canvas.drawLine(h + offsetA, v + offsetA, h + offsetB, v + offsetB, this.paint);

        this.paint.setStrokeWidth((this.animCount >= ANIM_COUNT_MAX - 4 && this.animCount < ANIM_COUNT_MAX + 4) ? lineW : lineS);
        canvas.drawLine(h, v + lineEnd, h, v + lineStart, this.paint);

        this.paint.setStrokeWidth((this.animCount >= ANIM_COUNT_MAX - 3 && this.animCount < ANIM_COUNT_MAX + 5) ? lineW : lineS);
        canvas.drawLine(h - offsetA, v + offsetA, h - offsetB, v + offsetB, this.paint);

        this.paint.setStrokeWidth((this.animCount >= ANIM_COUNT_MAX - 2 && this.animCount < ANIM_COUNT_MAX + 6) ? lineW : lineS);
        canvas.drawLine(h - lineEnd, v, h - lineStart, v, this.paint);

        this.paint.setStrokeWidth((this.animCount >= ANIM_COUNT_MAX - 1 && this.animCount < ANIM_COUNT_MAX + 7) ? lineW : lineS);
        canvas.drawLine(h - offsetA, v - offsetA, h - offsetB, v - offsetB, this.paint);
    }

    public void startProgress() {
        // A call while already animating returns without starting another thread or tick chain.
        if (this.animating) {
            return;
        }

        // Removal matches this Runnable, so only this instance's queued tick is dropped from the
        // shared handler.
        ST_AleartProgress.handler.removeCallbacks(this.run);

        this.animCount = 0;
        this.animating = true;

        // The first tick is posted from a background thread after 275 ms, so the spinner appears
        // after a short delay; the handler moves the tick onto its looper thread, where invalidate
        // runs.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(275);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ST_AleartProgress.handler.post(ST_AleartProgress.this.run);
            }
        }).start();
    }

    public void stopProgress() {
        // No callback is removed here; the pending tick sees the cleared flag, draws no lines in
        // the spinner modes and does not repost.
        this.animating = false;
    }

    private Runnable run = new Runnable() {
        public void run() {
            try {
                ST_AleartProgress.this.animDraw = true;
                ST_AleartProgress.this.invalidate();

                // Reposting only while animating is what ends the loop after stopProgress.
                if (ST_AleartProgress.handler != null && ST_AleartProgress.this.animating) {
                    ST_AleartProgress.handler.postDelayed(ST_AleartProgress.this.run, ST_AleartProgress.ANIM_CHANGE_SPAN);
                }
            } catch (Exception e) {
                // 終了済みのview
                e.printStackTrace();
                return;
            }
        }
    };

    public void setLineColorId(int resourceId) {
        // Takes a colour resource id, while setLineColor takes the colour value itself; neither
        // invalidates, so the change shows on the next tick.
        this.paint.setColor(this.getResources().getColor(resourceId));
    }

    public void setLineColor(int color) {
        this.paint.setColor(color);
    }

    public void setMode(int mode) {
        // No invalidate here: the new mode applies from the next draw, and animCount carries over
        // from the previous mode.
        this.drawMode = mode;
    }
}
