/*
 * Wraps one attachment of a chat message as a chat item that keeps a download state and a lookup
 * key. The constructor takes the attachment at an index from the parent message's list and sets
 * the state from the message's pending-download flag. The getters pass through to the attachment
 * data, and callers move the state along with setState using the STATE_ constants.
 */
package com.gallerex.android.model.descriptors;

import com.gallerex.android.chat.model.AbsChatItemModel;
import com.gallerex.android.utils.JSON.messages.helperClasses.Attachment;

public class AttachmentDescriptor extends AbsChatItemModel {
    // Download states.
    public static final int STATE_NOT_DOWNLOADED = 0;
    public static final int STATE_PENDING_DOWNLOAD = 1;
    public static final int STATE_DOWNLOADING = 2;
    public static final int STATE_DOWNLOADED = 3;
    public static final int STATE_DOWNLOAD_FAILED = 4;

    private Attachment mAttachment;
    private MessageDescriptor mParentMessage;
    private String mLookupKey;
    private int mState;

    /**
     * The key is the message UUID with the index appended as decimal text, so UUID "abc" and index
     * 2 give "abc2".
     */
    static public String getLookupKey(MessageDescriptor messageDescriptor, int attachmentIndex) {
        return messageDescriptor.getMessageUuid() + attachmentIndex;
    }

    public AttachmentDescriptor(MessageDescriptor messageDescriptor, int attachmentIndex) {
        mParentMessage = messageDescriptor;
        mAttachment = messageDescriptor.getAttachments().get(attachmentIndex);
        mLookupKey = getLookupKey(messageDescriptor, attachmentIndex);

        // FLAG_PENDING_DOWNLOAD marks the parent message as still awaiting download of its attachments.
        boolean isPending = messageDescriptor.isFlagSet(MessageDescriptor.FLAG_PENDING_DOWNLOAD);
        // Only two of the five states are chosen here; the other states are reached only through
        // setState.
        mState = isPending ? STATE_NOT_DOWNLOADED : STATE_DOWNLOADED;
    }

    public String getMimeType() {
        return mAttachment.getMimeType();
    }

    @Override
    public String getLookupKey() {
        return mLookupKey;
    }

    @Override
    public MessageDescriptor getMessage() {
        return mParentMessage;
    }

    public String getLocalUri() {
        return mAttachment.getLocalUri();
    }

    public String getTitle() {
        return mAttachment.getTitle();
    }

    public int getSizeKb() {
        // Divides by 1024 and rounds half up: 1536 gives (1536+512)/1024 = 2, and 511 gives 0.
        return (mAttachment.getSize() + 512) / 1024;
    }

    public void setState(int state) {
        mState = state;
    }

    public int getState() {
        return mState;
    }
}
