/*
 * Turns the group-creation screen into an editor for an existing group. In this screen the user
 * renames the group, invites or removes members, changes the cover photo, and deletes or leaves
 * the group. newInstance packs the group id, members, title and thread into the arguments, and
 * onCreate reads them back. The first contact load marks the passed members as selected, then
 * clears that list. Member changes go out as signed server requests, and a rename is sent when the
 * fragment pauses. Ownership decides three things: whether existing members can be removed,
 * whether the cover can be changed, and whether the destructive button deletes or leaves the
 * group.
 */
package com.gallerex.android.settings.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.activities.SetGroupCoverPhotoActivity;
import com.gallerex.android.comm.EditGroupRequestTask;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.comm.ServerRequestTask;
import com.gallerex.android.db.DBIntentService;
import com.gallerex.android.friends.contacts.ContactListFragment;
import com.gallerex.android.friends.contacts.ContactsLoader;
import com.gallerex.android.friends.contacts.CreateGroupFragment;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashMap;
import com.gallerex.android.utils.group.DeleteGroupAndChatTask;
import com.gallerex.android.utils.group.LeaveGroupAndChatTask;
import com.gallerex.android.utils.images.PicassoImageLoader;
import com.gallerex.android.utils.images.UriHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import org.apache.commons.lang3.StringUtils;

public class GroupSettingsFragment extends CreateGroupFragment {

    public static final String EXTRA_GROUP_ID = "EXTRA_GROUP_ID";
	public static final String EXTRA_GROUP_MEMBERS = "EXTRA_GROUP_MEMBERS";
	public static final String EXTRA_GROUP_TITLE = "EXTRA_GROUP_TITLE";
	public static final String EXTRA_GROUP_THREAD = "EXTRA_GROUP_THREAD";
	private int groupId;
	private ThreadDescriptor thread;
	private String groupTitle;
	/**
	 * Starting member list from the arguments. onLoadFinished sets it to null once those members
	 * have been marked selected.
	 */
	private ArrayList<UserDescriptor> members;
	private ViewGroup leaveGroupButton;
	private String remoteCoverPhotoUi;
	/**
	 * Usernames invited while this fragment has been alive. A non-owner may remove only members in
	 * this set.
	 */
	private HashSet<String> invitedUIDs;

