/*
 * Row for a contact known only by phone number. It shows the user's phone through the inherited
 * setPhoneNumber, uses its own layout, and keeps a header index like the other rows.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;

import com.gallerex.android.R;
import com.gallerex.android.friends.AbsContactsListItem;
import com.gallerex.android.model.descriptors.UserDescriptor;

public class ContactListUnknownNumberItem extends AbsContactsListItem<UserDescriptor> implements HeaderKeeper {

	private int mHeaderIndex = 0;
	public int getmHeaderIndex() {
		return mHeaderIndex;
	}

	public void setmHeaderIndex(int mHeaderIndex) {
		this.mHeaderIndex = mHeaderIndex;
	}

	public ContactListUnknownNumberItem(Context context) {
		super(context, false);
	}

	@Override
	public void setViewData(UserDescriptor user) {
		// Only the phone number is bound; no name or photo is set here.
		setPhoneNumber(user.phone);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.contact_list_unknown_number_item;
	}

}
