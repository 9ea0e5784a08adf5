/*
 * List row for an add-menu entry. The constructor inflates the layout and looks up its four child
 * views, and set fills them from an AddMenuItem.
 */
package com.gallerex.android.chat.menu;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemView;

public class AddMenuItemView extends RelativeLayout implements ICatalogAdapterItemView<AddMenuItem> {

	public ImageView mIcon, mDropShadow;
	public TextView mLabel, mLimitation;
	
	
	public AddMenuItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.main_catalaog_item, this);
		
		mIcon = (ImageView) findViewById(R.id.icon);
		mLabel = (TextView) findViewById(R.id.label);
		mLimitation = (TextView) findViewById(R.id.limitation);
		mDropShadow = (ImageView) findViewById(R.id.drop_shadow);
	}
	
	@Override
	public void set(AddMenuItem itemModel, int index) {
		// The drop shadow shows only on the row at index 0.
		mDropShadow.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
		
		mIcon.setImageResource(itemModel.iconResId);
		mLabel.setText(itemModel.labelResId);
		
		AddMenuItem.Limitation limitation = itemModel.limitation;
		if (limitation != null) {
			// The text is hidden when empty, and the label's enabled state follows the limitation.
			mLimitation.setText(limitation.text);
			mLimitation.setVisibility(TextUtils.isEmpty(limitation.text) ? View.GONE : View.VISIBLE);
			mLabel.setEnabled(limitation.enabled);
		} else {
			// Both branches set visibility and enabled state, so nothing from an earlier set call
			// carries over.
			mLimitation.setVisibility(View.GONE);
			mLabel.setEnabled(true);
		}
	}
	
	
	//ignored for menu
	@Override
	public void transformToGroupMessage() {
		
	}
}
