/*
 * Supplies a single view type, 0, for time rows; each row is a TimeView whose one TextView shows
 * the descriptor's formatted string, with the view built in code.
 */
package com.gallerex.android.chat.views;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.model.previews.AbsChatItemView;
import com.gallerex.android.model.descriptors.TimeDescriptor;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

/**
 * Makes the time rows ChatAdapter puts between messages.
 */
public class TimeViewFactory implements IChatAdapterViewFactory<TimeDescriptor> {

	@Override
	public int getItemTypeCount() {
		return 1;
	}

	@Override
	public int getItemType(AbsChatItemModel item) {
		// Every item here is a time row, so the type never varies.
		return 0;
	}

	@Override
	public ICatalogAdapterItemView<? extends AbsChatItemModel> createView(Context context, AbsChatItemModel item) {
		return new TimeView(context);
	}

	/**
	 * The time, centered in small grey text. It has no action bar.
	 */
	private static class TimeView extends AbsChatItemView<TimeDescriptor> {

		private final TextView mTime;

		TimeView(Context context) {
			super(context);
			mTime = new TextView(context);
			mTime.setGravity(Gravity.CENTER);
			mTime.setTextColor(Color.GRAY);
			mTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
			// 6 dp converted to pixels for the current screen, used as padding above and below the
			// text.
			int padding = DisplayUtils.dipToPixels(6);
			mTime.setPadding(0, padding, 0, padding);
			addView(mTime, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		@Override
		public void set(TimeDescriptor item, int position) {
			// super.set runs first, and then the text is set from the descriptor.
			super.set(item, position);
			mTime.setText(item.getFormattedString());
		}

		@Override
		public boolean canShowActionBar() {
			return false;
		}

		/**
		 * Nothing to change for group chats; a time row looks the same.
		 */
		@Override
		public void transformToGroupMessage() {
		}
	}
}
