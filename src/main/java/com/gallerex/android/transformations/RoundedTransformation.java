/*
 * Picasso transformation that draws the whole source through a clamped bitmap shader into a
 * same-size rounded rectangle on a new ARGB bitmap, then recycles the source. Both constructors
 * end in the same fields, and key() includes the radius and the corner flag, so instances with
 * different settings get different keys.
 */
package com.gallerex.android.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Rounds the corners of the image with the given radius in pixels. With topCornersOnly the bottom
 * corners stay square, for images that sit above text in the same bubble.
 */
public class RoundedTransformation implements Transformation {

	private final int mRadius;
	private final boolean mTopCornersOnly;

	public RoundedTransformation(int radius) {
		this(radius, false);
	}

	public RoundedTransformation(int radius, boolean topCornersOnly) {
		mRadius = radius;
		mTopCornersOnly = topCornersOnly;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		Canvas canvas = new Canvas(result);
		canvas.drawRoundRect(new RectF(0, 0, width, height), mRadius, mRadius, paint);
		// Example: with height 100 and radius 12 the plain rectangle covers y = 88 to 100 and
		// squares the bottom corners again; with a radius above the height, max keeps its top at 0
		// and the whole image is redrawn unrounded.
		if (mTopCornersOnly) {
			// Paints over the rounded bottom corners with the plain image.
			canvas.drawRect(0, Math.max(0, height - mRadius), width, height, paint);
		}

		source.recycle();
		return result;
	}

	@Override
	public String key() {
		// For radius 8 with the flag off this gives "rounded(8,false)".
		return "rounded(" + mRadius + "," + mTopCornersOnly + ")";
	}
}
