/*
 * Splash content whose phone image slides and zooms, and whose whole view can close the host
 * activity on a tap or fade in and out. The public methods use the views set in onCreateView, so
 * they must be called only after it has run.
 */
package com.gallerex.android.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.gallerex.android.R;
import com.gallerex.android.utils.AnimationUtils;
import com.gallerex.android.utils.DisplayUtils;

public class SplashFragment extends Fragment {
	
	private ImageView	mPhone;
	private View mMainView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A null parent means the root's layout params from XML are not applied against a
		// container.
		mMainView = inflater.inflate(R.layout.splash_fragment, null);
		mPhone = (ImageView) mMainView.findViewById(R.id.splash_phone);
		return mMainView;
	}
	
	public void playPhoneZoonImOutAnimation() {
		final int PHONE_ANIMATION_TIME = 10000;
		int screenWidth = DisplayUtils.getDisplayMetrics().widthPixels;
		// Integer division happens before the float conversion: a 1080-pixel screen gives 108, a
		// 1085-pixel one also 108.
		float phoneWidth = screenWidth / 10;
		// Starts one tenth of the screen width to the right and slides back to its place.
		TranslateAnimation SlideToRight = new TranslateAnimation(phoneWidth, 0, 0, 0);
		SlideToRight.setDuration(PHONE_ANIMATION_TIME);
		SlideToRight.setRepeatMode(Animation.REVERSE);
		SlideToRight.setRepeatCount(1);
		
		// Scales from 90% to full size, pivoting on the parent's right edge horizontally and the
		// phone's own bottom vertically.
		ScaleAnimation zoomIn = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, Animation.RELATIVE_TO_PARENT, 1f, Animation.RELATIVE_TO_SELF, 1f);
		zoomIn.setDuration(PHONE_ANIMATION_TIME);
		zoomIn.setRepeatMode(Animation.REVERSE);
		zoomIn.setRepeatCount(1);
		
		// true shares one interpolator, so the decelerate curve drives both the slide and the
		// zoom.
		AnimationSet animations = new AnimationSet(true);
		animations.setInterpolator(new DecelerateInterpolator());
		animations.addAnimation(zoomIn);
		animations.addAnimation(SlideToRight);
		// Each part plays forward for 10 seconds, then reverses once, 20 seconds in all.
		mPhone.startAnimation(animations);
	}

	public void finishOnTouch() {
		mMainView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closes the host activity, not just the fragment.
				getActivity().finish();
			}
		});
	}
	
	/**
	 * Fades in over 500 ms; fadeOut takes 1500 ms.
	 */
	public void fadeIn() {
		AnimationUtils.fadeIn(mMainView, true, 500);
	}
	
	public void fadeOut() {
		AnimationUtils.fadeOut(mMainView, true, 1500);
	}

}
