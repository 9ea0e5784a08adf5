/*
 * Wraps a bitmap in an ImageSpan with the application instance as context and ALIGN_BOTTOM, so
 * callers pass only the bitmap.
 */
package com.gallerex.textstyle;

import android.graphics.Bitmap;
import android.text.style.ImageSpan;

import com.gallerex.android.InviApplication;

/**
 * Shows an emoji or smiley bitmap in place of its characters, sitting on the text's bottom line.
 * The application's resources give the bitmap its screen density.
 */
public class EmojiSpan extends ImageSpan {

	public EmojiSpan(Bitmap bitmap) {
		super(InviApplication.getInstance(), bitmap, ALIGN_BOTTOM);
	}
}
