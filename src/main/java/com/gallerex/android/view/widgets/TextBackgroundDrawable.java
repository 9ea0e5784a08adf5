/*
 * Fills its bounds with a vertical gradient of translucent black, used as a shade behind text. The
 * shader is rebuilt in onBoundsChange from the new top and bottom edges, so draw only paints the
 * bounds rectangle with the stored paint. By default the darkest stop is at the top and fades to
 * transparent at the bottom, and bottomUp switches to the mirrored arrays.
 */
package com.gallerex.android.view.widgets;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class TextBackgroundDrawable extends Drawable {

	/**
	 * Stop offsets are fractions of the height: for bounds 100 px tall, the 0.5 stop falls 50 px
	 * below the top.
	 */
	private static final float[] POSITIONS    =         new float[] { 0.0f, 0.2f, 0.5f, 0.82f, 1.0f };
	private static final int[]   COLORS       = new int[] { 0x99000000, 0x77000000, 0x44000000, 0x11000000, 0 };
	private static final float[] REVERSE_POSITIONS =    new float[] { 0.0f, 0.18f, 0.5f, 0.8f, 1.0f };
	private static final int[]   REVERSE_COLORS    = new int[] { 0, 0x11000000, 0x44000000, 0x77000000, 0x99000000 };

	private Paint                mPaint               = new Paint();
	private boolean              mBottomUp            = false;

	public TextBackgroundDrawable() {
		init();
	}

	public TextBackgroundDrawable(boolean bottomUp) {
		mBottomUp = bottomUp;
		init();
	}

	private void
	init() {
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	public void
	draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawRect(bounds, mPaint);
	}

	@Override
	public void
	setAlpha(int alpha) {

	}

	@Override
	public void
	setColorFilter(ColorFilter cf) {

	}

	@Override
	public int
	getOpacity() {
		return 255;
	}

	@Override
	protected void
	onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		LinearGradient gradient;

		// Both points share bounds.left, so the gradient runs purely top to bottom, and CLAMP
		// extends the end colors past the two points.
		if (mBottomUp)
			gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom,
					REVERSE_COLORS, REVERSE_POSITIONS, Shader.TileMode.CLAMP);
		else
			gradient = new LinearGradient(bounds.left, bounds.top, bounds.left, bounds.bottom, COLORS,
					POSITIONS, Shader.TileMode.CLAMP);

		mPaint.setShader(gradient);
	}

}
