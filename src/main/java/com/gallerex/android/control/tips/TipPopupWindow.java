/*
 * Shows a single tip as a popup below an anchor view. It builds a TipView from the tip, sizes the
 * popup to three quarters of the display width, and queues the show call on the anchor view. A
 * dismiss call only acts while the popup is showing.
 */
package com.gallerex.android.control.tips;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

import com.gallerex.android.utils.DisplayUtils;

public class TipPopupWindow {

	private PopupWindow mPopup;

	public TipPopupWindow(Context context, TipsManager.Tip tip) {
		TipView tipView = new TipView(context);
		tipView.set(tip);
		mPopup = new PopupWindow(tipView);
		mPopup.setAnimationStyle(android.R.style.Animation_Dialog);
		mPopup.setWidth(DisplayUtils.getDisplayMetrics().widthPixels * 3 / 4);
		mPopup.setHeight(200);
		// -2 is the platform's WRAP_CONTENT value, so the height follows the tip's content rather
		// than the 200 set above, while 0 keeps the explicit width.
		mPopup.setWindowLayoutMode(0, -2);
	}

	public void show(final View parent) {
		parent.post(new Runnable() {
			@Override
			public void run() {
				mPopup.showAsDropDown(parent);
			}
		});
	}

	public boolean isShowing() {
		return mPopup.isShowing();
	}

	public void dismiss() {
		if (isShowing()) {
			mPopup.dismiss();
		}
	}
}
