/*
 * Turns each queued message that still owes a receipt into an acknowledgement and sends it through
 * the base queue's sendMessage. Then it clears FLAG_PENDING_SEND_ACK and writes the flags back to
 * the database. Nothing is sent unless the account is active and both the username and the auth
 * token are set. In that case the item reports failure, and failures start exponential backoff.
 */
package com.gallerex.android.chat.driver.invi;

import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.Logger;

/**
 * Sends receipt acknowledgements for incoming messages that carry FLAG_PENDING_SEND_ACK. Failed sends start
 * exponential backoff.
 */
public class AcknowledgeMessageQueue extends BaseInviMessageQueue {
    private static final String TAG = "AcknowledgeMessageQueue";
    
    public AcknowledgeMessageQueue(int poolSize, InviMessageDriver messageDriver) {
        super(poolSize, messageDriver);
        // Enabled in the constructor, so every instance of this queue backs off exponentially
        // after a failed send.
        setStartExponentialBackoffOnFailure(true);
    }

    @Override
    protected boolean processItem(MessageDescriptor message)
            throws Exception {
        if (InviAccountManager.getInstance().isAccountActive() && AppModel.username != null && AppModel.authToken != null) {
            // FLAG_PENDING_SEND_ACK marks a message whose receipt still has to be acknowledged
            if (!message.isFlagSet(MessageDescriptor.FLAG_PENDING_SEND_ACK)) {
                Logger.w(TAG, "Message " + message + " doesn't have FLAG_PENDING_SEND_ACK set");
                // Reported as handled rather than as a failure, since there is nothing left to
                // acknowledge and nothing is sent.
                return true;
            }
            
            MessageDescriptor ack = MessageFactory.newAckReceivedMessage(message);
            
            return sendMessage(ack);
        } else {
            // Without an active account or credentials, no request is attempted and the item
            // reports failure.
            return false;
        }
    }
    
    @Override
    protected void onItemProcessedSuccessfully(MessageDescriptor message) {
        boolean success = false;
        // The flag is cleared in memory first so that updateMessageFlags writes the cleared state.
        // If the write fails or throws, only a log entry records it, and the stored row keeps the
        // flag.
        message.clearFlag(MessageDescriptor.FLAG_PENDING_SEND_ACK);
        try {
            success = DatabaseHelper.getInstance().updateMessageFlags(message);
        } catch (Exception e) {
            Logger.e(TAG, "Failed to clear FLAG_PENDING_SEND_ACK for message " + e.toString());
        }
        
        if (!success) {
            Logger.e(TAG, "Failed to clear FLAG_PENDING_SEND_ACK for message " + message);
        }
    }

}
