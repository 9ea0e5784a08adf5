/*
 * Picasso transformation that cuts the centred square out of the source and paints it through a
 * clamped bitmap shader as a filled circle on a new ARGB bitmap of the same side. key() returns a
 * fixed string because the output depends on no parameter.
 */
package com.gallerex.android.transformations;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Crops the centre square of the image to a circle, leaving the corners transparent.
 */
public class CircleTransformation implements Transformation {

	@Override
	public Bitmap transform(Bitmap source) {
		int size = Math.min(source.getWidth(), source.getHeight());
		// Example: a 300x200 source gives size 200, x = 50 and y = 0, so the middle 200x200 square
		// is kept.
		int x = (source.getWidth() - size) / 2;
		int y = (source.getHeight() - size) / 2;

		Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
		Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		// The circle's centre and radius are half the side, so it touches all four edges of the
		// square; outside it the new bitmap stays transparent.
		float r = size / 2f;
		new Canvas(result).drawCircle(r, r, r, paint);

		// Picasso requires the source to be recycled when a new bitmap is returned.
		if (squared != source) {
			// createBitmap may hand back source itself when the region is the whole image, so
			// squared is recycled only when it is a separate bitmap.
			squared.recycle();
		}
		source.recycle();
		return result;
	}

	@Override
	public String key() {
		return "circle";
	}
}
