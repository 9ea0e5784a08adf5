/*
 * Renders one group-conversation row in the contacts list. It inflates its layout and caches the
 * child views once. Each setViewData call then binds a ThreadDescriptor's cover photo, title,
 * member count and mute icon. The delete, mute and settings buttons report to a
 * ContactListInterface set through setContactListInterface; without one, delete and settings
 * clicks do nothing. When the host is MainNavigationActivity, that activity receives the row's
 * drag events, and the header index is just stored for the HeaderKeeper callers.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.simplifiers.SimpleTarget;

import org.apache.commons.lang3.StringUtils;

public class ContactListGroup extends RelativeLayout implements HeaderKeeper {

	private ImageView mUserPhoto;
	private TextView tvCount;
	private TextView mName;
	private ImageView mAddressType;
	private SimpleTarget imageTarget;
	public View mThreadView;

	private ImageView btnDelete;
	private ImageView btnMute;
	private boolean isMuted;

	private ImageButton settingsButton;

	private ContactListInterface contactListInterface;
	private ThreadDescriptor mThread;

	private int mHeaderIndex = 0;

	public ContactListGroup(Context context) {
		super(context);

		// Only the navigation activity is wired as drag listener; any other context leaves the row
		// without one.
		if (context instanceof MainNavigationActivity) {
			MainNavigationActivity activity = (MainNavigationActivity) context;
			setOnDragListener(activity);
		}

		LayoutInflater.from(context).inflate(R.layout.contact_list_group, this);

		tvCount = (TextView) findViewById(R.id.count);
		mName = (TextView) findViewById(R.id.name);
		mUserPhoto = (ImageView) findViewById(R.id.photo);
		mAddressType = (ImageView) findViewById(R.id.type);
		mThreadView = findViewById(R.id.thread);

		btnDelete = (ImageView) findViewById(R.id.btn_delete);
		btnMute = (ImageView) findViewById(R.id.btn_mute);

		settingsButton = (ImageButton) findViewById(R.id.settings_button);
	}

	@Override
	public int getmHeaderIndex() {
		return mHeaderIndex;
	}

	@Override
	public void setmHeaderIndex(int mHeaderIndex) {
		this.mHeaderIndex = mHeaderIndex;
	}
	/**
	 * Rebinds every view and replaces all three click listeners, so a recycled row reacts only for
	 * the latest thread; the delete and settings listeners capture the thread passed here.
	 */
	public void setViewData(final ThreadDescriptor thread) {
		mThread = thread;
		InviPicasso.load(thread.getCoverPhotoUri()).
		resize(ContactsAdapter.contactListThreadWidth,	ContactsAdapter.contactListhreadHeight).
		centerCrop().into(mUserPhoto);

		// The title falls back in order: inbox title, then chat title, then the member list. Each
		// step is taken only when the previous value is blank (null, empty or whitespace).
		String title = thread.getInboxTitle();
		if (StringUtils.isBlank(title)) {
			title = thread.getChatTitle();
		}
		if (StringUtils.isBlank(title)) {
			title = thread.getGroupMembersAsString();
		}

		// The count is the group size printed as a plain integer, so a group of 4 shows "4".
		tvCount.setText(String.format("%d", thread.getGroupSize()));
		mName.setText(title);

		mAddressType.setImageResource(R.drawable.ic_launcher);
		mAddressType.setVisibility(View.VISIBLE);

		//Set mute image
		isMuted = thread.getIsMuted();
		// The flag is cached so the mute button can toggle from the current state without
		// rereading the thread.
		if (isMuted) {
			btnMute.setImageResource(R.drawable.ic_mute);
		} else {
			btnMute.setImageResource(R.drawable.ic_unmute);
		}

		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contactListInterface != null) {
					contactListInterface.onDeleteThreadClicked(thread, ContactListGroup.this);
					Analytics.trackEvent("delete_button_pressed");
				}
			}
		});

		// Flips the cached flag, writes it into the thread and swaps the icon only when a listener
		// is set. The database update below runs on every click and persists whatever mute state
		// the thread holds at that moment.
		btnMute.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contactListInterface != null) {
					isMuted = !isMuted;
					mThread.setIsMuted(isMuted);
					if (isMuted) {
						btnMute.setImageResource(R.drawable.ic_mute);
					} else {
						btnMute.setImageResource(R.drawable.ic_unmute);
					}
				}
				DatabaseHelper.getInstance().updateMuteStatus(mThread);
			}
		});

		settingsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contactListInterface != null) {
					contactListInterface.onGroupSettingsClicked(thread);
				}
			}
		});
	}

	/**
	 * Returns the thread from the last setViewData, or null before the first bind.
	 */
	public ThreadDescriptor getThread() {
		return mThread;
	}

	public void setContactListInterface(ContactListInterface contactListInterface) {
		this.contactListInterface = contactListInterface;
	}
}
