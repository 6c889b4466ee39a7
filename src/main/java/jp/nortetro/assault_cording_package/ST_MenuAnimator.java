/*
 * Slides a list of views horizontally on and off screen as a menu. open and close post one
 * translationX animation per visible view on a Handler, staggered 80 ms apart, and they start from
 * or move to one display width to the left or right depending on the mode. The class listens to
 * the last view's animator so it can clear its animating flag. Both isOpen and animating block a
 * new open or close until the previous one has finished. The force and closeWithNotAnim methods
 * move the views at once without staggering.
 */
package jp.nortetro.assault_cording_package;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Menuのアニメーション効果をつかさどる
 * 
 */
/**
 * @see Animator.AnimatorListener
 *
 *
 * アニメーション終了を検知する.
 *
 * TODO: 表示/非表示というコールバックを与えるようにするべきか？
 */
public class ST_MenuAnimator implements Animator.AnimatorListener {
    /**
     * Only MODE_FROM_RIGHT is checked for, so any other mode value behaves like MODE_FROM_LEFT.
     */
    public static final int MODE_FROM_LEFT = 0;
    public static final int MODE_FROM_RIGHT = 1;

    /**
     * Animator再生時間(ms)
     */
    private long animDuration = 200;

    /**
     * アニメーションの出現モード
     */
    private int mode = MODE_FROM_LEFT;

    /**
     * 表示状態とアニメしているかの有無
     */
    private boolean isOpen = false;
    /**
     * Set by open and close and cleared by the listener callbacks of the last view's animator; it
     * is cleared at once when no view is visible.
     */
    private boolean animating = false;

    /**
     * The order in which views are added is the order in which their animations are staggered.
     */
    private ArrayList<View> views = new ArrayList<View>();

    /**
     * デフォルトコンストラクタ
     */
    public ST_MenuAnimator() {

    }

    /**
     * アニメーションのモードを指定できるコンストラクタ
     *
     * @param anim_mode MODE_FROM_LEFT or MODE_FROM_RIGHT
     */
    public ST_MenuAnimator(int anim_mode) {
        setAnimMode(anim_mode);
    }

    /**
     * @param anim_mode MODE_FROM_LEFT or MODE_FROM_RIGHT
     * @param duration  アニメーション時間
     */
    public ST_MenuAnimator(int anim_mode, long duration) {
        setAnimMode(anim_mode);
        setDuration(duration);
    }

    /**
     * アニメーション対象を追加する.
     *
     * @param view アニメーション対象
     * @return 引数のView
     */
    public View addView(View view) {
        views.add(view);
        return view;
    }

    /**
     * アニメーション対象を追加する.
     *
     * @param v  ボタンが配置されているView
     * @param id アニメーション対象
     * @return 引数のID以下のView
     */
    public View addView(View v, int id) {
        // Stores whatever findViewById returns, so the id must exist under v.
        return addView(v.findViewById(id));
    }

    /**
     * アニメーション対象をクリアする.
     */
    public void clear() {
        views.clear();
    }

    /**
     * アニメーションモードの設定をする
     *
     * @param anim_mode MODE_FROM_LEFT or MODE_FROM_RIGHT
     */
    public void setAnimMode(int anim_mode) {
        mode = anim_mode;
    }


    /**
     * @param duration アニメーション時間
     */
    public void setDuration(long duration) {
        animDuration = duration;
    }

    /**
     * translationXのアニメーションを生成する
     */
    private ObjectAnimator makeAnim(View v, float start, float end, long duration) {
        ObjectAnimator button_anim;
        // translationX is an offset from the view's laid-out position, so 0 is its resting place
        // and ± display width places it off screen.
        button_anim = ObjectAnimator.ofFloat(v, "translationX", start, end);
        button_anim.setInterpolator(new AccelerateDecelerateInterpolator());
        button_anim.setDuration(duration);
        return button_anim;
    }


