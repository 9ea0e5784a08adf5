/*
 * A list row that shows one line of text, set through setText, on the app's background colour. It
 * keeps the header index required by HeaderKeeper.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;

public class PagingButton extends LinearLayout implements HeaderKeeper {
	private int mHeaderIndex = 0;
	private TextView moreString;

	PagingButton(Context c) {
		super(c);

		// Inflate the label layout
		LayoutInflater inflater = LayoutInflater.from(c);
		// Inflating with attachToRoot true adds the layout as this view's child, which lets
		// findViewById find the label inside it.
		inflater.inflate(R.layout.list_view_label, this, true);
		moreString = (TextView) findViewById(R.id.label);
		setBackgroundColor(AppModel.backgroundColor);
	}

	public void setText(String text) {
		moreString.setText(text);
	}

	public int getmHeaderIndex() {
		return mHeaderIndex;
	}

	public void setmHeaderIndex(int headerIndex) {
		mHeaderIndex = headerIndex;
	}

}
