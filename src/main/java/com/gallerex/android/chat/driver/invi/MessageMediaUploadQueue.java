/*
 * Uploads the media of an outgoing message before it is sent. Pictures and text messages go to
 * their upload routines, and a message that succeeds is handed to the sender queue. Any other
 * message type throws, which fails the item.
 */
package com.gallerex.android.chat.driver.invi;

import com.gallerex.android.model.descriptors.MessageDescriptor;

public class MessageMediaUploadQueue extends BaseInviMessageQueue {
    private static final String TAG = "MessageMediaUploadQueue";

    public MessageMediaUploadQueue(int poolSize, InviMessageDriver messageDriver) {
        super(poolSize, messageDriver);
        // Asks the base queue to start exponential backoff when an item fails.
        setStartExponentialBackoffOnFailure(true);
    }

    @Override
    protected boolean processItem(MessageDescriptor message) throws Exception {
        MessageDescriptor.MessageType messageType = message.getType();
        boolean successful = false;

        switch (messageType) {
            case PICTURE:
                successful = uploadPhoto(message);
                break;

            case TEXT:
                successful = uploadAttachments(message);
                break;

            default:
                throw new IllegalArgumentException("Invalid message type: " + messageType);
        }

        return successful;
    }

    @Override
    protected void onItemProcessedSuccessfully(MessageDescriptor message) {
        // At this point, we surely know we have 'real' URIs.
        // Lets forward this message for delivery
        getMessageDriver().enqueueMessageForSend(message);
    }
}
