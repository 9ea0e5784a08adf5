/*
 * Models one chat message around a type-specific wrapper, adding local bookkeeping: database and
 * thread ids, the sender, delivery status, bit flags, generated previews, cached styled text and
 * lazily created UI state. The wrapper supplies text, snippets and creation time, and its byte
 * array is the payload sent to the server and stored in the database. The Parcel constructor and
 * writeToParcel carry the whole descriptor, and their field order must stay identical. Equality
 * and hashing rely only on the message UUID. Type-specific accessors check or branch on
 * mMessageType before casting the wrapper.
 */
package com.gallerex.android.model.descriptors;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.MessageAnalyzer;
import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.chat.model.previews.logic.PreviewLogic;
import com.gallerex.android.comm.IServerParcelable;
import com.gallerex.android.db.IDatabaseSerializable;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.wrappers.AbsMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.PictureMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.TextMessageWrapper;
import com.gallerex.android.utils.EmojiParser;
import com.gallerex.android.utils.JSON.messages.PictureMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;
import com.gallerex.android.utils.Logger;
import com.gallerex.textstyle.SmileyParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageDescriptor extends AbsChatItemModel implements IServerParcelable, IDatabaseSerializable {

    /**
     * Rebuilds instances through the Parcel constructor, which reads fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<MessageDescriptor> CREATOR = new Creator<MessageDescriptor>() {
        @Override
        public MessageDescriptor createFromParcel(Parcel parcel) {
            return new MessageDescriptor(parcel);
        }

        @Override
        public MessageDescriptor[] newArray(int i) {
            return new MessageDescriptor[i];
        }
    };

    /**
     * Constants are parcelled by name() and restored with valueOf, so renaming one makes parcels
     * written under the old name fail to unparcel.
     */
    public static enum MessageType {
        //@formatter:off
        TEXT,
        PICTURE,
        PRESENCE,
        ACK_RECEIVED,
        SYSTEM,

        UserRegistration,
        Poke, Presence, PresenceEnd, UserBlocked, UserUnblocked,
        GroupInvitation, GroupMemberJoining, GroupMemberLeaving, GroupMemberRemoval, GroupRemoval,
        NewMessage, NewGroupMessage, ReadOneToOneMessage, ReadGroupMessage,
        DeliveredOneToOneMessage, DeliveredGroupMessage, OneToOneMessageLike, GroupMessageLike,
        GroupPresenceEnd, GroupPresence, GroupEdition
        //@formatter:on
    }

    public static class MessageChannelType {

        public static final int UNDEFINED = -1;
        public static final int INVI = 0;
        public static final int SMS = 1;
        public static final int MY_INVI = 2;
        public static final int INVI_SERVER = 3;
        public static final int GOOGLE_VOICE = 4;

        /**
         * Maps each channel constant to a readable label; any value outside -1..4 throws
         * IllegalArgumentException instead of returning a default.
         */
        public static String toString(int messageChannelType) {
            switch (messageChannelType) {
                case UNDEFINED:
                    return "undefined";
                case INVI:
                    return "invi";
                case SMS:
                    return "sms";
                case MY_INVI:
                    return "my invi";
                case INVI_SERVER:
                    return "invi server";
                case GOOGLE_VOICE:
                    return "google voice";
                default:
                    throw new IllegalArgumentException("messageChannelTyep");
            }
        }
    }

    /**
     * Parcelled by name, like MessageType, so constant names must stay stable.
     */
    public static enum MessageDeliveryStatus {
        NOT_SENT(),
        SEND_FAILED(),
        SENT(),
        DELIVERED(),
        RECEIVED,
        READ,
        GONE
    }

    private static final String TAG = "MessageDescriptor";

    /**
     * Flags occupy bits 0 to 5 of mFlags; FLAG_PENDING_REFRESH is the composite of bits 1 and 2
     * (value 6), so it overlaps FLAG_PENDING_DOWNLOAD and FLAG_PENDING_SEND_ACK.
     */
    public static final int FLAG_PENDING_UPLOAD = 1 << 0;

    public static final int FLAG_PENDING_DOWNLOAD = 1 << 1;

    public static final int FLAG_PENDING_SEND_ACK = 1 << 2;

    public static final int FLAG_PENDING_REFRESH = 1 << 1 | 1 << 2;

    public static final int FLAG_PENDING_SAVE = 1 << 3;

    public static final int FLAG_PENDING_SEND_READ = 1 << 5;

    public static final int MAX_ATTACHMENTS = 5;

    public static final int FLAG_DO_NOT_MIRROR = 1 << 4;

    /**
     * Stays -1 until setId assigns a stored row id.
     */
    private long mId = -1;

    private long mExternalId = -1;

    private long mThreadId = -1;

    private boolean mOutgoing;

    private String mSenderUsername;

    private String mSenderDisplayName;

    private String mMessageUuid;

    private CharSequence mSpannableString;

    private Spannable styledMessageBody;

    private long mCreationTime;

    private MessageType mMessageType;

    private MessageDeliveryStatus mDeliveryStatus = MessageDeliveryStatus.NOT_SENT;

    /**
     * Bit set of the FLAG_ constants, changed through setFlag, clearFlag, setFlags and updateFrom.
     */
    private int mFlags;

    private PreviewDescriptor mPreviews[];

    private AbsMessageWrapper<?> mInternalMessageWrapper;

    private boolean mPreviewsGenerated;

    private ArrayList<String> mLinkedMessageUuids;

    /**
     * Caches the lookup key's hash; 0 means not computed yet.
     */
    private int mLookupKeyHashCode;

    private MessageChannel mMessageChannel;

    private boolean mTriggersNotification = true;

    private int mRetryTimes;

    private boolean mIsAffectingExponentialBackoffTime;

    /**
     * Only for messages received
     */
    private MessageAddressDescriptor mIncomingMessageAddress;

    private Long localTransientId;

    private UIState mUiState;

    /**
     * Reads must mirror writeToParcel: two boolean ints, ids, sender, UUID, direction, time,
     * status and type names, flags, previews, wrapper bytes, channel, address, nullable values,
     * then the external id.
     */
    public MessageDescriptor(Parcel parcel) {
        mTriggersNotification = parcel.readInt() == 1;
        mPreviewsGenerated = parcel.readInt() == 1;
        mId = parcel.readLong();
        mThreadId = parcel.readLong();
        mSenderUsername = parcel.readString();
        mMessageUuid = parcel.readString();
        mOutgoing = parcel.readInt() == 1;
        setCreationTime(parcel.readLong());
        mDeliveryStatus = MessageDeliveryStatus.valueOf(parcel.readString());
        mMessageType = MessageType.valueOf(parcel.readString());
        mFlags = parcel.readInt();
        final int numPreviews = parcel.readInt();
        // Previews are read only when the count is positive, so a zero count leaves mPreviews
        // null, matching a null array before writing.
        if (numPreviews > 0) {
            final Parcelable[] previewsParcelable =
                parcel.readParcelableArray(PreviewDescriptor.class.getClassLoader());

            // The array size comes from the parcelled array itself, not from numPreviews.
            final int length = previewsParcelable.length;
            mPreviews = new PreviewDescriptor[length];

            for (int i = 0; i < length; i++) {
                mPreviews[i] = (PreviewDescriptor) previewsParcelable[i];
            }
        }

        // The explicit size lets the buffer be allocated before reading; a size of 0 skips reading
        // and hands an empty array to the factory.
        final int internalMessageSize = parcel.readInt();
        final byte[] internalMessage = new byte[internalMessageSize];
        if (internalMessageSize > 0) {
            parcel.readByteArray(internalMessage);
        }
        // Any failure building the wrapper is logged and rethrown unchecked, so a bad parcel
        // aborts creation instead of yielding a descriptor without a wrapper.
        try {
            mInternalMessageWrapper = MessageFactory.createWrapper(mMessageType, internalMessage);
        } catch (Exception e) {
            Logger.e(TAG, e);
            throw new RuntimeException();
        }

        mMessageChannel = parcel.readParcelable(MessageChannel.class.getClassLoader());
        mIncomingMessageAddress =
            parcel.readParcelable(MessageAddressDescriptor.class.getClassLoader());
        // readValue restores nulls for these two fields, which writeToParcel stores with
        // writeValue.
        localTransientId = (Long) parcel.readValue(Long.class.getClassLoader());
        mSenderDisplayName = (String) parcel.readValue(String.class.getClassLoader());
        mExternalId = parcel.readLong();
    }

    /**
     * A null sender marks the message as outgoing, the same rule isMe applies later.
     */
    MessageDescriptor(AbsMessageWrapper<?> messageWrapper, String from,
        MessageChannel messageChannel) {
        mInternalMessageWrapper = messageWrapper;
        mMessageType = messageWrapper.getType();
        mSenderUsername = from;
        mOutgoing = from != null ? false : true;
        mMessageChannel = messageChannel;
        mCreationTime = System.currentTimeMillis();
        mMessageUuid = mInternalMessageWrapper.getMessageUuid();
        // When the wrapper carries no UUID, one is generated from the wrapper's own creation time,
        // or from the local time if that is 0 or negative.
        if (mMessageUuid == null || mMessageUuid.length() == 0) {
            long originTime = getOriginCreationTime();
            if (originTime <= 0) {
                originTime = mCreationTime;
            }
            mMessageUuid = MessageFactory.generateMessageUuid(originTime, messageChannel);
        }
    }

    public long getOriginCreationTime() {
        return mInternalMessageWrapper.getCreationTime();
    }

    public void createPreviews() {
        MessageAnalyzer.getInstance().createPreviews(this);
    }

    public void setPreviews(PreviewDescriptor previews[]) {
        mPreviews = previews;
        mPreviewsGenerated = true;
    }

    public PreviewDescriptor[] getPreviews() {
        return mPreviews;
    }

    public boolean previewsGenerated() {
        return mPreviewsGenerated;
    }

    /**
     * Returns null for every non-TEXT type; hasAttachments treats any non-null result as having
     * attachments.
     */
    public List<Attachment> getAttachments() {
        if ((mMessageType != MessageType.TEXT)) {
            return null;
        }
        return ((TextMessageWrapper) getInternalMessage()).getAttachments();
    }

    @Override
    public String toString() {
        return "The type is: " + getType();
    }

    public int getRetryTimes() {
        return mRetryTimes;
    }

    public void setRetryTimes(int retryTimes) {
        mRetryTimes = retryTimes;
    }

    public boolean isAffectingExponentialBackoffTime() {
        return mIsAffectingExponentialBackoffTime;
    }

    public void setIsAffectingExponentialBackoffTime(boolean affectingExponentialBackoffTime) {
        mIsAffectingExponentialBackoffTime = affectingExponentialBackoffTime;
    }

    public boolean hasAttachments() {
        return getAttachments() != null;
    }

    public void setAttachment(int index, Attachment attachment) {
        // Only TEXT wrappers hold attachments, so other types fail fast instead of reaching the
        // cast below.
        if ((mMessageType != MessageType.TEXT)) {
            throw new IllegalStateException();
        }
        ((TextMessageWrapper) getInternalMessage()).setAttachment(index, attachment);
    }

    public String getSenderUsername() {
        return mSenderUsername;
    }

    public void setSenderUsername(String name) {
        mSenderUsername = name;
    }

    public void setSenderDisplayName(String displayName) {
        mSenderDisplayName = displayName;
    }

    public String getSenderDisplayName() {
        return mSenderDisplayName;
    }

    /**
     * True only while no sender username is set; once onBeforeSend fills it in, this returns false
     * although isOutgoing is unchanged.
     */
    public boolean isMe() {
        return mSenderUsername == null;
    }

    public String getText() {
        return mInternalMessageWrapper.getText();
    }

    public String getSnippet() {
        // Only the first preview is used; without previews the wrapper's own snippet text is
        // returned.
        String snippet = null;
        if (mPreviews != null && mPreviews.length > 0) {
            // Just the first preview
            snippet = PreviewLogic.getSnippet(mPreviews[0]);
        } else {
            snippet = mInternalMessageWrapper.getSnippetText();
        }
        return snippet;
    }

    // It refers to what shows for the notifications alert
    public String getNotificationsSnippet() {
        String snippet = null;
        // Previews and pictures are phrased through the sent_a format string with the snippet as
        // its argument; plain text is shown unformatted.
        if (mPreviews != null && mPreviews.length > 0) {
            snippet =
                String.format(InviApplication.getInstance().getResources()
                    .getString(R.string.sent_a), PreviewLogic.getSnippet(mPreviews[0]));
        } else if (mInternalMessageWrapper.getType() == MessageType.PICTURE) {
            snippet =
                String.format(InviApplication.getInstance().getResources()
                    .getString(R.string.sent_a), mInternalMessageWrapper.getSnippetText());
        } else {
            snippet = mInternalMessageWrapper.getSnippetText();
        }
        return snippet;
    }

    /**
     * Dropping the cached text makes the next getSpannableText call rebuild it; the linked UUID
     * list also restarts empty.
     */
    public void invalidate() {
        mSpannableString = null;
        mLinkedMessageUuids = null;
    }

    // Builds the styled text (smileys and emoji), truncated to 1000 characters.
    public CharSequence getSpannableText(boolean force) {
        // Rebuilds when nothing is cached or force is true; if the text is null, any previous
        // cached value is kept and returned. Example: a 1500-character text is cut to its first
        // 1000 characters before smiley and emoji spans are added.
        if (mSpannableString == null || force) {
            String messageText = getText();
            if (messageText != null) {
                if (messageText.length() > 1000) {
                    messageText = messageText.substring(0, 1000);
                }
                mSpannableString = new SpannableString(messageText);
                SmileyParser.getInstance().addSpans((SpannableString) mSpannableString);
                EmojiParser.getInstance().addSpans((SpannableString) mSpannableString);
            }
        }
        return mSpannableString;
    }

    public void addSpannableText(CharSequence text) {
        // Appends a newline and the given text to the cached styled text; a later forced rebuild
        // or invalidate discards the appended part.
        mSpannableString = TextUtils.concat(getSpannableText(false), "\n", text);
    }

    public String getSearchableContent() {
        return mInternalMessageWrapper.getSearchableContent();
    }

    public String getMessageUuid() {
        return mMessageUuid;
    }

    public boolean isOutgoing() {
        return mOutgoing;
    }

    public boolean isIncoming() {
        return !mOutgoing;
    }

    public long getCreationTime() {
        return mCreationTime;
    }

    public void setCreationTime(long creationTime) {
        mCreationTime = creationTime;
    }

    /**
     * Returns this so the call can be chained with other setters.
     */
    public MessageDescriptor setDeliveryStatus(MessageDeliveryStatus status) {
        mDeliveryStatus = status;
        return this;
    }

    public MessageDeliveryStatus getDeliveryStatus() {
        return mDeliveryStatus;
    }

    public MessageType getType() {
        return mMessageType;
    }

    public void setMessageChannel(MessageChannel messageChannel) {
        mMessageChannel = messageChannel;
    }

    public MessageChannel getMessageChannel() {
        return mMessageChannel;
    }

    public MessageAddressDescriptor getIncomingMessageAddress() {
        return mIncomingMessageAddress;
    }

    public MessageDescriptor setIncomingMessageAddress(MessageAddressDescriptor address) {
        mIncomingMessageAddress = address;
        return this;
    }

    public void setId(long id) {
        mId = id;
    }

    @Override
    public long getId() {
        return mId;
    }

    public long getExternalId() {
        return mExternalId;
    }

    public void setExternalId(long mExternalId) {
        this.mExternalId = mExternalId;
    }

    public void setThreadId(long id) {
        mThreadId = id;
    }

    public long getThreadId() {
        return mThreadId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public AbsMessageWrapper<?> getInternalMessage() {
        return mInternalMessageWrapper;
    }

    @SuppressWarnings("unchecked")
    public <T extends AbsMessageWrapper<?>> T getWrapper() {
        return (T) mInternalMessageWrapper;
    }

    public PictureMessage asPictureMessage() {
        // Throws UnsupportedOperationException for non-picture messages before the cast can fail.
        validateMessageType(MessageType.PICTURE);
        return ((PictureMessageWrapper) getInternalMessage()).getWrappedMessage();
    }

    private void validateMessageType(MessageType type) {
        if (mMessageType != type) {
            throw new UnsupportedOperationException("Can't convert message to type: " + type);
        }
    }

    @Override
    public byte[] toServerParcel() {
        // Server sending and database storage both use the same wrapper bytes.
        return mInternalMessageWrapper.toByteArray();
    }

    @Override
    public byte[] toDatabaseBlob() {
        return mInternalMessageWrapper.toByteArray();
    }

    public void setFlags(int flags) {
        mFlags = flags;
    }

    public int getFlags() {
        return mFlags;
    }

    /**
     * Sets bits without clearing others; with FLAG_PENDING_REFRESH both bits 1 and 2 are set at
     * once.
     */
    public synchronized MessageDescriptor setFlag(int flag) {
        mFlags |= flag;
        return this;
    }

    public void clearFlag(int flag) {
        // Clears every bit in the mask; clearing FLAG_PENDING_REFRESH removes both the download
        // and send-ack bits.
        mFlags &= ~flag;
    }

    public boolean isFlagSet(int flag) {
        // True only when every bit of the mask is set. Example: mFlags = 2 and flag =
        // FLAG_PENDING_REFRESH (6) gives 2 & 6 = 2, which is not 6, so false.
        return (mFlags & flag) == flag;
    }

    /**
     * Retry count, backoff flag, linked UUIDs, cached styled text, hash cache and UI state are not
     * written, so an unparcelled copy starts them at their defaults.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(mTriggersNotification ? 1 : 0);
        parcel.writeInt(mPreviewsGenerated ? 1 : 0);
        parcel.writeLong(mId);
        parcel.writeLong(mThreadId);
        parcel.writeString(mSenderUsername);
        parcel.writeString(mMessageUuid);
        parcel.writeInt(mOutgoing ? 1 : 0);
        parcel.writeLong(mCreationTime);
        parcel.writeString(mDeliveryStatus.name());
        parcel.writeString(mMessageType.name());
        parcel.writeInt(mFlags);
        int numPreviews = 0;
        if (mPreviews == null) {
            numPreviews = 0;
        } else {
            numPreviews = mPreviews.length;
        }
        parcel.writeInt(numPreviews);
        // The array is written only for a positive count, matching the conditional read in the
        // Parcel constructor.
        if (numPreviews > 0) {
            parcel.writeParcelableArray(mPreviews, 0);
        }
        final byte[] internalMessage = mInternalMessageWrapper.toByteArray();
        // Writes the size ahead of the bytes so the reader can allocate its buffer; an empty
        // payload writes only a 0.
        if (internalMessage.length > 0) {
            parcel.writeInt(internalMessage.length);
            parcel.writeByteArray(internalMessage);
        } else {
            parcel.writeInt(0);
        }

        parcel.writeParcelable(mMessageChannel, 0);
        parcel.writeParcelable(mIncomingMessageAddress, 0);
        // writeValue allows these two fields to be null, unlike the primitive writes above.
        parcel.writeValue(localTransientId);
        parcel.writeValue(mSenderDisplayName);
        parcel.writeLong(mExternalId);
    }

    @Override
    public String getLookupKey() {
        return mMessageUuid;
    }

    public String asString() {
        return "MessageDescriptor" + " type=" + mMessageType + ", id=" + mId + ", status="
            + mDeliveryStatus.name() + ", threadId=" + mThreadId + ", uuid=" + getMessageUuid()
            + ", creationTime=" + mCreationTime + ", text=" + getText();

    }

    /**
     * TEXT gives its text and the first preview's type, or with an attachment the attachment's type
     * and server URI; PICTURE gives {"type":"image/jpeg","content":""}. Every other type yields
     * {"content":""}. A JSONException returns an empty string, not JSON.
     */
    public String getJSONContent() {
        String contentString = "";
        JSONObject jsonObject = new JSONObject();
        String typeOfMessage = null;

        switch (mMessageType) {

            case TEXT:
                // Only the first attachment is used: its server URI becomes the content and its
                // MIME type the type.
                contentString = hasAttachments() ? getAttachments().get(0).getServerUri() : getText();
                typeOfMessage = hasAttachments() ? getAttachments().get(0).getMimeType() : getMessageTypeByPreviews();
                break;
            case PICTURE:
                // PICTURE type refers to jpg images.
                typeOfMessage = "image/jpeg";
                break;
            case PRESENCE:
            case ACK_RECEIVED:
            case SYSTEM:
            default:
                // Other types are sent with empty content and no type.
        }

        // The type key is added only for a non-null, non-blank type. Example: TEXT "hi" with no
        // previews or attachments gives {"content":"hi"}.
        boolean checkValidType = typeOfMessage != null;

        try {
            if (checkValidType & StringUtils.isNotBlank(typeOfMessage))
                jsonObject.put("type", typeOfMessage);
            jsonObject.put("content", contentString);

        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
        return jsonObject.toString();
    }

    /**
     * @return the message type according to the previews for the model.
     */
    private String getMessageTypeByPreviews() {
        // Uses the first preview's type string, or null when no previews exist, which leaves the
        // type key out.
        if (mPreviews != null && mPreviews.length != 0)
            return mPreviews[0].getType().toString();
        return null;
    }

    public void setTriggersNotification(boolean triggersNotif) {
        mTriggersNotification = triggersNotif;
    }

    public boolean triggersNotification() {
        // Both the local switch and the wrapper must allow it; clearing either suppresses
        // notification.
        return mTriggersNotification && mInternalMessageWrapper.triggersNotification();
    }

    public void onBeforeSend() {
        // An unset sender is filled from the app's current username before sending; if that is
        // also missing the send is refused with IllegalStateException.
        if (mSenderUsername == null) {
            mSenderUsername = AppModel.username;
            if (mSenderUsername == null) {
                throw new IllegalStateException("Cannot send a message without a username");
            }
        }

        // The wrapper's own preparation runs only after the sender is settled.
        mInternalMessageWrapper.onBeforeSend();
    }

    public boolean requiresAcknowledgement() {
        return mInternalMessageWrapper.requiresAcknowledgement();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null) {
            return false;
        }

        if (!(o instanceof MessageDescriptor)) {
            return false;
        }

        MessageDescriptor that = (MessageDescriptor) o;

        // Identity is the message UUID alone; when it is null, two distinct descriptors are never
        // equal.
        String thisLookup = getLookupKey();
        if (thisLookup != null && thisLookup.equals(that.getLookupKey())) {
            return true;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // The hash is computed once and cached; mMessageUuid is assigned only in the constructors,
        // so the cached value stays consistent. A key whose hash is 0 is recomputed on each call.
        if (mLookupKeyHashCode == 0) {
            String lookupKey = getLookupKey();
            mLookupKeyHashCode = lookupKey != null ? lookupKey.hashCode() : 0;
        }

        return mLookupKeyHashCode;
    }

    public void addLinkedMessageUuid(MessageDescriptor message) {
        // The list is created on the first link, and invalidate sets it back to null.
        if (mLinkedMessageUuids == null) {
            mLinkedMessageUuids = new ArrayList<String>();
        }

        mLinkedMessageUuids.add(message.getMessageUuid());
    }

    public ArrayList<String> getLinkedMessageUuids() {
        return mLinkedMessageUuids;
    }

    public String getLastLinkedMessageUuid() {
        // Returns null when nothing was linked; otherwise the list holds at least one entry, so
        // size() - 1 is valid.
        return mLinkedMessageUuids == null ? null : mLinkedMessageUuids.get(mLinkedMessageUuids
            .size() - 1);
    }

    @Override
    public MessageDescriptor getMessage() {
        return this;
    }

    public void updateFrom(MessageDescriptor message) {
        // Only the flags are copied from the other descriptor; status, previews and ids are left
        // unchanged.
        mFlags = message.mFlags;
    }

    public UIState getUIState() {
        // Created lazily on first access and kept until the descriptor is dropped.
        if (mUiState == null) {
            mUiState = new UIState();
        }
        return mUiState;
    }

    public void resetUIState() {
        // Does nothing when the UI state was never created.
        if (mUiState != null) {
            mUiState.reset();
        }
    }

    public void setLocalTransientId(Long localTransientId) {
        this.localTransientId = localTransientId;
    }

    public Long getLocalTransientId() {
        return localTransientId;
    }

    public String getSenderName() {
        // Local messages use the me_text resource; others use the display name, which may be null
        // if never set.
        return isMe() ? InviApplication.getInstance().getResources()
            .getString(R.string.me_text) : getSenderDisplayName();
    }

    /**
     * Per-row display state; reset returns every field to the defaults it starts with.
     */
    public static class UIState {
        public boolean glued = false;

        public boolean userPhotoVisible = true;

        public int uploadDownloadProgress = -1;

        public MessageDeliveryStatus deliveryStatus = null;

        public MessageDeliveryStatus lastDeliveryStatus = null;

        public void reset() {
            glued = false;
            userPhotoVisible = true;
            uploadDownloadProgress = -1;
            deliveryStatus = null;
            lastDeliveryStatus = null;
        }

        public void setDeliveryStatus(MessageDeliveryStatus newStatus) {
            // Records the previous status only on a real change. Example: NOT_SENT then SENT
            // leaves last = NOT_SENT; setting SENT again keeps last at NOT_SENT.
            if (deliveryStatus != newStatus) {
                lastDeliveryStatus = deliveryStatus;
                deliveryStatus = newStatus;
            }
        }
    }
}
