/*
 * Inflates the tip layout into itself, then shows the tip's text resource in its text view, and
 * keeps a minimum width of 200 dip converted to pixels.
 */
package com.gallerex.android.control.tips;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.DisplayUtils;

public class TipView extends RelativeLayout {

	private TextView mText;

	public TipView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(R.layout.tip_view, this, true);

		mText = (TextView) findViewById(R.id.text);
		setMinimumWidth(DisplayUtils.dipToPixels(200));
	}

	public void set(TipsManager.Tip tip) {
		mText.setText(tip.getTextResId());
	}
}
