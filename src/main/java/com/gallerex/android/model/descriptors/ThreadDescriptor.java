/*
 * Holds the inbox state of one chat thread: titles, snippet, draft, unread count, cover photo,
 * group membership and the current message channel. The channel supplies the thread uuid, address
 * and hidden flag, and so also drives equals and hashCode. Messages flow through
 * update(MessageDescriptor), which builds the display snippet and moves the channel and
 * last-modified time forward. updateSnippet later rewrites the snippet of the last sent message.
 * getLastMessageSnippetSpanable turns the draft or snippet into a cached SpannableString, and
 * setDraft and setLastMessageSnippet invalidate that cache. Instances move between components as
 * Parcelables whose field order is fixed by writeToParcel and the Parcel constructor.
 */
package com.gallerex.android.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.SpannableString;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.comm.IServerParcelable;
import com.gallerex.android.utils.EmojiParser;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.view.widgets.catalog.ICatalogAdapterItemModel;
import com.gallerex.textstyle.SmileyParser;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

/**
 * Thread descriptor representing a single thread in the inbox
 */
public class ThreadDescriptor implements ICatalogAdapterItemModel, IServerParcelable {

    private static final String TAG = "ThreadDescriptor";
    /**
     * Put in front of a non-empty draft when the spannable snippet is built.
     */
    private static final String DRAFT_PREFIX = new String(new char[]{(char) 0xe301, (char)0x20});
    /**
     * Starts the snippet shown for a message whose delivery failed.
     */
    private static final String ERROR_PREFIX = new String(new char[]{(char) 0x2757, (char)0x20});

    public static final Parcelable.Creator<ThreadDescriptor> CREATOR = new Parcelable.Creator<ThreadDescriptor>() {
        @Override
        public ThreadDescriptor createFromParcel(Parcel in) {
            return new ThreadDescriptor(in);
        }

        @Override
        public ThreadDescriptor[] newArray(int size) {
            return new ThreadDescriptor[size];
        }
    };

    /**
     * Stays -1 until setId is called; getId and compareTo read it.
     */
    private long mId = -1;

    private String mLastMessageSnippet = null;
    private String mInboxTitle = null;
    private String mChatTitle = null;
    private String mDisplayName = null;

    /**
     * Cache for getLastMessageSnippetSpanable; null means it is rebuilt on the next call.
     */
    private SpannableString mLastMessageSnippetSpannable = null;

    private int mUnreadMessageCount = 0;
    private boolean isMuted = false;

    /**
     * Raw last-seen value kept as text; getLastSeenTime parses it into mLastSeenTime on first
     * read.
     */
    private String mLastSeenString = null;
    private long mLastSeenTime = -1;

    private String mLastSentMessageUuid = null;
    private String mLastAcknowledgedMessageUuid = null;

    private long mLastAcknowledgedMessageTime = 0;
    /**
     * Parsed lazily into mLastAcknowledgedMessageTime by getLastAcknowledgedMessageTime.
     */
    private String mLastAcknowledgedMessageTimeString = null;

    private String mDraft = null;

    private boolean mArchived = false;
    private String mDefaultCoverPhotoUri = null;

    private MessageChannel mCurrentChannel = null;

    private String mCoverPhotoUri = null;

    /**
     * A non-null value marks the thread as a group; isGroup checks only this field.
     */
    private Integer mGroupId;

    private long mLastModifiedDate;

    private Integer groupOwner;
    private ArrayList<UserDescriptor> mGroupMembers;

    /**
     * Sets only the group id and leaves mCurrentChannel null, while getUuid, isHidden, equals and
     * hashCode all dereference it.
     */
    public ThreadDescriptor(int groupId) {
        mGroupId = groupId;

    }

    public ArrayList<UserDescriptor> getGroupMembers() {
        // Returns the live list when there is one, otherwise a new empty list whose additions are
        // not kept; insertGroupMember is the way to add.
        return mGroupMembers == null ? new ArrayList<UserDescriptor>() : mGroupMembers;
    }

