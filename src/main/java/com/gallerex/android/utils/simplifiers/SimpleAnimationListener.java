/*
 * Concrete listener whose three callbacks do nothing, so it can also be passed where a listener is
 * required but no reaction is wanted.
 */
package com.gallerex.android.utils.simplifiers;

import android.view.animation.Animation;

/**
 * AnimationListener with empty callbacks, so subclasses override only what they need.
 */
public class SimpleAnimationListener implements Animation.AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
