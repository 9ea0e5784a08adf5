/*
 * Runs a group conversation on top of ChatFragment. The factory methods pack the group id,
 * members, title, owner and an optional ready-made thread into arguments, and initChatThread
 * either takes that thread or builds a new group thread from the rest. onCreate reads the
 * arguments and registers two activity-level receivers that keep the thread's member list and the
 * group status bar in step with join and leave broadcasts; onDestroy unregisters them. Presence
 * messages drive per-user typing and activity marks in the status bar. A one-time prompt lets the
 * user text or email members who have a phone but no username.
 */
package com.gallerex.android.chat;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.TextView;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.chat.views.status.GroupStatusBar;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.model.descriptors.wrappers.PresenceMessageWrapper;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.utils.JSON.messages.PresenceMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Status;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.lang3.StringUtils;

public class GroupChatFragment extends ChatFragment {

    private static final String TAG = GroupChatFragment.class.getName();

    /**
     * Argument keys written by both factory methods and read back in onCreate and initChatThread;
     * the thread and the shared message use the literal keys "thread" and "message" instead.
     */
    private static final String EXTRA_GROUP_ID         = "group_id";
    private static final String EXTRA_USER_LIST        = "userList";
    private static final String EXTRA_CHAT_TITLE       = "extra_chat_title";
    private static final String EXTRA_FROM_CREATE      = "extra_from_create";
    private static final String EXTRA_GROUP_OWNER      = "extra_group_owner";
    private static final String EXTRA_LOCAL_PHOTO_PATH = "extra_local_photo_path";

    /**
     * Created and registered in onCreate and unregistered in onDestroy, so the two calls must stay
     * paired.
     */
    private BroadcastReceiver memberLeaveReceiver;
    private BroadcastReceiver memberJoinReceiver;

