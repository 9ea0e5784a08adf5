/*
 * The family name goes to the superclass, but both paint callbacks overwrite the paint's typeface
 * with mTypeface.
 */
package com.gallerex.android.chat.model.messagetypes.text.view;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with a given Typeface, such as one loaded from the assets, instead of
 * the system font its family name would pick.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private final Typeface mTypeface;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		mTypeface = typeface;
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}

	/**
	 * Setting the typeface for measuring as well as drawing keeps the measured text widths in line
	 * with the drawn glyphs.
	 */
	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}
}