	public static GroupSettingsFragment newInstance(int coverHeight, int groupId, ArrayList<UserDescriptor> members,
			String groupTitle, ThreadDescriptor thread) {
		// Starts from the superclass's base bundle for the given cover height and adds the
		// group-specific extras on top.
		Bundle args = getBaseBundle(coverHeight);
        args.putInt(EXTRA_GROUP_ID, groupId);
		args.putParcelableArrayList(EXTRA_GROUP_MEMBERS, members);
		args.putString(EXTRA_GROUP_TITLE, groupTitle);
		args.putParcelable(EXTRA_GROUP_THREAD, thread);

		GroupSettingsFragment fragment = new GroupSettingsFragment();
		fragment.setArguments(args);
		return fragment;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		final Bundle args = getArguments();
        // getInt returns 0 when the extra is missing, so the group id defaults to 0.
        groupId = args.getInt(EXTRA_GROUP_ID);
		remoteCoverPhotoUi = UriHelper.getGroupCoverPhotoUri(String.valueOf(groupId));
		members = args.getParcelableArrayList(EXTRA_GROUP_MEMBERS);
		thread = args.getParcelable(EXTRA_GROUP_THREAD);
		invitedUIDs = new HashSet<String>();

		super.onCreate(savedInstanceState);

		// since the friend lacks a proper coverUri we set it here
		if (members != null) {
			for (UserDescriptor user : members) {
				final SharedPreferencesHashMap sharedPrefs = SharedPreferencesHashMap.instance;
				final String key = String.format("U_%s_PHOTO", user.username);
				if (sharedPrefs.contains(key)) {
					user.coverUri = sharedPrefs.get(key);
				}

				if(StringUtils.isBlank(user.coverUri)) {
					final String coverUri = PicassoImageLoader.CoverPhotoHelper.getInstance().getNextCoverPhotoUri();
					user.coverUri = coverUri;
					sharedPrefs.put(key, coverUri);
				}
			}
		}
		
		// After recreation the title comes from the saved-state bundle, which may differ from the
		// original title passed in the arguments.
		if (savedInstanceState == null) {
			groupTitle = args.getString(EXTRA_GROUP_TITLE);
		} else {
			groupTitle = savedInstanceState.getString(EXTRA_GROUP_TITLE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		leaveGroupButton = (ViewGroup)rootView.findViewById(R.id.leave_group_button);
		
		// Asks for confirmation before acting. Confirming deletes the group and its chat when the
		// current user owns the group, and otherwise only leaves it. Both task subclasses return
		// to the contact list on success.
		leaveGroupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
	            builder.setTitle(getString(R.string.delete_group_confirmation_title));
	            builder.setIcon(R.drawable.ic_action_warning);
	            builder.setMessage(getString(R.string.delete_Group_confirmation_body));
	            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	                    dialog.cancel();
	                }
	            });
	            builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
	                @Override
	                public void onClick(DialogInterface dialog, int which) {
	            		if (isGroupOwner()) {
	            			new DeleteGroupAndChatFromGroupSettings(String.valueOf(groupId), thread.getId()).execute();
	            		} else {
	            			new LeaveGroupAndChatFromGroupSettings(String.valueOf(groupId), thread.getId()).execute();
	            		}
	                }
	            });
	            final AlertDialog dialog = builder.create();
	            dialog.show();
			}
		});
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The superclass keeps the button hidden; here it is shown and the title is filled in. The
		// cover loads from the shared-map entry "G_<groupId>_PHOTO", the same key onActivityResult
		// writes after a new photo is picked, and skipMemoryCache stops Picasso from serving it
		// from its memory cache.
		etName.setText(groupTitle);
		leaveGroupButton.setVisibility(View.VISIBLE);
        InviPicasso.load(SharedPreferencesHashMap.instance.get(String
                .format("G_%s_PHOTO", String.valueOf(groupId))))
                .fit().centerCrop().noFade().skipMemoryCache().into(ivCover);
	}

	@Override
	public void onPause() {
		// A rename is sent only for a non-blank trimmed title that differs from the title in the
		// arguments. For example, with an original of "Team", the inputs " Team " and "" send
		// nothing, while "Crew" sends a request. The check is against the arguments, so each later
		// pause after a rename sends it again.
		final String originalGroupTitle = getArguments().getString(EXTRA_GROUP_TITLE);
		final String currTitle = etName.getText().toString().trim();
		
		if(StringUtils.isNotBlank(currTitle)) {
			if(!StringUtils.equals(originalGroupTitle, currTitle)) {
				new EditGroupRequestTask(groupId, currTitle).execute();
			}
		}
		super.onPause();
	}

	@Override
	public Loader<ContactListFragment.InviContactsAndRecentThreads> onCreateLoader(int id, Bundle args) {
		// The loader is built from the current members field, which is null after the first
		// completed load.
		return new ContactsLoader(InviApplication.getInstance(), members, false);
	}

	@Override
	public void onLoadFinished(Loader<ContactListFragment.InviContactsAndRecentThreads> loader,
			ContactListFragment.InviContactsAndRecentThreads data) {
		super.onLoadFinished(loader, data);
		// After the first load, each original member is marked selected and the buttons are
		// refreshed. Clearing members afterwards makes later load results skip this marking.
		if (members != null && members.size() > 0) {
			for(UserDescriptor user : members) {
				adapter.markItem(user, true);
			}

			adapter.notifyDataSetChanged();
			refreshButtons();
			members = null;
		}
	}

	@Override
	protected void onListItemClicked(final View view, final int position) {
		final UserDescriptor item = adapter.getItem(position);
		final String uid = item.getUserName();

		if(adapter.isSelected(position)) {
			if ( !isGroupOwner() && StringUtils.isNotBlank(uid) && !invitedUIDs.contains(uid)) {
				Toast.makeText(getActivity(), R.string.not_group_owner_invite , Toast.LENGTH_SHORT).show();
			} else {
				invitedUIDs.remove(uid);
				removeUser(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The item is fetched again by position when the dialog button is pressed,
						// not captured when the tap happened.
						new ModifyGroupTask(adapter.getItem(position), false).execute();
						GroupSettingsFragment.super.onListItemClicked(view, position);
					}
				});
			}
		} else {
			inviteUser(adapter.getItem(position));
			if(StringUtils.isNotBlank(uid)) {
				invitedUIDs.add(uid);
			}
			super.onListItemClicked(view, position);
		}
	}

	/**
	 * The empty override keeps the superclass from showing its chat button here.
	 */
	@Override
	protected void toggleChatButton(boolean show) {
		// not needed by this class
	}

	/**
	 * The confirmation's positive button runs the caller's listener; cancel only dismisses the
	 * dialog and sends no request.
	 */
	private void removeUser(DialogInterface.OnClickListener listener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        builder.setTitle(getString(R.string.remove_member));
        builder.setIcon(R.drawable.ic_action_warning);
        builder.setMessage(getString(R.string.remove_member_message));
        builder.setPositiveButton(R.string.remove, listener);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.show();
	}

	private void inviteUser(UserDescriptor user) {
        new ModifyGroupTask(user, true).execute();
	}

	@Override
	protected void onCoverPhotoClicked() {
		if (!isGroupOwner()) {
			Toast.makeText(getActivity(), R.string.not_group_owner_photo , Toast.LENGTH_SHORT).show();
		}
		else {
        // The request code is the one matched in onActivityResult.
        startActivityForResult(new Intent(getActivity(), SetGroupCoverPhotoActivity.class).putExtra(
                IntentConsts.EXTRA_GROUP_ID, groupId), RC_GROUP_COVER_PHOTO);
		}
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_GROUP_COVER_PHOTO && resultCode == Activity.RESULT_OK && data != null) {
			final String uri = data.getStringExtra(IntentConsts.EXTRA_URI);

			if (StringUtils.isNotBlank(uri)) {
				localPhotoUri = Uri.parse(uri);
			}

			final ContentValues values = new ContentValues();

			values.put("cover_photo_uri",
                        localPhotoUri.toString().replace("file://", ""));
            getActivity().startService(new Intent(getActivity(), DBIntentService.class)
                    .setAction(IntentConsts.DB.ACTION_UPDATE_GROUP_THREAD)
                    .putExtra(IntentConsts.EXTRA_GROUP_ID, thread.getGroupId())
                    .putExtra(IntentConsts.DB.EXTRA_VALUES, values));

            if (StringUtils.isNotBlank(localPhotoUri.toString())) {
                SharedPreferencesHashMap.instance.put(String.format("G_%s_PHOTO", String.valueOf(groupId)),
                        localPhotoUri.toString());

                // upload to server
                final String photoRemoteUri = String.format("https://groups-api.service.example/v3/groups/%s/coverPhoto", Integer.toString(groupId));
                final File photoLocalFile = new File(localPhotoUri.toString().replace("file://", ""));
				InviService.uploadPhoto(InviApplication.getInstance(), photoRemoteUri, "https://groups-api.service.example", photoLocalFile);
			}

			thread.setCoverPhotoUri(localPhotoUri.toString());

            ((MainNavigationActivity) getActivity()).setPhotoFromThread(thread, null);
		}

		// Every result, this one included, still reaches the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Assumes the fragment is hosted by MainNavigationActivity.
	 */
	private void returnToContactList() {
       ((MainNavigationActivity) getActivity()).returnToContactListAndNotifyAdapter();
	}

	/**
	 * A true invite flag sends a signed POST that creates an invitation for the user's username in
	 * this group. A false flag sends a signed DELETE for that user's membership. Both requests use
	 * the enclosing fragment's groupId.
	 */
	private class ModifyGroupTask extends ServerRequestTask {
		private UserDescriptor user;
		private boolean invite;

		private ModifyGroupTask(UserDescriptor user, boolean invite) {
			this.user = user;
			this.invite = invite;
		}

		@Override
		protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory) throws ServerRequestFactory.NoCredentialsException {
			return invite ? requestFactory.newPostRequest(String.format("https://groups-api.service.example/v3/groups/%s/invitations/%s", String.valueOf(groupId), user.username)).sign() :
							requestFactory.newDeleteRequest(String.format("https://groups-api.service.example/v3/groups/%s/members/%s", String.valueOf(groupId), user.username)).sign();
		}
	}

	/**
	 * Runs the shared leave handling, then sends the user back to the contact list, because the
	 * group screen no longer applies.
	 */
	private class LeaveGroupAndChatFromGroupSettings extends LeaveGroupAndChatTask {

		public LeaveGroupAndChatFromGroupSettings(String groupId, long threadId) {
			super(groupId, threadId);
		}

		@Override
		protected void onSuccess(String response, int responseCode) {
			super.onSuccess(response, responseCode);
			returnToContactList();
		}
	}

	/**
	 * Runs the shared delete handling, then returns to the contact list in the same way as the
	 * leave task.
	 */
	private class DeleteGroupAndChatFromGroupSettings extends DeleteGroupAndChatTask {

		public DeleteGroupAndChatFromGroupSettings(String groupId, long threadId) {
			super(groupId, threadId);
		}

		@Override
		protected void onSuccess(String response, int responseCode) {
			super.onSuccess(response, responseCode);
			returnToContactList();
		}
	}

	@Override
	protected String getScreenForAnalytics() {
		return "screen_group_settings";
	}

	/**
	 * Returns false when the thread or its owner is null. The integer owner is compared as a
	 * string with the current username, so owner 17 matches username "17".
	 */
	private boolean isGroupOwner() {
		boolean isGroupOwner = false;
		if (thread != null) {
			Integer owner = thread.getGroupOwner();
			if (owner != null && Settings.getUserName().equals(owner.toString())) {
				isGroupOwner = true;
			}
		}
		return isGroupOwner;
	}
}
