package com.gallerex.android.chat.driver.invi;

import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.utils.Logger;

/**
 * First stop for outgoing messages: optionally saves and announces the message, then passes it to
 * the sender queue (through the upload queue when it has attachments to upload) if it still needs
 * sending.
 */
public class OutgoingMessageQueue extends BaseInviMessageQueue {
    private static final String TAG = "OutgoingMessageQueue";

    public OutgoingMessageQueue(int poolSize, InviMessageDriver messageDriver) {
        super(poolSize, messageDriver);
    }

    @Override
    protected boolean processItem(MessageDescriptor message) {
        if (message.getMessageChannel() == null) {
            Logger.w(TAG, "Discarding message " + message.getMessageUuid() + " since it doesn't have a channel");
        } else {
            // FLAG_PENDING_SAVE is cleared before the save, so the save and broadcast happen once even if the
            // message comes through here again. Only serializable messages are saved, and the
            // broadcast needs a non-negative save result.
            if (message.isFlagSet(MessageDescriptor.FLAG_PENDING_SAVE)) {
                message.clearFlag(MessageDescriptor.FLAG_PENDING_SAVE);
                if (message.getInternalMessage().isSerializable() && DatabaseHelper.getInstance().saveMessage(message, false) >= 0) {
                    UIEvents.dispatchOutgoingMessageSavedBroadcast(message);
                }
            }
            MessageDescriptor.MessageDeliveryStatus deliveryStatus = message.getDeliveryStatus();
            // Messages in any other delivery status are not sent again from here. Attachments still
            // to upload go up first, and that queue hands the message on to the sender; a picture
            // uploads its own file as it is sent.
            if (deliveryStatus == MessageDescriptor.MessageDeliveryStatus.NOT_SENT
                    || deliveryStatus == MessageDescriptor.MessageDeliveryStatus.SEND_FAILED) {
                if (message.hasAttachments() && message.isFlagSet(MessageDescriptor.FLAG_PENDING_UPLOAD)) {
                    getMessageDriver().enqueueMessageForMediaUpload(message);
                } else {
                    getMessageDriver().enqueueMessageForSend(message);
                }
            }

            if (message.isFlagSet(MessageDescriptor.FLAG_PENDING_REFRESH)) {
                message.clearFlag(MessageDescriptor.FLAG_PENDING_REFRESH);
                UIEvents.dispatchRefresh();
            }
        }
        // In any case, we do not return false. Discarding a message is considered a successful handling at this stage.
        return true;
    }
}
