package com.gallerex.android.chat.views.emoji;

import android.content.Context;
import android.util.AttributeSet;

import com.gallerex.android.view.pager.ViewPagerPageIndicator;

/**
 * Implementation of a basic {@link ViewPagerPageIndicator} for the {@link EmojiPager}
 * 
 */
public class EmojiPageIndicator extends ViewPagerPageIndicator {

	/**
	 * Only the inflation constructor exists, so this indicator must come from a layout.
	 */
	public EmojiPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
