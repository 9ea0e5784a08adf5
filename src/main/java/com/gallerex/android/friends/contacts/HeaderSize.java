/*
 * Vertical LinearLayout that wraps one FrameLayout with no padding, exposes that frame, and stores
 * a header height and a header index. getInstance hands out one static instance and replaces it
 * whenever a different Context object is passed, because the contexts are compared by identity.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public class HeaderSize extends LinearLayout implements HeaderKeeper {

	public int mHeaderIndex = 0;

    private int mHeaderHeight;

	private FrameLayout headerInternalFrame = null;
	/**
	 * One shared instance per screen, built again when getInstance is passed another context.
	 */
	private static HeaderSize instance;
    HeaderSize(Context context) {
		super(context);
		headerInternalFrame = new FrameLayout(getContext());
		setOrientation(LinearLayout.VERTICAL);
		headerInternalFrame.setPadding(0, 0, 0, 0);
		addView(headerInternalFrame);
	}

	public FrameLayout getHeaderInternalFrame() {
		return headerInternalFrame;
	}

	public void setHeaderInternalFrame(FrameLayout headerInternalFrame) {
		this.headerInternalFrame = headerInternalFrame;
	}

    public int getmHeaderHeight() {
        return mHeaderHeight;
    }

    public void setmHeaderHeight(int mHeaderHeight) {
        this.mHeaderHeight = mHeaderHeight;
    }

    /**
     * Sets the same field as setmHeaderHeight, but takes a long and casts it to int.
     */
    public void setHeight(long size) {
        mHeaderHeight = (int) size;
    }

    public static HeaderSize getInstance(Context context) {
		if (instance == null || instance.getContext() != context)
			instance = new HeaderSize(context);
		return instance;
	}

	@Override
	public int getmHeaderIndex() {
		return mHeaderIndex;
	}

	@Override
	public void setmHeaderIndex(int header) {
		mHeaderIndex = header;
	}
}
