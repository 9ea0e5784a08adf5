/*
 * Concrete Picasso Target whose callbacks do nothing, so a subclass that overrides only
 * onBitmapLoaded leaves failures and placeholders without effect.
 */
package com.gallerex.android.utils.simplifiers;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso Target with empty callbacks, so subclasses override only what they need.
 */
public class SimpleTarget implements Target {

	@Override
	public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
	}

	@Override
	public void onBitmapFailed(Drawable errorDrawable) {
	}

	@Override
	public void onPrepareLoad(Drawable placeHolderDrawable) {
	}
}
