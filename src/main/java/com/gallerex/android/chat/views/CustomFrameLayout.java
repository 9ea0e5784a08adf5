/*
 * Frame layout that copies the touch moves and releases seen by its children to a sliding pane and
 * a stretchy main layout, without taking those events away from the children. Two flags set from
 * outside, interceptEvents and panelIsClosed, decide which layout receives each event and whether
 * the main layout springs back. Both target layouts are injected through setters and may stay
 * null.
 */
package com.gallerex.android.chat.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.gallerex.android.view.widgets.SlidingPaneLayout;
import com.gallerex.android.view.widgets.stretchy.StretchyLayout;

public class CustomFrameLayout extends FrameLayout {
	private boolean interceptEvents = false;
	private boolean panelIsClosed = false;
	private SlidingPaneLayout mDualPane = null;
	private StretchyLayout mMainLayout = null;	
	
	public CustomFrameLayout(Context context) {
		super(context);
	}
	
	public CustomFrameLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public CustomFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlidingPaneLayout getmDualPane() {
		return mDualPane;
	}
	public void setmDualPane(SlidingPaneLayout mDualPane) {
		this.mDualPane = mDualPane;
	}
	public StretchyLayout getmMainLayout() {
		return mMainLayout;
	}
	public void setmMainLayout(StretchyLayout mMainLayout) {
		this.mMainLayout = mMainLayout;
	}
	public boolean isInterceptEvents() {
		return interceptEvents;
	}
	public void setInterceptEvents(boolean interceptEvents) {
		this.interceptEvents = interceptEvents;
	}
	
	public boolean isPanelIsClosed() {
		return panelIsClosed;
	}

	public void setPanelIsClosed(boolean panelIsClosed) {
		this.panelIsClosed = panelIsClosed;
	}

	/**
	 * Only exact ACTION_MOVE and ACTION_UP values are copied to onTouchEvent; ACTION_DOWN is not.
	 * Returning false lets the children still receive every event.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		
		switch (action) {
		case MotionEvent.ACTION_MOVE:
			onTouchEvent(ev);
			break;
		case MotionEvent.ACTION_UP:
			onTouchEvent(ev);
			break;
		}		
		return false;
	}	
		
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// mMainLayout.isStretching is read here, so when a dual pane is set and interception is
		// on, mMainLayout must be set too.
		if (mDualPane != null && interceptEvents && mMainLayout.isStretching == false) {
			mDualPane.dispatchTouchEvent(event);	
		}
		
		// The main layout gets the event when both flags agree: intercepting with the panel
		// closed, or not intercepting with the panel open.
		if (mMainLayout != null && interceptEvents && panelIsClosed) {
			mMainLayout.onTouchEvent(event);
		} else if (mMainLayout != null && interceptEvents == false && panelIsClosed == false) {
			mMainLayout.onTouchEvent(event);
		}
		
		// Intercepting while the panel is open makes the main layout spring back on every
		// forwarded event.
		if (mMainLayout != null && interceptEvents && !panelIsClosed) {
			mMainLayout.springBack();
		}
		return true;
	}
	
}
