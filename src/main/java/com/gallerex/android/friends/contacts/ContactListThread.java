/*
 * Renders one inbox row for a conversation thread. setViewData fills in the cover photo, title,
 * member count for groups, last-change date, message snippet, unread badge and mute icon. Group
 * threads get a settings button routed to ContactListInterface; one-to-one threads get a call
 * button that looks up a phone number in the database. Delete and mute clicks also go through the
 * interface set with setContactListInterface, and mute changes are saved through DatabaseHelper.
 * removeUnReadCount clears the badge and the thread's counter after a bind.
 */
package com.gallerex.android.friends.contacts;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.Actions;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.DateUtils;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.simplifiers.SimpleTarget;

import org.apache.commons.lang3.StringUtils;

public class ContactListThread extends RelativeLayout implements HeaderKeeper {

	private ImageView mUserPhoto;
	private TextView tvCount;
	private TextView mName;
	private TextView mDate;
	private TextView mSnippet;
	private TextView mNewUnreadCount;
	private SimpleTarget imageTarget;
	public View mThreadView;
	private Handler delayTask = new Handler();

	private ImageView btnDelete;
	private ImageView btnMute;
	private ImageView btnCall;
	private boolean isMuted;

	private ImageButton settings_button;

	private ContactListInterface contactListInterface;
	private ThreadDescriptor mThread;

	private int mHeaderIndex = 0;

	public ContactListThread(Context context) {
		super(context);

		// Drag events from this row go to the navigation activity when that activity is the host.
		if (context instanceof MainNavigationActivity) {
			MainNavigationActivity activity = (MainNavigationActivity) context;
			setOnDragListener(activity);
		}

		LayoutInflater.from(context).inflate(R.layout.inbox_list_item, this);

		tvCount = (TextView) findViewById(R.id.count);
		mName = (TextView) findViewById(R.id.name);
		mUserPhoto = (ImageView) findViewById(R.id.photo);
		mDate = (TextView) findViewById(R.id.date);
		mSnippet = (TextView) findViewById(R.id.snippet);
		mNewUnreadCount = (TextView) findViewById(R.id.new_unread_count);
		mThreadView = findViewById(R.id.thread);
		btnCall = (ImageView) findViewById(R.id.btn_call);
		btnDelete = (ImageView) findViewById(R.id.btn_delete);
		btnMute = (ImageView) findViewById(R.id.btn_mute);
		settings_button = (ImageButton) findViewById(R.id.settings_button);

		// The thread view carries a reference back to this row
		findViewById(R.id.thread).setTag(this);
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
	 * Must follow setViewData, because it writes to the bound thread. It hides the badge and sets
	 * the count to zero, so later binds of the same thread show no badge.
	 */
	public void removeUnReadCount() {
		mNewUnreadCount.setVisibility(View.GONE);
		mThread.setUnreadMessageCount(0);
	}

	/**
	 * Runs on each bind of a recycled row. The count, badge, call and settings visibilities are
	 * all set in both branches, so a previous thread's layout does not carry over.
	 */
	public void setViewData(final ThreadDescriptor thread) {
		mThread = thread;
		InviPicasso.load(thread.getCoverPhotoUri()).
		resize(ContactsAdapter.contactListThreadWidth,	ContactsAdapter.contactListhreadHeight).
		centerCrop().into(mUserPhoto);

		
		// Inbox title first, then chat title. Only groups fall back further to the member list, so
		// a one-to-one thread with both titles blank shows no name.
		String title = thread.getInboxTitle();
		if (StringUtils.isBlank(title)) {
			title = thread.getChatTitle();
		}

		// The count shows only for groups. For other threads it is cleared and hidden, so a reused
		// row drops a previous group's number.
		if (thread.isGroup()) {
			if (StringUtils.isBlank(title)) {
				title = thread.getGroupMembersAsString();
			}
			tvCount.setText(String.format("%d", thread.getGroupSize()));
			tvCount.setVisibility(View.VISIBLE);
		} else {
			tvCount.setText("");
			tvCount.setVisibility(View.GONE);
		}
		mName.setText(title);
		mDate.setText(DateUtils.messageFormat(thread.getLastModifiedDate()));

		mSnippet.setText(thread.getLastMessageSnippetSpanable());
		final int unreadCount = thread.getUnreadMessageCount();

			
		//Set mute image
		isMuted = thread.getIsMuted();
			if (isMuted) {
				btnMute.setImageResource(R.drawable.ic_mute);
			} else {
				btnMute.setImageResource(R.drawable.ic_unmute);
			}


		if (unreadCount == 0) {
				
			mNewUnreadCount.setVisibility(View.GONE);
		} else {
			mNewUnreadCount.setVisibility(View.VISIBLE);
			// Counts above 99 collapse to "99+" in a smaller text size: 7 shows "7" at size 22,
			// and 150 shows "99+" at size 16.
			mNewUnreadCount.setText(unreadCount <= 99 ? String.valueOf(unreadCount) : "99+");
			mNewUnreadCount.setTextSize(unreadCount <= 99 ? 22 : 16);
		}


		// Groups swap the call button for settings, and one-to-one threads do the reverse.
		if (mThread.isGroup()) {
			btnCall.setVisibility(View.GONE);
			settings_button.setVisibility(View.VISIBLE);
			settings_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (contactListInterface != null) {
						contactListInterface.onGroupSettingsClicked(thread);
					}
				}
			});
		} else {
			btnCall.setVisibility(View.VISIBLE);
			settings_button.setVisibility(View.GONE);
			btnCall.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The default channel's address is used as a user id for the phone lookup. A
					// blank address makes the click do nothing, and a missing number shows a toast
					// instead of dialing.
					String address = mThread.getDefaultMessageChannel().getAddress();
					if (StringUtils.isNotBlank(address)) {
						String phone = DatabaseHelper.getInstance().getInviUserPhoneNumberByUserId(address);
						if (StringUtils.isBlank(phone)) {
							ToastUtils.show(getContext(), getContext().getString(R.string.no_number_for_user), Toast.LENGTH_SHORT);
						} else {
							Analytics.trackEvent("call_button_pressed");
							Actions.call(getContext(), phone);
							ToastUtils.show(getContext(), getContext().getString(R.string.calling_with_phone, phone), Toast.LENGTH_SHORT);
						}
					}
				}
			});
		}

		btnDelete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (contactListInterface != null) {
					contactListInterface.onDeleteThreadClicked(thread, ContactListThread.this);
					Analytics.trackEvent("delete_button_pressed");
				}
			}
		});

		// Unlike in the group row, the whole toggle, including the database save, is skipped when
		// no listener is set.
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
					DatabaseHelper.getInstance().updateMuteStatus(mThread);
				}
			}
		});
	}

	/**
	 * Null until the first setViewData.
	 */
	public ThreadDescriptor getThread() {
		return mThread;
	}

	public void setContactListInterface(ContactListInterface contactListInterface) {
		this.contactListInterface = contactListInterface;
	}
}
