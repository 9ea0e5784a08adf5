/*
 * Shows emoji as swipeable pages of image buttons and reports the tapped emoji to a single
 * listener. The adapter wraps each EmojiConst.PAGES entry in a vertical ScrollView around an
 * EmojiPage, which lays its buttons out eight per row, each row ITEM_HEIGHT tall. Every button
 * stores its code point as its tag and uses the pager as its click handler, so onClick turns that
 * tag back into a string. The pager forces its own height to five rows, so a page with more rows
 * scrolls inside it.
 */
package com.gallerex.android.chat.views.emoji;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.EmojiParser;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.view.widgets.ImageButton;

public class EmojiPager extends ViewPager implements View.OnClickListener {

	/**
	 * Shared by every instance and set together with ITEM_HEIGHT on the first init in the process,
	 * so it is zero until a pager has been built.
	 */
	private static int TOTAL_HEIGHT;
	private static final int VERTICAL_ITEMS = 5;
	private static final int HORIZONTAL_ITEMS = 8;
	public static int ITEM_HEIGHT = 0;

	private OnEmojiSelectedListener mListener = null;

	public EmojiPager(Context context) {
		super(context);
		init();
	}

	public EmojiPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		// Only the first pager built computes the sizes; later instances reuse the static values.
		// For example, an item height of 68 pixels gives a TOTAL_HEIGHT of 340.
		if (ITEM_HEIGHT == 0) {
			ITEM_HEIGHT = DisplayUtils.dipToPixels(34);
			TOTAL_HEIGHT = ITEM_HEIGHT * VERTICAL_ITEMS;
		}
		// The limit is the page count, so each page's views stay alive once created and swiping
		// back does not rebuild its buttons and bitmaps.
		setOffscreenPageLimit(EmojiConst.PAGES.length);
		setAdapter(new EmojiPagerAdapter());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setListener(OnEmojiSelectedListener listener) {
		this.mListener = listener;
	}

	@Override
	public void onClick(View v) {
		ImageButton button = (ImageButton) v;
		// EmojiPage set this tag to the code point as an Integer.
		int codePoint = (Integer) button.getTag();
		if (mListener != null) {
            // Character.toChars gives one char, or a surrogate pair for code points above U+FFFF.
            String str = new String(Character.toChars(codePoint));
			mListener.onEmojiSelected(codePoint, str);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Ignores the parent's height spec and asks for exactly five rows of ITEM_HEIGHT; the
		// width spec is passed through unchanged.
		super.onMeasure(widthMeasureSpec,
				MeasureSpec.makeMeasureSpec(TOTAL_HEIGHT, MeasureSpec.EXACTLY));
	}

	private class EmojiPagerAdapter extends PagerAdapter {

		public EmojiPagerAdapter() {
		}

		@Override
		public int getCount() {
			return EmojiConst.PAGES.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			EmojiPage page = new EmojiPage(getContext(),
					EmojiConst.PAGES[position]);

			ScrollView scroller = new ScrollView(getContext());
			scroller.setOverScrollMode(View.OVER_SCROLL_NEVER);
			scroller.addView(page);

			// The ScrollView is both the child added to the pager and the key object returned,
			// which is why isViewFromObject can compare the view with the object directly.
			container.addView(scroller, 0);
			return scroller;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}

	private class EmojiPage extends ViewGroup {

		private static final String TAG = "EmojiPage";

		public EmojiPage(Context context, int[] values) {
			super(context);
			EmojiParser parserInstance = EmojiParser.getInstance();

			final int padding = DisplayUtils.dipToPixels(3);
			// Any Throwable while building one button is logged and that button is skipped, so a
			// page may hold fewer buttons than its values array.
			for (int i = 0; i < values.length; i++) {
				try {
					int codePoint = values[i];
					ImageButton button = new ImageButton(getContext());
					button.setBackgroundResource(0);
					button.setAdjustViewBounds(true);
					button.setPadding(padding, padding, padding, padding);
					button.setImageBitmap(parserInstance
							.getBitmapForCodePoint(codePoint));
					button.setOnClickListener(EmojiPager.this);
					button.setTag(codePoint);
					addView(button);
				} catch (Throwable t) {
					Logger.e(TAG, t);
				}
			}
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			final int width = MeasureSpec.getSize(widthMeasureSpec);
			// Integer division drops the remainder. For example, a width of 1001 gives 125-pixel
			// cells and leaves one pixel unused at the right.
			final int childWidth = width / HORIZONTAL_ITEMS;

			final int children = getChildCount();
			final int width_MeasureSpec = MeasureSpec.makeMeasureSpec(
					childWidth, MeasureSpec.EXACTLY);
			final int height_MeasureSpec = MeasureSpec.makeMeasureSpec(
					ITEM_HEIGHT, MeasureSpec.EXACTLY);

			for (int i = 0; i < children; ++i) {
				View child = getChildAt(i);
				child.measure(width_MeasureSpec, height_MeasureSpec);
			}
			// Rounds the row count up. For example, 20 buttons give (20 + 7) / 8 = 3 rows, so the
			// page is 3 * ITEM_HEIGHT tall and scrolls if that exceeds the pager.
			int height = ((children + HORIZONTAL_ITEMS - 1) / HORIZONTAL_ITEMS)
					* ITEM_HEIGHT;
			setMeasuredDimension(width, height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			final int children = getChildCount();
			final int childWidth = getMeasuredWidth() / HORIZONTAL_ITEMS;
			int row = 0, col = 0;
			for (int i = 0; i < children; ++i) {
				View child = getChildAt(i);
				child.layout(col * childWidth, row * ITEM_HEIGHT, col
						* childWidth + child.getMeasuredWidth(), row
						* ITEM_HEIGHT + child.getMeasuredHeight());
				// Fills rows left to right in child order and wraps after the eighth column, which
				// matches the row count used in onMeasure.
				if (++col == HORIZONTAL_ITEMS) {
					col = 0;
					++row;
				}
			}
		}
	}
}
