/*
 * Animates the Transformation alpha linearly between two values. When fading in from zero, it
 * makes the parent view visible on the first frame.
 */
package com.gallerex.android.utils.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class VisibilityAlphaAnimation extends Animation 
{
	private View mParent;
	private float mFromAlpha;
	private float mToAlpha;
	private boolean mMakeGoneOnEnd;
	private boolean mMakeVisibleOnStart;
	
	public VisibilityAlphaAnimation(
			View parent, 
			float fromAlpha, 
			float toAlpha, 
			long durationMillis) 
	{
		setDuration(durationMillis);
		mFromAlpha = fromAlpha;
		mToAlpha = toAlpha;
		mParent = parent;
		// Example: 0 to 1 sets this flag, while 1 to 0 sets mMakeGoneOnEnd instead.
		mMakeVisibleOnStart = (fromAlpha == 0) && (toAlpha > fromAlpha); 
		mMakeGoneOnEnd = (toAlpha == 0) && (fromAlpha > toAlpha); 
		
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) 
	{
		// Needs a frame with interpolated time exactly 0; the flag is then cleared so visibility
		// is set once.
		if (interpolatedTime == 0 && mMakeVisibleOnStart) {
			mMakeVisibleOnStart = false;
			mParent.setVisibility(View.VISIBLE);
		}
		
		float delta = mToAlpha - mFromAlpha;
		float alpha;
		if (delta < 0) {
			alpha = mFromAlpha + delta * interpolatedTime;
		} else {
			alpha = mFromAlpha + delta * interpolatedTime;
		}
		t.setAlpha(alpha);
		
		if (interpolatedTime >= 1.0f && mMakeGoneOnEnd) {
		}
		
		mParent.invalidate();
	}
	
}
