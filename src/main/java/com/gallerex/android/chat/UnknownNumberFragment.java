/*
 * Shows a "searching" screen for a phone contact while it asks the contacts service whether the
 * number belongs to an app user. The lookup starts in onCreate, using the user passed through
 * newInstance. Its callbacks call openChat, which hands the hosting activity either the user, now
 * carrying the returned id, or a thread for the number. getThread builds that thread lazily from
 * the same arguments, reuses a stored thread when one exists, and publishes it as the app's
 * current chat thread.
 */
package com.gallerex.android.chat;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gallerex.android.R;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.comm.ServerRequestTask;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.friends.contacts.ContactListFragment;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.StringUtils;
import com.gallerex.android.utils.contacts.ContactUtils;
import com.gallerex.android.view.widgets.CustomFontTextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;

public class UnknownNumberFragment extends Fragment{

	// Tag for debug purposes
	public static final String TAG = "UnknownNumberFragment";
	
	public static final String EXTRA_USER = "user";
	
	private boolean isPhone = true;
	private UserDescriptor mUser;	
	CustomFontTextView inviteTitle;
	/**
	 * Stays null until the first getThread call.
	 */
	private ThreadDescriptor mThread = null;	

	private boolean mVisibileFragment = false;
	public void hideFragment(boolean hide){
		mVisibileFragment = !hide;
	}
	
	/**
	 * Creates the fragment by passing a bundle to it with user data
	 * @param user
	 * @return
	 */
	public static UnknownNumberFragment newInstance(UserDescriptor user) {
		UnknownNumberFragment f = new UnknownNumberFragment();
		
		// Attach bundle with arguments
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_USER, user);
        f.setArguments(args);
        
        return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initInviteUser();
	}

	private void initUI(View v){
		inviteTitle = (CustomFontTextView) v.findViewById(R.id.searching_text);
	}
	
	/**
	 * The first call runs initChatThread, which queries the database on the calling thread.
	 */
	public ThreadDescriptor getThread() {
		if (mThread == null) {
			initChatThread();
		}
		
		return mThread;
	}
		
	/**
	 * While "Searching…" shows, the contacts service tells whether the number uses the app.
	 */
	private void initInviteUser(){
		// Stored in a field because openChat later writes the found id into this same object.
		mUser = getArguments().getParcelable(EXTRA_USER);
		new ServerRequestTask() {
			@Override
			protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory)
					throws ServerRequestFactory.NoCredentialsException {
				JSONObject body = new JSONObject(Collections.singletonMap("phoneNumber", ContactUtils.normalizePhoneNumber(mUser.phone)));
				return requestFactory.newPostRequest("https://contacts-api.example/v3/contacts", body.toString()).sign();
			}

			@Override
			protected void onSuccess(String responseBody, int statusCode) {
				String userId = null;
				try {
					// optString gives an empty string when userId is absent, and a parse failure
					// leaves userId null. Both lead openChat to the number's SMS thread.
					userId = new JSONObject(responseBody).optString("userId");
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage());
				}
				openChat(userId);
			}

			@Override
			protected void onFailure(String reason, int statusCode) {
				// A failed request is treated like a number with no user, so the SMS chat opens.
				openChat(null);
			}
		}.execute();
	}

	/**
	 * A number with a user opens that user's chat, any other the number's SMS chat; nothing opens
	 * once the screen is gone.
	 */
	private void openChat(String userId) {
		// The activity must implement the container interface, or this cast throws
		// ClassCastException. A null activity means the fragment is detached.
		ContactListFragment.IContactListFragmentContainer hub = (ContactListFragment.IContactListFragmentContainer) getActivity();
		if (hub == null) {
			return;
		}
		if (!TextUtils.isEmpty(userId)) {
			// Changes the argument's UserDescriptor so the hub receives the id the service
			// returned.
			mUser.username = userId;
			hub.onUserSelectedView(mUser, getView());
		} else {
			hub.onThreadSelectedView(getThread(), getView());
		}
	}

	/**
	 * Without a user argument, mThread stays null and currentChatThread is set to null.
	 */
	private void initChatThread() {	
		UserDescriptor chatBody = getArguments().getParcelable(EXTRA_USER);
		if (chatBody != null) {
			String title = StringUtils.capitalize(chatBody.getDisplayName());

			if (chatBody.username != null) {
				mThread = new ThreadDescriptor(chatBody.username);
			} else {
				// No user id: fall back to an SMS channel
				Log.e(TAG, "The user has no ID- creating the Thread with default channel");
				mThread = new ThreadDescriptor(MessageChannel.createSmsChannel(chatBody.phone, false));
				// An SMS thread whose display name is empty is titled by its phone number instead.
				if (title.length() == 0) {
					title = chatBody.phone;
				}
			}
			
			// The UserAddress is known, resolve its id
			DatabaseHelper.getInstance().resolveThreadId(mThread);
			// -1 means no stored thread matched, so the new unsaved descriptor is kept. Otherwise
			// the stored thread replaces it, and its saved titles take precedence over the title
			// derived above.
			long tid = mThread.getId(); 
			if (mThread.getId() != -1L) {
				// Chat thread is already in database, just load it
				mThread = DatabaseHelper.getInstance().loadThreadById(tid);
			}
			
			// Titles and the display name are only filled in when missing, so stored values are
			// kept.
			if (!mThread.hasChatTitle()) {
				mThread.setChatTitle(title);
			}
			
			if (!mThread.hasInboxTitle()) {
				mThread.setInboxTitle(title);
			}
			
			if (mThread.getDisplayName() == null) {
				mThread.setDisplayName(chatBody.displayName);
			}
		}
		
		AppModel.currentChatThread = mThread;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.unknown_view,null);
		initUI(view);
		return view;
	}	
	
	
	public boolean shouldRefreshOnPause = true;
}
