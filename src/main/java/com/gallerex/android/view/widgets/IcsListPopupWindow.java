/*
 * Extends the framework list popup so that, after it shows, a layout is inflated once, added to
 * the frame that holds its list, and set as the list's empty view. ListView then shows that view
 * in place of the rows whenever the adapter is empty. setEmptyView only records the layout id, and
 * show does the inflating.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListPopupWindow;
import android.widget.ListView;

/**
 * The framework's list popup, plus an empty view shown while the adapter has no rows.
 */
public class IcsListPopupWindow extends ListPopupWindow {

	private final Context mContext;

	private int mEmptyViewResId = 0;

	public IcsListPopupWindow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
	}

	/**
	 * 0 means no empty view. The layout is inflated the first time the popup shows.
	 */
	public void setEmptyView(int layoutResId) {
		mEmptyViewResId = layoutResId;
	}

	@Override
	public void show() {
		super.show();
		ListView list = getListView();
		// The null checks skip all of this when no layout was set or the popup has no list. A
		// later show finds the empty view already set, so the same list never gets a second one.
		if (mEmptyViewResId != 0 && list != null && list.getEmptyView() == null) {
			// The list's parent is the popup's frame, so the empty view is laid over the list.
			ViewGroup frame = (ViewGroup) list.getParent();
			// attachToRoot is false so the frame supplies the layout params without adding the
			// view; addView below adds it.
			View emptyView = LayoutInflater.from(mContext).inflate(mEmptyViewResId, frame, false);
			frame.addView(emptyView);
			list.setEmptyView(emptyView);
		}
	}
}