    /**
     * Copied from the arguments in onCreate; groupId is what incoming join and leave broadcasts
     * are matched against, and a missing key reads as 0 or false.
     */
    private boolean isFromCreate;
    private Integer groupId;
    private Integer groupOwner;


    
    /**
     * The thread itself is stored under "thread" only when isFromCreate is false, so
     * initChatThread reuses it for an opened chat but builds a fresh group thread for a newly
     * created one. The shared message goes under "message".
     */
    public static GroupChatFragment newInstance(ThreadDescriptor innerThreadDescriptor, MessageDescriptor messageToShare, boolean isFromCreate) {
        GroupChatFragment chatFragment = new GroupChatFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_GROUP_ID, innerThreadDescriptor.getGroupId());
        args.putParcelableArrayList(EXTRA_USER_LIST, innerThreadDescriptor.getGroupMembers());
        args.putString(EXTRA_CHAT_TITLE, innerThreadDescriptor.getChatTitle());
        args.putInt(EXTRA_GROUP_OWNER, innerThreadDescriptor.getGroupOwner());
        args.putBoolean(EXTRA_FROM_CREATE, isFromCreate);
        args.putParcelable("message", messageToShare);
        if (!isFromCreate && innerThreadDescriptor != null) {
            args.putParcelable("thread", innerThreadDescriptor);
        }
        chatFragment.setArguments(args);
        return chatFragment;
    }

    /**
     * No "thread" entry is written, so initChatThread always constructs a new thread from these
     * values; a non-blank localPhotoPath is applied as the cover photo in onCreate.
     */
    public static GroupChatFragment newInstance(int groupId, ArrayList<UserDescriptor> userList, String chatTitle,
                                                Integer groupOwner, String coverPhotoUri, String localPhotoPath, boolean isFromCreate) {
        GroupChatFragment chatFragment = new GroupChatFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_GROUP_ID, groupId);
        args.putParcelableArrayList(EXTRA_USER_LIST, userList);
        args.putString(EXTRA_CHAT_TITLE, chatTitle);
        args.putInt(EXTRA_GROUP_OWNER, groupOwner);
        args.putBoolean(EXTRA_FROM_CREATE, isFromCreate);
        args.putString(EXTRA_LOCAL_PHOTO_PATH, localPhotoPath);
        chatFragment.setArguments(args);
        return chatFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        groupOwner = args.getInt(EXTRA_GROUP_OWNER);
        groupId = args.getInt(EXTRA_GROUP_ID);
        isFromCreate = args.getBoolean(EXTRA_FROM_CREATE);

        final String pathToGroupPhoto = getArguments().getString(EXTRA_LOCAL_PHOTO_PATH);
        if (StringUtils.isNotBlank(pathToGroupPhoto)) {
            mThread.setCoverPhotoUri("file://" + pathToGroupPhoto);
            MainNavigationActivity mainActivity = (MainNavigationActivity) getActivity();
            mainActivity.setPhotoFromThread(mThread, null);
        }

        getChatAdapter().setIsGroup(true);


        // Acts only on broadcasts for this group; a missing group extra reads as -1 and so matches
        // only a group whose id is -1. The current user is never added to the member list, and the
        // status bar gets the member only when insertGroupMember returns true, so the bar changes
        // only when the thread did. Chat details are refreshed for every matching broadcast,
        // including ones about the current user.
        memberJoinReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final Integer grpId = intent.getIntExtra(IntentConsts.Chat.EXTRA_GROUP_ID, -1);
                if (groupId.equals(grpId)) {
                    UserDescriptor newUser = intent.getParcelableExtra(IntentConsts.Chat.EXTRA_USER);
                    if (!Settings.getUserId().equals(newUser.username)) {
                        boolean isNewUser = mThread.insertGroupMember(newUser);
                        if (isNewUser) {
                            mGroupStatusBar.addMemberToGroup(newUser.username);
                        }
                    }

                    updateChatDetails();
                }
            }
        };

        // Registered on the activity, so it keeps receiving until onDestroy unregisters it, not
        // just while the chat is visible.
        getActivity().registerReceiver(memberJoinReceiver, new IntentFilter(IntentConsts.Chat.ACTION_MEMBER_JOIN));

        // Mirror of the join receiver: the status bar loses the member only when removeGroupMember
        // returns true, and broadcasts about the current user skip removal but still refresh chat
        // details.
        memberLeaveReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(final Context context, final Intent intent) {
                final Integer grpId = intent.getIntExtra(IntentConsts.Chat.EXTRA_GROUP_ID, -1);
                if (groupId.equals(grpId)) {
                    UserDescriptor removedUser = intent.getParcelableExtra(IntentConsts.Chat.EXTRA_USER);
                    if (!Settings.getUserId().equals(removedUser.username)) {
                        boolean isValidRemove = mThread.removeGroupMember(removedUser);
                        if (isValidRemove) {
                            mGroupStatusBar.removeMemberFromGroup(removedUser.username);
                        }
                    }

                    updateChatDetails();
                }
            }
        };

        getActivity().registerReceiver(memberLeaveReceiver, new IntentFilter(IntentConsts.Chat.ACTION_MEMBER_LEAVE));
    }

    @Override
    public void notifyOpened() {
        super.notifyOpened();

        // Rebuilds the bar from the thread's member list on every open, so it reflects the list as
        // it stands at that moment.
        mGroupStatusBar.setVisibility(View.VISIBLE);
        mGroupStatusBar.rebuildGroupMembersList(getThread().getGroupMembers());
    }


    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Built only when there is no saved state, so a recreated fragment never shows the prompt
        // again, whether or not it was dismissed.
        if (savedInstanceState == null) {

            final ArrayList<UserDescriptor> nonInviUsers = getNonInviUsers(mThread.getGroupMembers());

            // setup the non-inviUsers prompt - This dialog allows the user to invite them via sms / Email
            if(nonInviUsers.size() > 0) {
                // There are non-inviUsers in the conversation- generate the sms/email prompt view.
                // This view will be used to notify the user about this via SMS / Email

                ViewStub stub = (ViewStub) view.findViewById(R.id.invite_stub);
                // A ViewStub can be inflated only once; the inflated view takes the stub's place
                // in the layout.
                final View inviteWrapper = stub.inflate();

                //Click on the invite prompt wrapper should not open up the keyboard, prevent this by processing the click here.
                inviteWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Do nothing
                    }
                });

                String promptTitle;
                // With more than one user the text names the first one (display name, or phone if
                // that is blank), the count of the others and a plural suffix: 2 users give a
                // count of 1 and an empty suffix, 4 users give 3 and "s".
                if (nonInviUsers.size() == 1) {
                    promptTitle = getString(R.string.group_invite_single_user);
                } else {
                    UserDescriptor descriptor = nonInviUsers.get(0);
                    String text = StringUtils.isBlank(descriptor.displayName) ? descriptor.phone : descriptor.displayName;
                    promptTitle = getString(R.string.group_invite_multiple_users, text, nonInviUsers.size() - 1, (nonInviUsers.size() == 2 ? "" : "s"));
                }

                TextView tv_closebtn = (TextView) inviteWrapper.findViewById(R.id.tv_invite_title);
                tv_closebtn.setText(promptTitle);

                //Set the invite button listeners
                {
                    View btn = inviteWrapper.findViewById(R.id.btn_invite_sms);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (nonInviUsers != null && nonInviUsers.size() > 0) {
                                // Joins every phone with semicolons, e.g. phones P1 and P2 give
                                // smsto:P1;P2. A missing SMS handler is only logged, and the
                                // prompt is removed in every case.
                                String uri = "smsto:";
                                for (int i = 0; i < nonInviUsers.size(); i++) {
                                    if (i > 0) {
                                        uri += ";";
                                    }
                                    uri += nonInviUsers.get(i).phone;
                                }
                                Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse(uri))
                                        .putExtra("sms_body", getString(R.string.invite_text));
                                try {
                                    startActivity(it);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }
                            }

                            removeInviteWrapper(inviteWrapper);
                        }
                    });
                }
                {
                    View btn = inviteWrapper.findViewById(R.id.btn_invite_email);
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (nonInviUsers != null && nonInviUsers.size() > 0) {

                                try {
                                    // Counting added entries rather than using the loop index
                                    // keeps a comma from appearing before the first address when
                                    // earlier users have no email; if nobody has one the URI is
                                    // just mailto: plus the query.
                                    String uri = "mailto:";
                                    int added = 0;

                                    for (int i = 0; i < nonInviUsers.size(); i++) {

                                        String email = nonInviUsers.get(i).email;
                                        if (StringUtils.isNotBlank(email)) {
                                            if (added > 0) {
                                                uri += ",";
                                            }
                                            uri += email;
                                            added++;
                                        }
                                    }

                                    // Uri.encode percent-encodes the strings so spaces and
                                    // reserved characters do not break the query.
                                    uri += "?subject=" + Uri.encode(getString(R.string.group_invite_email_subject));
                                    uri += "&body=" + Uri.encode(getString(R.string.group_invite_email_body));

                                    Intent it = new Intent(Intent.ACTION_SENDTO).setData(Uri.parse(uri));
                                    startActivity(it);
                                } catch (ActivityNotFoundException e) {
                                    e.printStackTrace();
                                }

                            }

                            removeInviteWrapper(inviteWrapper);
                        }
                    });
                }

                final View closeButton = inviteWrapper.findViewById(R.id.btn_close_invite);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        removeInviteWrapper(inviteWrapper);
                    }
                });
            }
        }
    }

    @Override
    public void onDestroy() {
        getActivity().unregisterReceiver(memberJoinReceiver);
        getActivity().unregisterReceiver(memberLeaveReceiver);

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mThread != null) {
            // Uses the same "thread" key as the arguments and stores the current mThread.
            outState.putParcelable("thread", mThread);
        }
    }


    @Override
    public void initChatThread() {
        Bundle args = getArguments();

        // A thread in the arguments always wins, even over an existing mThread; otherwise a new
        // thread is built only when none exists yet.
        if (args != null && args.containsKey("thread")) {
            mThread = args.getParcelable("thread");

        } else if (null == mThread) {  // in case where there is no initialized thread
            Integer grpId = args.getInt(EXTRA_GROUP_ID);
            String chatTitle = args.getString(EXTRA_CHAT_TITLE);
            ArrayList<UserDescriptor> userList = args.getParcelableArrayList(EXTRA_USER_LIST);

            // The channel name is "group_" plus the id, e.g. group 42 gives group_42. The owner is
            // parsed from the current user's id with Integer.valueOf, so that id must be numeric.
            mThread = new ThreadDescriptor(MessageChannel.create("group_" + grpId));
            mThread.setGroupId(grpId);
            mThread.setGroupMembers(userList);
            mThread.setChatTitle(chatTitle);
            mThread.setInboxTitle(chatTitle);
            mThread.setCurrentMessageChannel(mThread.getDefaultMessageChannel());
            mThread.setGroupOwner(Integer.valueOf(Settings.getUserId()));
        }

        AppModel.currentChatThread = mThread;
    }

    @Override
    protected void onPresenceMessageReceived(final PresenceMessageWrapper presMessageWrapper) {
        PresenceMessage presMessage = presMessageWrapper.getWrappedMessage();
        String username = presMessage.getUserId();
        Status status = presMessage.getStatus();
        Log.d(TAG, "Group Presence Message Received with status " + status.toString());

        // NOT_TYPING and IN_CHAT both mark the user active but not typing, NOT_IN_CHAT marks them
        // inactive, and TYPING marks them active and typing; any other status changes nothing.
        if (status.compareTo(Status.NOT_TYPING) == 0 || status.compareTo(Status.IN_CHAT) == 0) {
            mGroupStatusBar.setUserActive(username, false);
        } else if (status.compareTo(Status.NOT_IN_CHAT) == 0) {
            mGroupStatusBar.setUserNotActive(username);
        } else if (status.compareTo(Status.TYPING) == 0) {
            mGroupStatusBar.setUserActive(username, true);
        }
    }

    /**
     * Returns a new list of members with a blank username but a non-blank phone, the ones the SMS
     * prompt can reach; members with neither are dropped, and an empty input gives an empty list.
     */
    private ArrayList<UserDescriptor> getNonInviUsers(final Collection<? extends UserDescriptor> list) {
        final ArrayList<UserDescriptor> filtered = new ArrayList<UserDescriptor>();

        //Keep only users that doesn't posses a username (non inviUsers)
        for (UserDescriptor usr : list) {
            if (StringUtils.isBlank(usr.username) && StringUtils.isNotBlank(usr.phone)) {
                filtered.add(usr);
            }
        }

        return filtered;
    }

    private void removeInviteWrapper(final View inviteWrapper) {
        inviteWrapper.setVisibility(View.GONE);
        ViewGroup parent = (ViewGroup) inviteWrapper.getParent();
        parent.removeView(inviteWrapper);
    }

    /**
     * Sends one PhotoSyncService request per member through the application context, so the
     * requests do not depend on this fragment's activity.
     */
    @Override
    protected void refreshPhotos() {
        final Context context = InviApplication.getInstance();
        final ThreadDescriptor thread = mThread;
        for (UserDescriptor member : thread.getGroupMembers()) {
            context.startService(new Intent(context, PhotoSyncService.class)
                    .setAction(IntentConsts.ACTION_SYNC_USER)
                    .putExtra(IntentConsts.EXTRA_USER, member));
        }
    }

    /**
     * Stops at the first member whose username matches the changed id ignoring case, then updates
     * the image mapped under the id exactly as received, if there is one.
     */
    @Override
    protected void onPhotoChanged(final Intent intent) {
        if (mThread != null) {
            final String uid = intent.getStringExtra(IntentConsts.EXTRA_USER_ID);

            for (final UserDescriptor user : mThread.getGroupMembers()) {
                if (StringUtils.equalsIgnoreCase(user.username, uid)) {

                    GroupStatusBar.GroupStatusBarImageView iv = (GroupStatusBar.GroupStatusBarImageView) mGroupStatusBar.getUserIdToImageViewMap().get(uid);
                    if (iv != null) {
                        mGroupStatusBar.setChatPhoto(uid, iv, false);
                    }

                    break;
                }
            }
        }
    }
}
