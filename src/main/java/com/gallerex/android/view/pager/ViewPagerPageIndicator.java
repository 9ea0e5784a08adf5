/*
 * Draws a bar one page wide that follows a ViewPager's scroll position. It is fed by the pager's
 * page-change callbacks, and its size comes from onSizeChanged.
 */
package com.gallerex.android.view.pager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.gallerex.android.R;

public class ViewPagerPageIndicator extends View implements ViewPager.OnPageChangeListener {

	private int mNumPages = 2;
	private int mCurrentPage = 0;
	private float mPageOffset;
	private Paint mPaint = new Paint();
	private int mWidth;
	private int mPageWidth;
	private int mHeight;
	
	public ViewPagerPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);	
		init();
	}
	
	protected void init(){
		mPaint.setColor(getContext().getResources().getColor(R.color.headline_separator_color)); 
		mPaint.setStyle(Paint.Style.FILL);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Example: width 600 with 3 pages gives a 200 px bar; at page 1 with offset 0.5 it spans
		// 300 to 500.
		int offset = (int)((mCurrentPage + mPageOffset) * mPageWidth);
		canvas.drawRect(offset, 0, offset + mPageWidth, mHeight, mPaint);
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mWidth = w;
		mHeight = h;
		// If setNumPages ran before layout, when the width was still 0, this recomputes the bar
		// width.
		mPageWidth = mWidth / mNumPages; 
	}
	
	public void setNumPages(int pages){
		mNumPages = pages;
		// pages must be non-zero, because integer division by 0 throws.
		mPageWidth = mWidth / pages;
	}

	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		mCurrentPage = position;
		mPageOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		// During a scroll, onPageScrolled drives the position, so this only applies when the pager
		// is at rest.
		if (mPageOffset == 0) {
			mCurrentPage = position;
			invalidate();
		}
	}
}
