/*
 * A list row that shows a section label. setThumb picks an icon and a localized caption for one of
 * three label kinds and puts them into the views inflated by the constructor. The header index
 * required by HeaderKeeper is only stored and returned here.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.utils.InviPicasso;

public class LabelThumb extends LinearLayout implements HeaderKeeper {
	
	public static enum LabelTypes{
		CHAT,
		GROUP,
		BROADCAST
	}
	
	private ImageView mLabelImage;
	private final TextView mLabel;

	private int mHeaderIndex = 0;

	LabelThumb(Context c) {
		super(c);

		// Inflate the label thumbnail layout
	    LayoutInflater inflater = LayoutInflater.from(c);
	    inflater.inflate(R.layout.list_view_labelthumb, this, true); 
	    mLabelImage  = (ImageView) findViewById(R.id.header_photo);
	    mLabel = (TextView)findViewById(R.id.label);
	}
	
	/**
	 * Each kind maps to one drawable resource and one string resource. The drawable is loaded
	 * through InviPicasso.get() and the caption is set directly, so calling this again on the same
	 * view replaces both.
	 */
	public void setThumb(LabelTypes label){

		int resourceID = 0;
		String text = null;
		
		switch (label) {
		case CHAT:
			resourceID = R.drawable.chats_dark;
			text = getContext().getString(R.string.label_chats);
			break;
		
		case GROUP:
			resourceID = R.drawable.ic_groups_dark;
			text = getContext().getString(R.string.label_groups);
			break;
			
		case BROADCAST:
			resourceID = R.drawable.ic_chats_dark;
			text = getContext().getString(R.string.label_broadcasts);
			break;

		default:
			break;
		}
		
		InviPicasso.get().load(resourceID)
		.into(mLabelImage);

		mLabel.setText(text);
	}
	
	public int getmHeaderIndex() {
		return mHeaderIndex;
	}

	public void setmHeaderIndex(int header) {
		this.mHeaderIndex = header;
	}
}