    /**
     * メニューを表示する.<br>
     * アニメーションする.
     */
    public void open(Handler h) {
        // isOpen flips as soon as the call starts, not when the animation ends, so a repeated open
        // is ignored both while animating and after completion.
        if (animating || isOpen) return;
        animating = true;
        isOpen = true;
        // Views start one display width off screen, on the right for MODE_FROM_RIGHT and on the
        // left otherwise, and end at offset 0.
        final float FROM = mode == MODE_FROM_RIGHT ? ST_Info.DISPLAY_WIDTH : -ST_Info.DISPLAY_WIDTH;
        // Counting the visible views first lets the loop below tell which posted animation is the
        // last one.
        int max = 0;
        for (View v : views)
            //TODO: Visible以外のViewに対してActionを起こすかの自由
            if (v.getVisibility() == View.VISIBLE) ++max;
        // With no visible views no animation is posted to clear animating.
        if (max == 0) animating = false;

        int now = 0;
        for (final View v : views) {
            if (v.getVisibility() != View.VISIBLE) continue;
            now++;
            // True only for the last visible view, which is the only animator that reports back to
            // this listener.
            final boolean lastCall = (now == max);

            // The delay is position times 80 ms, so three visible views start at 80, 160 and 240
            // ms; the first also waits 80 ms.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // アニメーション
                    ObjectAnimator button_anim = makeAnim(v, FROM, 0.0f, animDuration);
                    // Because every view shares the same duration, the last one to start is the
                    // last to end, so its end or cancel marks the whole sequence as finished.
                    if(lastCall) button_anim.addListener(ST_MenuAnimator.this);

                    if (v.getVisibility() != View.VISIBLE)
                        // 表示状態になっていなければ表示状態にする.
                        v.setVisibility(View.VISIBLE);
                    // アニメーション開始
                    button_anim.start();
                }
            }, now * 80);
        }
    }

    /**
     * メニューを隠す.<br>
     * アニメーションする.
     */
    public void close(Handler h) {
        // Mirrors open: it is ignored while animating or already closed, and it moves visible
        // views from offset 0 to one display width off screen on the mode's side.
        if (animating || !isOpen) return;
        animating = true;
        isOpen = false;
        final float TO = mode == MODE_FROM_RIGHT ? ST_Info.DISPLAY_WIDTH : -ST_Info.DISPLAY_WIDTH;
        int max = 0;
        for (View v : views)
            //TODO: Visible以外のViewに対してActionを起こすかの自由
            if (v.getVisibility() == View.VISIBLE) ++max;
        // With no visible views no animation is posted to clear animating.
        if (max == 0) animating = false;

        int now = 0;
        for (final View v : views) {
            if (v.getVisibility() != View.VISIBLE) continue;
            now++;
            final boolean lastCall = (now == max);

            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // アニメーション
                    ObjectAnimator button_anim = makeAnim(v, 0.0f, TO, animDuration);
                    if(lastCall) button_anim.addListener(ST_MenuAnimator.this);
                    if (v.getVisibility() != View.VISIBLE)
                        // 表示状態になっていなければ表示状態にする.
                        v.setVisibility(View.VISIBLE);
                    // アニメーション開始
                    button_anim.start();
                }
            }, now * 80);
        }


    }

    /**
     * メニューを表示する.<br>
     * アニメーションなし.
     */
    public void forceOpen() {
        // Clears animating and marks the menu open without waiting for any animation.
        animating = false;
        isOpen = true;
        for (View v : views) {
            // A zero-length animator to offset 0 puts every view, including hidden ones that are
            // then made visible, at its resting place at once.
            ObjectAnimator button_anim = makeAnim(v, 0.0f, 0.0f, 0);
            if (v.getVisibility() != View.VISIBLE)
                // 表示状態になっていなければ表示状態にする.
                v.setVisibility(View.VISIBLE);
            // アニメーション開始
            button_anim.start();
        }
    }


    /**
     * メニューを隠す.<br>
     * アニメーションなし.
     */
    public void forceClose() {
        animating = false;
        isOpen = false;
        final float TO = mode == MODE_FROM_RIGHT ? ST_Info.DISPLAY_WIDTH : -ST_Info.DISPLAY_WIDTH;
        for (View v : views) {
            // A zero-length animator puts each view directly off screen on the mode's side, while
            // leaving it visible.
            ObjectAnimator button_anim = makeAnim(v, 0.0f, TO, 0);
            if (v.getVisibility() != View.VISIBLE)
                // 表示状態になっていなければ表示状態にする.
                v.setVisibility(View.VISIBLE);
            // アニメーション開始
            button_anim.start();
        }
    }

    /**
     * Animationを行わず完全に隠す.<br>
     * 見た目上の状態のみであるため Open状態のフラグ等は
     * 変更を加えない.
     */
    public void closeWithNotAnim() {
        // Sets the translation directly with no animator, leaving isOpen and animating unchanged.
        final float TO = mode == MODE_FROM_RIGHT ? ST_Info.DISPLAY_WIDTH : -ST_Info.DISPLAY_WIDTH;
        for (View v : views) {
            v.setTranslationX(TO);
        }
    }


    /**
     * メニューが出現中ならばtrue<br>
     * 隠れている場合false<br>
     * Animatingの影響なし.
     */
    public boolean isOpen() {
        return isOpen;
    }

    /**
     * Animation再生中ならばtrue<br>
     * 停止中ならばfalse
     */
    public boolean isAnimating() {
        return animating;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        // 実装しない
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Registered only on the last staggered animator, so this runs once per open or close.
        animating = false;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        // 実装しない
    }
}
