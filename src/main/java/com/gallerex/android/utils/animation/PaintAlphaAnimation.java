/*
 * Animates a single Paint's alpha linearly from fromAlpha to toAlpha, given in the range 0 to 1,
 * and invalidates the parent view each frame. The Transformation itself is left untouched.
 */
package com.gallerex.android.utils.animation;

import android.graphics.Paint;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PaintAlphaAnimation extends Animation 
{
	private Paint mPaint;
	private float mFromAlpha;
	private float mToAlpha;
	private View mParent;
	
	public PaintAlphaAnimation(
			View parent,
			Paint paint,
			float fromAlpha, 
			float toAlpha, 
			long durationMillis) 
	{
		setDuration(durationMillis);
		mFromAlpha = fromAlpha;
		mToAlpha = toAlpha;
		mParent = parent;
		mPaint = paint;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		float delta = mToAlpha - mFromAlpha;
		float alpha;
		if (delta < 0) {
			alpha = mFromAlpha + delta * interpolatedTime;
		} else {
			alpha = mFromAlpha + delta * interpolatedTime;
		}
		
		// Example: from 1 to 0 at interpolated time 0.5 gives 0.5, stored as 127.
		mPaint.setAlpha((int) (255.0f * alpha));
		mParent.invalidate();
	}

}
