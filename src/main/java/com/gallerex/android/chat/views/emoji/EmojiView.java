/*
 * Builds the emoji panel from one of two layouts, chosen by placement. The panel links the pager's
 * page changes to the page indicator and passes the selection listener through to the pager.
 */
package com.gallerex.android.chat.views.emoji;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.gallerex.android.R;

public class EmojiView extends LinearLayout {

	private EmojiPager mPager;
	private EmojiPageIndicator mPageIndicator;

	public EmojiView(Context context, boolean placeAbove) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
		LayoutInflater.from(context).inflate(
				placeAbove ? R.layout.emoji_view_above : R.layout.emoji_view_bottom, this);

		// Both layouts must contain these ids with these exact view types, or the casts fail.
		mPager = (EmojiPager) findViewById(R.id.emoji_pager);
		mPageIndicator = (EmojiPageIndicator) findViewById(R.id.page_indicator);
		mPageIndicator.setNumPages(EmojiConst.PAGES.length);
		setLayoutParams(new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				placeAbove ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT
		));
		mPager.setOnPageChangeListener(mPageIndicator);
		// Opens on the second page (index 1) without a scroll animation.
		mPager.setCurrentItem(1, false);
	}

	public void setListener(OnEmojiSelectedListener listener) {
		mPager.setListener(listener);
	}
}
