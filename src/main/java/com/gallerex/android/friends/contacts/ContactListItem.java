/*
 * Shows one person in the contacts list, built on AbsContactsListItem, whose photo view and
 * setDisplayName it uses. setViewData marks users that have a username with the app icon and shows
 * a fixed label instead of the signed-in user's own name. It also loads the cover photo and,
 * unless click listeners are blocked, wires the call button to dial the user's phone. Call
 * setBlockClickListeners before setViewData, because the flag is read only while binding.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.friends.AbsContactsListItem;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.Actions;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.ToastUtils;

public class ContactListItem extends AbsContactsListItem<UserDescriptor> implements HeaderKeeper {

	@SuppressWarnings("unused")
	private static final String TAG = ContactListItem.class.getSimpleName();

	private ImageView mAddressType;

	private int mHeaderIndex = 0;
	public int getmHeaderIndex() {
		return mHeaderIndex;
	}
	public void setmHeaderIndex(int mHeaderIndex) {
		this.mHeaderIndex = mHeaderIndex;
	}

	private UserDescriptor mUser;
	private ImageView mCallButton;
	private boolean blockClickListeners = false;

	public ContactListItem(Context context) {
		super(context, false);

		if (context instanceof MainNavigationActivity) {
			MainNavigationActivity activity = (MainNavigationActivity) context;
			setOnDragListener(activity);
		}

		// Child views don't take focus, so clicks reach the row itself
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

		mAddressType = (ImageView) findViewById(R.id.type);
		mCallButton = (ImageView) findViewById(R.id.call_button);
	}

	/**
	 * Takes effect on the next setViewData. A listener attached by an earlier bind stays on the
	 * button, but that bind then makes the button unclickable.
	 */
	public void setBlockClickListeners(boolean block) {
		blockClickListeners = block;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.contact_list_item;
	}

	@Override
	public void setViewData(final UserDescriptor user) {
		mUser = user;

		// A non-null username is what marks the user as having an account here; contacts without
		// one show no type icon.
		boolean hasInviAccount = (user.username != null);

		if (hasInviAccount) {
			mAddressType.setImageResource(R.drawable.ic_launcher);
			mAddressType.setVisibility(View.VISIBLE);

			// Compared with the signed-in username, so the user's own entry shows the fixed
			// current-user string instead of a name.
			boolean isMyself = user.username.equals(AppModel.username);
			String displayName = isMyself ? getContext().getString(R.string.display_name_current_user) : user.getDisplayName();
			setDisplayName(displayName);
		} else {
			mAddressType.setVisibility(View.GONE);
			setDisplayName(user.getDisplayName());
		}

		InviPicasso.load(user.coverUri).
		resize(ContactsAdapter.contactListItemWidth, ContactsAdapter.contactListItemHeight)
		.centerCrop()
		.into(mPhoto);

		// Clickable and focusable follow the block flag on every bind, so a reused row matches the
		// current setting.
		mCallButton.setClickable(!blockClickListeners);
		mCallButton.setFocusable(!blockClickListeners);

		if (!blockClickListeners) {
			mCallButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.trackEvent("call_button_pressed");
					// Dials the phone number captured at bind time and confirms with a short toast
					// naming that number.
					Actions.call(getContext(), user.phone);
					ToastUtils.show(getContext(), getContext().getString(R.string.calling_with_phone, user.phone), Toast.LENGTH_SHORT);
				}
			});
		}
	}

	public UserDescriptor getUser() {
		return mUser;
	}
}
