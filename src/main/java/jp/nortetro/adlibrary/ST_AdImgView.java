/*
 * An ImageView for one ad image that skips drawing once its bitmap is recycled, exposes its
 * horizontal translation as an animatable property, keeps the ObjectAnimator driving it and leaves
 * touches to its parent. attachData links the view to a Data item and shows that item's bitmap
 * once loading has finished.
 */
package jp.nortetro.adlibrary;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import jp.nortetro.adlibrary.ST_AdView2.Data;

public class ST_AdImgView extends ImageView {

	private ObjectAnimator anim;
	protected int dataIndex = -1;
	
	public ST_AdImgView(Context context) {
		super(context);
		setClickable(true);
	}
	
	public ST_AdImgView(Context context, AttributeSet attr) {
		super(context, attr);
		setClickable(true);
	}
	
	public ST_AdImgView(Context context, AttributeSet attr, int defStyle) {
		super(context, attr, defStyle);
		setClickable(true);
	}
	


	private BitmapDrawable drawable;
	
	/**
	 * Only a BitmapDrawable or null can be passed; any other Drawable fails the cast.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		this.drawable = (BitmapDrawable)drawable;
		super.setImageDrawable(drawable);
		resetBounds = true;
	}

	private boolean resetBounds;
	
	@Override
	protected void onDraw(Canvas canvas) {
		// skip drawing once the bitmap has been recycled
		if(drawable != null && (drawable.getBitmap() == null || !drawable.getBitmap().isRecycled())) {
			super.onDraw(canvas);
		}
	}

    /**
     * Getter and setter named so an ObjectAnimator can drive translationX through the property
     * name adAnimX.
     */
    public void setAdAnimX(float x){
        setTranslationX(x);
    }

    public float getAdAnimX() {
    	return getTranslationX();
    }
		
	protected void setObjAnim(ObjectAnimator anim) {
		this.anim = anim;
	}
	
	protected ObjectAnimator getObjAnim() {
		return anim;
	}
	
	protected void stopAnim() {
		if(anim != null)
			anim.cancel();
	}
	
	/**
	 * While data is still loading the view is only registered with it, and dataIndex keeps its
	 * earlier value, initially -1.
	 */
	protected void attachData(Data data, int index) {
		data.setAdImg(this);
		if(data.isLoading())
			return;
		data.createBitmapDrawable();
		setImageDrawable(data.getBitmapDrawable());
		dataIndex = index;
	}
	
	/**
	 * Returning false leaves the touch unconsumed so it goes on to the parent, even though the
	 * view is clickable.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		return false;
	}
	
}