    public int getGroupSize() {
        if (mGroupMembers == null) {
            return 0;
        }

        // Gives the member count plus one, so two stored members give 3; a null list gives 0, not
        // 1.
        return mGroupMembers.size() + 1;
    }

    /**
     * Joins each member's display name, or the phone when the name is blank, with bare commas,
     * skipping members that have neither. It then appends ", " and the R.string.me text, but only
     * if at least one name was added. For example, "Ann" and "Bob" give "Ann,Bob, " plus that
     * text. An empty list gives "" and a null list gives null.
     */
    public String getGroupMembersAsString() {
        if (mGroupMembers == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (UserDescriptor user : mGroupMembers) {
            String displayName = user.getDisplayName();
            if (StringUtils.isBlank(displayName)) {
                displayName = user.phone;
            }
            if (StringUtils.isNotBlank(displayName)) {
                if (sb.length() > 0) {
                    sb.append(",");
                }
                sb.append(displayName);
            }
        }
        if (sb.length() > 0) {
            sb.append(", ");
            sb.append(InviApplication.getInstance().getString(R.string.me));
        }
        return sb.toString();
    }

    public void setGroupMembers(ArrayList<UserDescriptor> groupMembers) {
        mGroupMembers = groupMembers;
    }

    /**
     * Delegates to MessageChannel.create; if that returns null, the channel constructor throws
     * IllegalArgumentException.
     */
    public ThreadDescriptor(String defaultMessageAddress) {
        this(MessageChannel.create(defaultMessageAddress));
    }

    public ThreadDescriptor(MessageChannel defaultMessageChannel) {
        if (defaultMessageChannel == null) {
            throw new IllegalArgumentException("null channel");
        }
        mCurrentChannel = defaultMessageChannel;
    }

    public boolean isHidden() {
        return mCurrentChannel.isThreadHidden();
    }

    public String getUuid() {
        return mCurrentChannel.getThreadUuid();
    }

    public String getUniqueAddressId() {
        return mCurrentChannel.getAddress();
    }

    /**
     * Applies one message to the thread. The snippet is rebuilt only when the message text is
     * non-empty and the message is not older than the last-modified time. After that, the outgoing
     * uuid, channel, un-archived state and modification time are always recorded. The time is
     * taken from this message even when it is older, so a later message with an in-between time
     * can again replace the snippet.
     */
    public void update(MessageDescriptor message) {
        String messageText = message.getSnippet();
        if (messageText != null && messageText.length() > 0) {
            // Equal times pass, so of two messages with the same creation time the later call
            // wins.
            if (message.getCreationTime() >= getLastModifiedDate()) {
                // Keeps at most the first 100 characters: a 250-character text is cut to 100,
                // while a 40-character one is kept whole.
                int ind = Math.min(messageText.length(), 100);

                MessageDescriptor.MessageType type = message.getType();

                if (type.compareTo(MessageDescriptor.MessageType.GroupInvitation) == 0 ||
                        type.compareTo(MessageDescriptor.MessageType.GroupMemberJoining) == 0 ||
                        type.compareTo(MessageDescriptor.MessageType.GroupMemberLeaving) == 0 ||
                        type.compareTo(MessageDescriptor.MessageType.GroupMemberRemoval) == 0) {

                    // group events are shown as they are
                    setLastMessageSnippet(messageText.substring(0, ind));
                } else {
                    String lastMessageSnippet;

                    // Covers messages from someone else with a known sender name. Pictures and web
                    // page or YouTube previews use the R.string.sent_you format. Other messages
                    // are shown as plain text, prefixed by the sender name in groups.
                    if (message.getSenderDisplayName() != null && !message.isMe()) {
                        if (message.getType() == MessageDescriptor.MessageType.PICTURE) {
                            lastMessageSnippet = String.format(InviApplication.getInstance().getResources().getString(R.string.sent_you),
                                    message.getSenderDisplayName(), messageText.substring(0, ind) + ".");
                        } else if (message.getPreviews() != null &&
                                message.getPreviews().length > 0 &&
                                message.getPreviews()[0].getType() == PreviewDescriptor.PreviewType.WEB_PAGE) {
                            lastMessageSnippet = String.format(InviApplication.getInstance().getResources().getString(R.string.sent_you),
                                    message.getSenderDisplayName(), messageText.substring(0, ind) + ".");
                        } else if (message.getPreviews() != null &&
                                message.getPreviews().length > 0 &&
                                message.getPreviews()[0].getType() == PreviewDescriptor.PreviewType.YOUTUBE_VIDEO) {
                            // Here the period is appended after formatting, while the picture and
                            // web page branches put it inside the formatted argument.
                            lastMessageSnippet = String.format(InviApplication.getInstance().getResources().getString(R.string.sent_you),
                                    message.getSenderDisplayName(), messageText.substring(0, ind)) + ".";

                        } else if (isGroup()) {
                            lastMessageSnippet = message.getSenderDisplayName() + ": " + messageText.substring(0, ind);
                        } else {
                            lastMessageSnippet = messageText.substring(0, ind);
                        }

                    } else if (message.getDeliveryStatus() != MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) {
                        // Covers own messages, or ones without a sender name, that did not fail.
                        // Media and previews use R.string.you_sent; anything else is prefixed with
                        // the R.string.me_text text and ": ".
                        if (message.getType() == MessageDescriptor.MessageType.PICTURE) {
                            lastMessageSnippet = String.format(InviApplication.getInstance().getResources().getString(R.string.you_sent), messageText.substring(0, ind) + ".");
                        } else if (message.getPreviews() != null &&
                                message.getPreviews().length > 0 &&
                                message.getPreviews()[0].getType() == PreviewDescriptor.PreviewType.WEB_PAGE) {
                            lastMessageSnippet = String.format(InviApplication.getInstance().getResources().getString(R.string.you_sent), messageText.substring(0, ind) + ".");
                        } else if (message.getPreviews() != null &&
                                message.getPreviews().length > 0 &&
                                message.getPreviews()[0].getType() == PreviewDescriptor.PreviewType.YOUTUBE_VIDEO) {
                            lastMessageSnippet = String.format(InviApplication.getInstance().getResources().getString(R.string.you_sent), messageText.substring(0, ind)) + ".";

                        } else {
                            lastMessageSnippet = InviApplication.getInstance().getResources().getString(R.string.me_text) + ": " + messageText.substring(0, ind);
                        }
                    } else {
                        // A failed send drops its text; the snippet becomes the error prefix, a
                        // space and the R.string.sending_failure_snippet text.
                        lastMessageSnippet = ERROR_PREFIX + " " + InviApplication.getInstance().getResources().getString(R.string.sending_failure_snippet);
                    }
                    setLastMessageSnippet(lastMessageSnippet);
                }
            }
        }

        // Recorded so that updateSnippet can later match this message and refresh its snippet.
        if (message.isOutgoing()) {
            setLastSentMessageUuid(message.getMessageUuid());
        }


        MessageChannel msgChan = message.getMessageChannel();
        // This check runs after the snippet is already set, so a null channel leaves the snippet
        // changed but the channel, archive flag and time untouched.
        if (msgChan == null) {
            throw new IllegalStateException("null messageChannel");
        }

        // Any applied message takes the thread out of the archive.
        setArchived(false);
        setCurrentMessageChannel(msgChan);
        setLastModifiedDate(message.getCreationTime());
        // Only one-to-one threads take their titles from the sender name. A null name makes
        // hasInboxTitle false; group titles are kept as they are.
        if (!isGroup()) {
            setInboxTitle(message.getSenderDisplayName());
            setChatTitle(message.getSenderDisplayName());
        }
    }

    /**
     * Rewrites the snippet only when the message is the one update last recorded as sent, and only
     * then un-archives the thread. It uses the same 100-character cut but none of the picture or
     * preview wording, and leaves the channel and time alone. mLastSentMessageUuid must be
     * non-null here, because String.compareTo throws on a null argument.
     */
    public void updateSnippet(MessageDescriptor message) {
        String messageText = message.getSnippet();
        if (messageText != null && messageText.length() > 0) {
            if (message.getMessageUuid().compareTo(mLastSentMessageUuid) == 0) {
                int ind = Math.min(messageText.length(), 100);

                MessageDescriptor.MessageType type = message.getType();

                if (type.compareTo(MessageDescriptor.MessageType.GroupInvitation) == 0 ||
                        type.compareTo(MessageDescriptor.MessageType.GroupMemberJoining) == 0 ||
                        type.compareTo(MessageDescriptor.MessageType.GroupMemberLeaving) == 0 ||
                        type.compareTo(MessageDescriptor.MessageType.GroupMemberRemoval) == 0) {

                    // group events are shown as they are
                    setLastMessageSnippet(messageText.substring(0, ind));
                } else {
                    String lastMessageSnippet;

                    if (message.getSenderDisplayName() != null && !message.isMe()) {

                        if (isGroup()) {
                            lastMessageSnippet = message.getSenderDisplayName() + ": " + messageText.substring(0, ind);
                        } else {
                            lastMessageSnippet = messageText.substring(0, ind);
                        }

                    } else if (message.getDeliveryStatus() != MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) {
                            lastMessageSnippet = InviApplication.getInstance().getResources().getString(R.string.me_text) + ": " + messageText.substring(0, ind);
                    } else {
                        lastMessageSnippet = ERROR_PREFIX + " " + InviApplication.getInstance().getResources().getString(R.string.sending_failure_snippet);
                    }
                    setLastMessageSnippet(lastMessageSnippet);
                }
                setArchived(false);
            }
        }

    }

    /**
     * Ignores null or blank names; otherwise the trimmed name becomes both the inbox title and the
     * chat title.
     */
    public void update(MessageAddressDescriptor address) {
        String displayName = address.getDisplayName();
        if (displayName != null) {
            displayName = displayName.trim();
            if (displayName.length() > 0) {
                setInboxTitle(displayName);

                setChatTitle(displayName);
            }
        }
    }

    public void setCoverPhotoUri(String uri) {
        mCoverPhotoUri = uri;
    }

    public void setDefaultCoverPhotoUri(String uri) {
        mDefaultCoverPhotoUri = uri;
    }

    public String getCoverPhotoUri() {
        return mCoverPhotoUri;
    }

    public String getDefaultCoverPhotoUri() {
        return mDefaultCoverPhotoUri;
    }

    public boolean isArchived() {
        return mArchived;
    }

    public void setArchived(boolean archived) {
        mArchived = archived;
    }

    /**
     * Because of the thread-uuid check, cover photos are cleared only when the new channel belongs
     * to the same thread. In every case the new channel ends up current. mCurrentChannel must
     * already be non-null.
     */
    public void setCurrentMessageChannel(MessageChannel messageChannel) {
        // switching to a type-0 channel of the same thread drops the cover photos
        if (mCurrentChannel.getType() != MessageDescriptor.MessageChannelType.INVI && messageChannel.getType() == MessageDescriptor.MessageChannelType.INVI) {
            if (getUuid().equals(messageChannel.getThreadUuid())) {
                mCurrentChannel = messageChannel;
                mCoverPhotoUri = null;
                mDefaultCoverPhotoUri = null;
            }
        }

        mCurrentChannel = messageChannel;
    }

    public MessageChannel getCurrentMessageChannel() {
        if (mCurrentChannel == null || mCurrentChannel.getNormalizedAddress() == null) {
            return mCurrentChannel;
        } else {
            return mCurrentChannel;
        }
    }


    /**
     * Returns the same object as getCurrentMessageChannel; no separate default channel is kept.
     */
    public MessageChannel getDefaultMessageChannel() {
        return mCurrentChannel;
    }

    public String getLastSentMessageUuid() {
        return mLastSentMessageUuid;
    }

    public void setLastSentMessageUuid(String uuid) {
        mLastSentMessageUuid = uuid;
    }

    public void setLastAcknowledgedMessageTimeString(String time) {
        mLastAcknowledgedMessageTimeString = time;
    }

    /**
     * Parses the stored string once and then clears it, so "1500" yields 1500 and later calls
     * return the cached value. An unparseable string is logged and discarded, and the previous
     * value (0 by default) is returned.
     */
    public long getLastAcknowledgedMessageTime() {
        if (mLastAcknowledgedMessageTimeString != null
                && mLastAcknowledgedMessageTimeString.length() > 0) {
            try {
                mLastAcknowledgedMessageTime = Long.valueOf(mLastAcknowledgedMessageTimeString);
            } catch (NumberFormatException ex) {
                Logger.e(TAG, ex);
            }

            mLastAcknowledgedMessageTimeString = null;
        }

        return mLastAcknowledgedMessageTime;
    }

    public String getLastAcknowledgedMessageUuid() {
        return mLastAcknowledgedMessageUuid;
    }

    public void setLastAcknowledgedMesasgeUuid(String lastAcknowledgedMesasgeUuid) {
        mLastAcknowledgedMessageUuid = lastAcknowledgedMesasgeUuid;
    }

    public void setLastSeenString(String lastSeenStr) {
        mLastSeenString = lastSeenStr;
    }

    /**
     * The spannable cache is cleared because a non-empty draft takes precedence over the snippet
     * there.
     */
    public void setDraft(String draft) {
        mDraft = draft;
        mLastMessageSnippetSpannable = null;
    }

    public String getDraft() {
        return mDraft;
    }

    /**
     * Works like getLastAcknowledgedMessageTime, but the fallback default is -1.
     */
    public long getLastSeenTime() {
        // if lastSeenStr is set, parse it
        if (mLastSeenString != null && mLastSeenString.length() > 0) {
            try {
                mLastSeenTime = Long.valueOf(mLastSeenString);
            } catch (NumberFormatException ex) {
                Logger.e(TAG, ex);
            }

            mLastSeenString = null;
        }

        return mLastSeenTime;
    }

    public void increaseUnreadMessageCount() {
        mUnreadMessageCount++;
    }

    public void setUnreadMessageCount(int unreadMessageCount) {
        mUnreadMessageCount = unreadMessageCount;
    }

    public int getUnreadMessageCount() {
        return mUnreadMessageCount;
    }

    public void setIsMuted(boolean muted) {
        isMuted = muted;
    }

    public boolean getIsMuted() {
        return isMuted;
    }

    public boolean hasInboxTitle() {
        return mInboxTitle != null && mInboxTitle.length() > 0;
    }

    public boolean hasChatTitle() {
        return mChatTitle != null && mChatTitle.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads the fields in exactly this order, so any change must be
        // made in both places. mDisplayName, the unread count, the muted flag and the spannable
        // cache are not written and come back at their defaults.
        dest.writeLong(mId);

        dest.writeLong(mLastSeenTime);
        dest.writeLong(mLastModifiedDate);
        dest.writeLong(mLastAcknowledgedMessageTime);

        dest.writeString(mLastMessageSnippet);
        dest.writeString(mDraft);

        dest.writeString(mLastSentMessageUuid);
        dest.writeString(mLastAcknowledgedMessageUuid);

        dest.writeString(mLastAcknowledgedMessageTimeString);
        dest.writeString(mLastSeenString);

        dest.writeString(mInboxTitle);
        dest.writeString(mChatTitle);

        dest.writeString(mCoverPhotoUri);
        dest.writeString(mDefaultCoverPhotoUri);

        dest.writeInt(mArchived ? 1 : 0);

        // Written with flags 0 and read back with MessageChannel's class loader.
        dest.writeParcelable(mCurrentChannel, 0);

        dest.writeValue(mGroupId);
        dest.writeValue(groupOwner);
        // writeValue writes the Integer values and the list generically, and null is accepted for
        // each.
        dest.writeValue(mGroupMembers);
    }

    public ThreadDescriptor(Parcel in) {
        mId = in.readLong();

        mLastSeenTime = in.readLong();
        mLastModifiedDate = in.readLong();
        mLastAcknowledgedMessageTime = in.readLong();

        mLastMessageSnippet = in.readString();
        mDraft = in.readString();

        mLastSentMessageUuid = in.readString();
        mLastAcknowledgedMessageUuid = in.readString();

        mLastAcknowledgedMessageTimeString = in.readString();
        mLastSeenString = in.readString();

        mInboxTitle = in.readString();
        mChatTitle = in.readString();

        mCoverPhotoUri = in.readString();
        mDefaultCoverPhotoUri = in.readString();

        mArchived = in.readInt() == 1;

        mCurrentChannel = in.readParcelable(MessageChannel.class.getClassLoader());

        mGroupId = (Integer) in.readValue(Integer.class.getClassLoader());
        groupOwner = (Integer) in.readValue(Integer.class.getClassLoader());
        // Unchecked cast: readValue rebuilds the list written by writeValue, loading its elements
        // with UserDescriptor's class loader.
        mGroupMembers = (ArrayList<UserDescriptor>) in.readValue(UserDescriptor.class.getClassLoader());
    }

    /**
     * Returns only 0 or 1, so it acts as a change test rather than an ordering. It returns 0 when
     * the ids match and each listed string that is non-null here equals the other's. A field that
     * is null here matches anything, so a.compareTo(b) can be 0 while b.compareTo(a) is 1. Counts,
     * times, spans and the channel are not compared.
     */
    public int compareTo(ThreadDescriptor thread) {
        if (thread != null) {
            if (thread.mId == mId &&
                    (mLastMessageSnippet == null || mLastMessageSnippet.compareTo(thread.mLastMessageSnippet) == 0) &&
                    (mDraft == null || mDraft.compareTo(thread.mDraft) == 0) &&
                    (mLastSentMessageUuid == null || mLastSentMessageUuid.compareTo(thread.mLastSentMessageUuid) == 0) &&
                    (mInboxTitle == null || mInboxTitle.compareTo(thread.mInboxTitle) == 0) &&
                    (mChatTitle == null || mChatTitle.compareTo(thread.mChatTitle) == 0) &&
                    (mCoverPhotoUri == null || mCoverPhotoUri.compareTo(thread.mCoverPhotoUri) == 0) &&
                    (mDefaultCoverPhotoUri == null || mDefaultCoverPhotoUri.compareTo(thread.mDefaultCoverPhotoUri) == 0)) {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 1;
        }
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public long getId() {
        return mId;
    }

    public void setInboxTitle(String inboxTitle) {
        mInboxTitle = inboxTitle;
    }

    public String getInboxTitle() {
        // Never returns null; an unset title reads as an empty string.
        return mInboxTitle != null ? mInboxTitle : "";
    }

    public void setChatTitle(String chatTitle) {
        mChatTitle = chatTitle;
    }

    public String getChatTitle() {
        return mChatTitle != null ? mChatTitle : "";
    }

    public void setDisplayName(String title) {
        mDisplayName = title;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public long getLastModifiedDate() {
        return mLastModifiedDate;
    }

    public void setLastModifiedDate(long date) {
        // Logs under the "ChatAdapter" tag on every call.
        Log.d("ChatAdapter", "setLastModifiedDate = " + date);
        mLastModifiedDate = date;
    }

    public void setLastMessageSnippet(String messageSnippet) {
        mLastMessageSnippet = messageSnippet;
        // Clears the cache so the next getLastMessageSnippetSpanable call rebuilds it from the new
        // text.
        mLastMessageSnippetSpannable = null;
    }

    public boolean isGroup() {
        return mGroupId != null;
    }

    public void setGroupId(Integer groupId) {
        mGroupId = groupId;
    }

    public Integer getGroupId() {
        return mGroupId;
    }

    public String getLastMessageSnippet() {
        return mLastMessageSnippet;
    }

    public SpannableString getLastMessageSnippetSpanable() {

        // A non-empty draft replaces the snippet and gets DRAFT_PREFIX. Otherwise the plain
        // snippet is used, and the result is null when there is neither.
        String message = getDraft();

        if (message != null && message.length() > 0) {
            message = DRAFT_PREFIX + message;
        } else {
            message = getLastMessageSnippet();
        }

        // Built once and cached. setLastMessageSnippet and setDraft clear the cache.
        if (mLastMessageSnippetSpannable == null && message != null) {
            mLastMessageSnippetSpannable = new SpannableString(message);
            // Smiley spans are added before emoji spans on the same string.
            SmileyParser.getInstance().addSpans(mLastMessageSnippetSpannable);
            EmojiParser.getInstance().addSpans(mLastMessageSnippetSpannable);
        }
        return mLastMessageSnippetSpannable;
    }

    public boolean hasLastMessageSnippet() {
        return mLastMessageSnippet != null && mLastMessageSnippet.length() > 0;
    }

    public int defaultColorIndex() {
        // The title hash times 31 wraps on overflow and may be negative; an unset title hashes ""
        // and gives 0.
        return getInboxTitle().hashCode() * 31;
    }

    public int getColorIndex() {
        if (isColorCoverPhoto()) {
            // A short cover photo uri is read as a number, so "7" gives 7, while null or
            // non-numeric text gives 0 through safeInt. Longer uris fall back to the title hash.
            return safeInt(getCoverPhotoUri());
        } else {
            return defaultColorIndex();
        }
    }

    public boolean isColorCoverPhoto() {
        String coverPhotoUri = getCoverPhotoUri();
        // A uri of at most 12 characters, or no uri at all, counts as a colour rather than an
        // image.
        return coverPhotoUri == null || coverPhotoUri.length() <= 12;
    }

    private int safeInt(String s) {
        try {
            // Integer.valueOf(null) also throws NumberFormatException, so null yields 0 as well.
            return Integer.valueOf(s);
        } catch (Exception e) {
            // not a number, fall back to 0
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof ThreadDescriptor) {
            ThreadDescriptor thread = (ThreadDescriptor) o;
            // Equality and hash follow the current channel's thread uuid, so a thread held in a
            // hash-based collection should not switch to another thread's channel.
            return getUuid().equals(thread.getUuid());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    @Override
    public String toString() {
        // Group threads add the chat title and display name. If that gives an empty string, the
        // member string with commas replaced by spaces is used instead.
        String threadAsString = getInboxTitle();
        if (isGroup()) {
            String threadAsCluster = "";
            if (getChatTitle() != null) {
                threadAsCluster = getChatTitle();
            }
            if (getDisplayName() != null) {
                threadAsCluster += (" " + getDisplayName());
            }
            if (threadAsCluster.isEmpty()) {
                // no group name, fall back to the member list
                threadAsCluster = getGroupMembersAsString().replace(",", " ");
            }

            threadAsString += (" " + threadAsCluster);
        }
        return threadAsString;
    }

    public String asString() {
        // Debug text; it needs a non-null channel.
        return "ThreadDescriptor id=" + mId +
                ", lastModified="  + mLastModifiedDate +
                ", inboxTitle="  + getInboxTitle() +
                ", messageChannel=" + mCurrentChannel.asString();
    }

    @Override
    public byte[] toServerParcel() {
        // Throws UnsupportedOperationException on every call, whatever the state.
        throw new UnsupportedOperationException();
    }


    public void setGroupOwner(Integer groupOwner) {
        this.groupOwner = groupOwner;
    }

    public Integer getGroupOwner() {
        return groupOwner;
    }

    /**
     * Creates the list on first use and adds only members not already present by equals, returning
     * false for a duplicate.
     */
    public boolean insertGroupMember(UserDescriptor groupMember) {
        if (mGroupMembers == null)
            mGroupMembers = new ArrayList<>();
        return !mGroupMembers.contains(groupMember) && mGroupMembers.add(groupMember);
    }

    /**
     * Returns false when the member is absent. On a null list it first creates an empty one, after
     * which getGroupSize reports 1 and getGroupMembersAsString returns "" instead of null.
     */
    public boolean removeGroupMember(UserDescriptor groupMember) {
        if (mGroupMembers == null)
            mGroupMembers = new ArrayList<>();
        return mGroupMembers.contains(groupMember) && mGroupMembers.remove(groupMember);
    }
}
