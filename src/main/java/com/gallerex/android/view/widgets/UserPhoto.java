/*
 * ImageView that ImageLoader fills as a bitmap container. It keeps the id of the bitmap it was
 * given, and for an animated, non-null bitmap it runs a 300 ms alpha animation from transparent to
 * opaque after setting it.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.gallerex.android.utils.images.ImageLoader;

/**
 * Image view the ImageLoader loads the user's photo into. A bitmap set with animation fades in.
 */
public class UserPhoto extends ImageView implements ImageLoader.IBitmapContainer {

	private static final int FADE_IN_TIME = 300;

	/**
	 * Only stored and returned here; the caller decides what the id identifies.
	 */
	private String mBitmapId;

	public UserPhoto(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public String getBitmapId() {
		return mBitmapId;
	}

	@Override
	public void setBitmapId(String bitmapId) {
		mBitmapId = bitmapId;
	}

	@Override
	public void setImageBitmap(Bitmap bitmap, boolean animate) {
		setImageBitmap(bitmap);
		// A null bitmap clears the image with no fade.
		if (animate && bitmap != null) {
			Animation fadeIn = new AlphaAnimation(0, 1);
			fadeIn.setDuration(FADE_IN_TIME);
			startAnimation(fadeIn);
		}
	}
}
