/*
 * A ViewPager that can be switched off. While the blocked flag is set, both touch entry points
 * return false before the pager's own handling runs, so it never takes a gesture from a page's
 * child and never drags. setMenuPageTransformer adds a fade to page sliding.
 */
package com.gallerex.android.view.widgets;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Pager of the media viewer. While blocked it ignores touches, so swipes reach the page instead
 * of turning it.
 */
public class MediaViewPager extends ViewPager {

	private boolean mBlocked = false;

	public MediaViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setBlocked(boolean blocked) {
		mBlocked = blocked;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The check short-circuits: while blocked, the superclass never sees the event at all.
		return !mBlocked && super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return !mBlocked && super.onTouchEvent(ev);
	}

	/**
	 * Menu pages fade as they slide: a page half way out is half transparent.
	 */
	public void setMenuPageTransformer() {
		setPageTransformer(false, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// position is the page's offset in page widths. 0 gives alpha 1, -0.5 or 0.5 gives
				// 0.5, and 1 or beyond is clamped to alpha 0.
				page.setAlpha(1 - Math.min(1, Math.abs(position)));
			}
		});
	}
}
