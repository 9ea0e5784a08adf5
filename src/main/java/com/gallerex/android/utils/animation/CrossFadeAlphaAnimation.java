/*
 * Runs an alpha animation from 0 to 1 and mirrors its value onto two Paint objects, one fading in
 * and one fading out. It redraws the parent view each frame so that drawing with those paints
 * shows the cross-fade.
 */
package com.gallerex.android.utils.animation;

import android.graphics.Paint;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Transformation;

public class CrossFadeAlphaAnimation extends AlphaAnimation 
{
	private Paint mFadeInPaint;
	private Paint mFadeOutPaint;
	private View mParent;
	
	public CrossFadeAlphaAnimation(
			View parent, 
			Paint fadeInPaint, 
			Paint fadeOutPaint, 
			long durationMillis) 
	{
		super(0.0f, 1.0f);
		setDuration(durationMillis);
		
		mParent = parent;
		mFadeInPaint = fadeInPaint;
		mFadeOutPaint = fadeOutPaint;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		super.applyTransformation(interpolatedTime, t);
		
		// Example: at alpha 0.25 the paints get 63 and 191.
		mFadeInPaint.setAlpha((int) (255.0f * t.getAlpha()));
		mFadeOutPaint.setAlpha((int) (255.0f * (1.0f - t.getAlpha())));
		
		mParent.invalidate();
	}
}
