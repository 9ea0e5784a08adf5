/*
 * Hosts an EmojiView in a PopupWindow anchored to a parent view. When Settings says emoji should
 * not overlap the keyboard, the popup wraps its content height and is shifted to sit directly
 * above the parent. Otherwise it fills the window below the parent.
 */
package com.gallerex.android.chat.views.emoji;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.gallerex.android.model.Settings;

public class EmojiPopup {

	private EmojiView mEmojiView;
	private PopupWindow mPopup;
	private boolean mPlaceAbove = false;

	public EmojiPopup(Context context) {
		mPlaceAbove = !Settings.emojiOverlapsKeyboard();
		mEmojiView = new EmojiView(context, mPlaceAbove);
		mPopup = new PopupWindow(mEmojiView);
		mPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		mPopup.setWindowLayoutMode(
				ViewGroup.LayoutParams.MATCH_PARENT,
				mPlaceAbove ? ViewGroup.LayoutParams.WRAP_CONTENT : ViewGroup.LayoutParams.MATCH_PARENT
		);
	}

	public void setListener(OnEmojiSelectedListener listener) {
		mEmojiView.setListener(listener);
	}

	public void show(View parent) {
		if (mPlaceAbove) {
			// Measures first because the upward offset needs the popup's height. The width is
			// unconstrained and the height is capped at the space available for the parent.
			mEmojiView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec
					.makeMeasureSpec(mPopup.getMaxAvailableHeight(parent), View.MeasureSpec.AT_MOST));
			// A drop-down starts at the parent's bottom, so for a 200-pixel popup and a 50-pixel
			// parent the offset is -250, which puts the popup's bottom at the parent's top.
			mPopup.showAsDropDown(parent, 0, -mEmojiView.getMeasuredHeight() - parent.getMeasuredHeight());
		} else {
			mPopup.showAsDropDown(parent);
		}
	}

	public boolean isShowing() {
		return mPopup.isShowing();
	}

	public void dismiss() {
		// The isShowing check makes dismiss a no-op when the popup is already hidden.
		if (isShowing()) {
			mPopup.dismiss();
		}
	}
}
