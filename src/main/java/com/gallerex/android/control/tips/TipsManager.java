package com.gallerex.android.control.tips;

import android.content.Context;
import android.view.View;

/**
 * Keeps at most one tip popup on screen at a time.
 */
public class TipsManager {

	private TipPopupWindow mCurrentTip;

	private static TipsManager sInstance = null;

	private TipsManager() {
		mCurrentTip = null;
	}

	/**
	 * Created lazily on first call, with no locking.
	 */
	public static TipsManager getInstance() {
		if (sInstance == null) {
			sInstance = new TipsManager();
		}
		return sInstance;
	}

	/**
	 * Shows a tip and removes any other tips that are currently popped up.
	 */
	public void showTip(Context context, View parent, Tip tip) {
		// Removes the previous tip before the new one replaces the only reference to it.
		dismissAllTips();
		mCurrentTip = new TipPopupWindow(context, tip);
		mCurrentTip.show(parent);
	}

	/**
	 * Dismiss all tips that are currently popped up.
	 */
	public void dismissAllTips() {
		if (mCurrentTip != null) {
			mCurrentTip.dismiss();
			mCurrentTip = null;
		}
	}

	/**
	 * Holds a string resource id for the tip text, not the text itself.
	 */
	public static class Tip {
		private int mTipTextResId;

		public Tip(int tipTextResId) {
			mTipTextResId = tipTextResId;
		}

		public int getTextResId() {
			return mTipTextResId;
		}
	}
}
