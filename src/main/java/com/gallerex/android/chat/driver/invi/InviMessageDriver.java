/*
 * Drives the chat message pipeline and a set of stored network jobs. Outgoing and incoming
 * messages, read and delivery acknowledgements, media transfers and final sending each go to their
 * own queue, and the queues call back into this driver's package-private enqueue methods to pass a
 * message to its next stage. Group invitations, member joins and photo uploads are kept as strings
 * in SharedPreferences-backed sets and replayed on a background executor. They run when added and
 * again whenever the network reports CONNECTED, and a job stays stored until its handler returns
 * true. Group leave and remove notices are handled inline, with a broadcast and a background
 * database removal.
 */
package com.gallerex.android.chat.driver.invi;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.chat.driver.BaseMessageDriver;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.control.notifications.NotificationController;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.executables.RemoveMemberFromGroupDBTask;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.storage.RemoteStorage;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashSet;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.group.GroupUtil;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class InviMessageDriver extends BaseMessageDriver {
    private static final String TAG = "InviMessageDriver";
    /**
     * Names of the SharedPreferences files that hold each job set. Renaming one would leave jobs
     * saved under the old name unread.
     */
    private static final String PENDING_GROUP_INVITE = "pendingGroupInvite";
    private static final String PENDING_GROUP_JOIN = "pendingGroupJoin";
    private static final String PENDING_PHOTO_UPLOADS = "pendingPhotoUploads";

    /**
     * Each queue is built with a pool size of 1 and with this driver, so it can hand a message on
     * to the next stage through the enqueue methods below.
     */
    private AcknowledgeMessageQueue mAcknowledgeMessageQueue = new AcknowledgeMessageQueue(1, this);
    private ReadMessageQueue mReadMessageQueue  = new ReadMessageQueue(1, this);
    private OutgoingMessageQueue mOutgoingMessageQueue = new OutgoingMessageQueue(1, this);
    private IncomingMessageQueue mIncomingMessageQueue = new IncomingMessageQueue(1, this);
    private MessageSenderQueue mMessageSenderQueue = new MessageSenderQueue(1, this);
    private MessageMediaDownloadQueue mMessageMediaDownloadQueue = new MessageMediaDownloadQueue(1, this);
    private MessageMediaUploadQueue mMessageMediaUploadQueue = new MessageMediaUploadQueue(1, this);
    private GroupInvitationPendingJob mGroupInvitationPendingJob;
    private GroupMemberJoinPendingJob mGroupMemberJoinPendingJob;
    private UploadPendingPhotosJob mUploadPendingPhotosJob;

    public InviMessageDriver(Context context) {
        super(context);
        mGroupInvitationPendingJob = new GroupInvitationPendingJob(context, InviMessageDriver.PENDING_GROUP_INVITE);
        mGroupMemberJoinPendingJob = new GroupMemberJoinPendingJob(context, InviMessageDriver.PENDING_GROUP_JOIN);
        mUploadPendingPhotosJob = new UploadPendingPhotosJob(context, PENDING_PHOTO_UPLOADS);
        // Jobs left waiting for the network run again once it is back.
        NetworkStateManager.getInstance().addListener(new NetworkStateManager.INetworkStateListener() {
            @Override
            public void onNetworkStateChanged(NetworkStateManager.NetworkState state) {
                // Only the CONNECTED state triggers a replay. Other states leave stored jobs
                // untouched until the next connection or the next added job.
                if (state == NetworkStateManager.NetworkState.CONNECTED) {
                    executeAllPendingjNetworkJobs();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
    }

    public void enqueueAcknowledgeSend(MessageDescriptor message) {
        mAcknowledgeMessageQueue.enqueue(message);
    }

    public void enqueueReadSend(MessageDescriptor message) {
        mReadMessageQueue.enqueue(message);
    }

    /**
     * Each job's executeAll checks on its own for stored jobs, connectivity and an active account,
     * so calling this with nothing pending does nothing.
     */
    private void executeAllPendingjNetworkJobs() {
        mGroupInvitationPendingJob.executeAll();
        mGroupMemberJoinPendingJob.executeAll();
        mUploadPendingPhotosJob.executeAll();
    }

    @Override
    public void sendMessage(MessageDescriptor message) {
        // Outgoing messages start at the outgoing queue, which saves them and routes them on to
        // media upload or to sending.
        mOutgoingMessageQueue.enqueue(message);
    }

    @Override
    public void receiveMessage(MessageDescriptor message) {
        mIncomingMessageQueue.enqueue(message);
    }

    public void groupInvitation(String jsonString) {
        // The string is expected to be Base64 of UTF-8 JSON holding a groupId, as
        // GroupInvitationPendingJob decodes it. It is stored before any attempt, so it survives a
        // restart until the join succeeds.
        mGroupInvitationPendingJob.addJobDescription(jsonString);
    }

    public void groupMemberJoining(String jsonString) {
        mGroupMemberJoinPendingJob.addJobDescription(jsonString);
    }


    public void uploadPhoto(String photoRemoteUri, String photoFilePath, String BaseUri) {
        // Packs the three values into one job string, which UploadPendingPhotosJob splits apart
        // again on '|'. For example "r", "/f.jpg" and "b" give "r|/f.jpg|b". A value that itself
        // contains '|' yields more than three parts, and that job is then dropped without running.
        mUploadPendingPhotosJob.addJobDescription(photoRemoteUri + "|" + photoFilePath + "|" + BaseUri);
    }

    /**
     * Package-private hand-offs that the queues use to move a message to its next stage.
     */
    void enqueueMessageForMediaDownload(MessageDescriptor message) {
        mMessageMediaDownloadQueue.enqueue(message);
    }

    void enqueueMessageForMediaUpload(MessageDescriptor message) {
        mMessageMediaUploadQueue.enqueue(message);
    }

    void enqueueMessageForSend(MessageDescriptor message) {
        mMessageSenderQueue.enqueue(message);
    }

    /**
     * @param contentJson the leave/remove notification content
     * @return false if the message should be skipped because the group's thread was deleted and the leaving
     *         user is the current user, true otherwise
     */
    public boolean groupMemberLeavingOrRemoved(JSONObject contentJson) {
        boolean res = true;
        // When 'member' is present, the notice names the removed user; otherwise the sender in
        // 'by' is the one who left. A missing 'by' or groupId skips all handling and returns true.
        JSONObject by = contentJson.optJSONObject("by");
        JSONObject member = contentJson.optJSONObject("member");
        Integer groupId = contentJson.optInt("groupId", -1);
        if (by != null && groupId != -1) {
            final UserDescriptor user = new UserDescriptor();
            if (member != null) {
                user.username = member.optString("userId");
                user.phone = member.optString("phoneNumber");
            } else {
                user.username = by.optString("userId");
                user.phone = by.optString("phoneNumber");
            }

            // A null or negative thread id means there is no local thread for the group. That
            // makes the result false only when the departing user is the current user.
            Long threadId = DatabaseHelper.getInstance().resolveThreadIdByGroupId(groupId);
            if ((threadId == null || threadId < 0)
                    && user.username.compareTo(Settings.getUserId()) == 0) {
                //@ skip message because thread for this group has been deleted
                res = false;
            }

            // The broadcast and the database removal still run when the result is false.
            mContext.sendBroadcast(new Intent(IntentConsts.Chat.ACTION_MEMBER_LEAVE)
                    .putExtra(IntentConsts.Chat.EXTRA_GROUP_ID, groupId)
                    .putExtra(IntentConsts.Chat.EXTRA_USER, user));
            //@ Remove the member from the group in background
            RemoveMemberFromGroupDBTask task = new RemoveMemberFromGroupDBTask(groupId, user.username);
            task.execute();
        }
        return res;
    }

    public void notifyMessage(final MessageDescriptor message) {
        // Loading the thread reads the database, so this work runs on the executor and the caller
        // returns at once.
        AsyncTaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Logger.d(getClass().getName(), "Going to show notification for message: " + message);
                ThreadDescriptor thread = DatabaseHelper.getInstance().loadThreadById(message.getThreadId());
                // Nothing is shown for an unknown thread or a muted thread, or when no controller
                // instance exists.
                if (thread != null && !thread.getIsMuted() && NotificationController.getInstance() != null) {
                    NotificationController.getInstance().notify(message, thread);
                }
            }
        });
    }

    private boolean joinGroup(String groupId) {
        // Returns the result of a POST signed with the current auth token and username; true means
        // the join went through.
        return getServerRequestFactory()
                .newPostRequest(String.format("https://groups-api.chatservice.example/v3/groups/%s/members/me", groupId))
                .signWith(AppModel.authToken, AppModel.username)
                .execute();
    }

    /**
     * Joins a group the user was invited to and creates its local thread. It returns true only
     * when every step succeeds.
     */
    private class GroupInvitationPendingJob extends PendingNetworkJob {
        public GroupInvitationPendingJob(Context context, String sharedPreferencesName) {
            super(context, sharedPreferencesName);
        }

        @Override
        protected boolean executeSingleJob(String jobDescription) {
            Logger.i(InviMessageDriver.TAG, "Attempting to join group, " + jobDescription);
            boolean success = false;
            try {
                // Any failure from here on is caught below and makes the method return false, so
                // the job stays stored and is retried. This covers bad Base64 or JSON, a missing
                // key, or a non-numeric id passed to Integer.valueOf.
                JSONObject data = new JSONObject(new String(Base64.decode(
                        jobDescription.getBytes("UTF-8"),
                        Base64.DEFAULT), "UTF-8"));
                String groupId = data.getString("groupId");
                JSONObject member = data.optJSONObject("member");
                // The join is tried only when the notice carries no member object or an empty one.
                // With a non-empty member the method returns false.
                if (member == null || member.length() == 0) {
                    JSONObject groupInfo = GroupUtil.fetchGroupInfo(groupId, InviApplication.getInstance().getServerRequestFactory());
                    if (groupInfo != null) {
                        // We need to join the group.
                        if (joinGroup(groupId)) {
                            String groupOwner = groupInfo.getString("ownerId");
                            String groupName = groupInfo.getString("name");
                            JSONObject groupMembers = groupInfo.optJSONObject("invited");
                            // A null list means the members were not saved, so no thread is
                            // created and the job stays for a retry.
                            ArrayList<UserDescriptor> userList = GroupUtil.addGroupMembers(groupId, groupMembers);

                            if (userList != null) {
                                // We only create a group thread after all related users have been saved to DB.
                                ThreadDescriptor thread = new ThreadDescriptor(MessageChannel.create("group_" + groupId));
                                thread.setGroupId(Integer.valueOf(groupId));
                                thread.setGroupOwner(Integer.valueOf(groupOwner));
                                thread.setChatTitle(groupName);
                                thread.setGroupMembers(userList);
                                DatabaseHelper.getInstance().saveOrUpdateThread(thread);
                                success = true;
                                Logger.e(InviMessageDriver.TAG, "Successfully joined group id " + groupId);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.e(InviMessageDriver.TAG, e);
            }

            return success;
        }
    }

    /**
     * Records locally that another user joined a group, then tells the UI.
     */
    private class GroupMemberJoinPendingJob extends PendingNetworkJob {
        private GroupMemberJoinPendingJob(Context context, String sharedPreferencesName) {
            super(context, sharedPreferencesName);
        }

        @Override
        protected boolean executeSingleJob(String jobDescription) {
            boolean success = false;
            try {
                JSONObject data = new JSONObject(new String(Base64.decode(
                        jobDescription.getBytes("UTF-8"),
                        Base64.DEFAULT), "UTF-8"));
                String groupId = data.getString("groupId");
                JSONObject by = data.getJSONObject("by");
                String phoneNumber = by.optString("phoneNumber");
                String uid = by.optString("userId");

                // A join by the current user needs no local change and counts as done.
                if (Settings.getUserId().equals(uid)) {
                    success = true;
                } else {
                    ContentValues values = new ContentValues();
                    values.put("group_id", groupId);
                    values.put("phone_number", phoneNumber);
                    values.put("invi_uid", uid);

                    SQLiteDatabase db = DatabaseHelper.getInstance().getWritableDatabase();
                    // If no writable database is available, success stays false and the job is
                    // retried.
                    if (db != null) {
                        // CONFLICT_IGNORE turns a repeated join notice into a no-op on the row.
                        // The broadcast and the refresh still go out.
                        db.insertWithOnConflict("group_members", null, values, SQLiteDatabase.CONFLICT_IGNORE);
                        UserDescriptor member = new UserDescriptor();
                        member.username = uid;
                        member.phone = phoneNumber;
                        Context context = InviApplication.getInstance();
                        context.sendBroadcast(new Intent(IntentConsts.Chat.ACTION_MEMBER_JOIN)
                                .putExtra(IntentConsts.Chat.EXTRA_GROUP_ID, Integer.valueOf(groupId))
                                .putExtra(IntentConsts.Chat.EXTRA_USER, member));
                        UIEvents.dispatchRefresh();
                        success = true;
                    }
                }
            } catch (Exception e) {
                Logger.e(InviMessageDriver.TAG, e);
            }

            return success;
        }
    }

    /**
     * Uploads a photo whose job string has the form 'remoteUri|filePath|baseUri'.
     */
    private class UploadPendingPhotosJob extends PendingNetworkJob {
        public UploadPendingPhotosJob(Context context, String sharedPreferencesName) {
            super(context, sharedPreferencesName);
        }

        @Override
        protected boolean executeSingleJob(String photoRemoteUriPlusFilePath) {
            boolean succeeded = true;

            RemoteStorage remoteStorage = RemoteStorage.getInstance();
            String[] uris = photoRemoteUriPlusFilePath.split("\\|");
            // A malformed job leaves succeeded true, so it is removed rather than retried on every
            // run.
            if (uris.length != 3) {
                Logger.w(TAG, "Dismissing illegally formatted job: " + photoRemoteUriPlusFilePath);
            } else {
                String photoRemoteUri = uris[0];
                String photoFilePath = uris[1];
                String baseUri = uris[2];

                // If an upload for this URI is already running, the job stays stored for the next
                // run.
                if (remoteStorage.isUploading(photoRemoteUri)) {
                    // Retry later, if this was queued before completing
                    succeeded = false;
                } else {
                    RemoteStorage.StoreObjectResult result = remoteStorage.putPhoto(photoRemoteUri, new File(photoFilePath), baseUri, null);
                    succeeded = result.successful();
                }
            }

            return succeeded;
        }
    }

    /**
     * A set of job strings stored in SharedPreferences and replayed by run on the executor.
     * Subclasses decide for each job whether it is finished.
     */
    private abstract class PendingNetworkJob implements Runnable {
        private SharedPreferencesHashSet mJobDescriptionSet;

        public PendingNetworkJob(Context context, String sharedPreferencesName) {
            mJobDescriptionSet = new SharedPreferencesHashSet(context, sharedPreferencesName, true);
        }

        public void addJobDescription(String jobDescription) {
            Logger.i(getClass().getName(), "addJobDescription: " + jobDescription);

            // Writes take the set's lock because run may be reading from the set or removing from
            // it on another thread.
            synchronized (mJobDescriptionSet) {
                mJobDescriptionSet.addAndSave(jobDescription);
            }
            executeAll();
        }

        public void executeAll() {
            // Nothing runs while the set is empty, the device is offline or the account is
            // inactive. The jobs then wait for the next connection event or the next added job.
            if (mJobDescriptionSet.size() > 0
                    && NetworkStateManager.getInstance().isConnected()
                    && InviAccountManager.getInstance().isAccountActive()) {
                Logger.i(getClass().getName(), "executeAll numJobs=" + mJobDescriptionSet.size());

                AsyncTaskExecutor.getInstance().execute(this);
            }
        }

        @Override
        public void run() {
            String[] jobDescriptions;
            // The snapshot is taken under the lock so that jobs can run without holding it. Jobs
            // added meanwhile are not part of this pass; the run scheduled by their own add picks
            // them up.
            synchronized (mJobDescriptionSet) {
                jobDescriptions = new String[mJobDescriptionSet.size()];
                jobDescriptions = mJobDescriptionSet.toArray(jobDescriptions);
            }

            for (String jobDescription : jobDescriptions) {
                boolean success = executeSingleJob(jobDescription);
                // Failed jobs stay in the set for a later run.
                if (success) {
                    synchronized (mJobDescriptionSet) {
                        mJobDescriptionSet.remove(jobDescription);
                    }
                }
            }
            synchronized (mJobDescriptionSet) {
                // Removals are persisted with a single save after the whole pass.
                mJobDescriptionSet.save();
            }
        }

        /**
         * This method should return false to prevent the job from being removed (e.g., in case of network errors)
         * and true to mark the job as 'done'. If this method returns false, it will be called again the next time this queue
         * gets activated.
         * @param jobDescription Job Description
         * @return true if job was successfully executed.
         */
        protected abstract boolean executeSingleJob(String jobDescription);
    }
}
