/*
 * Sends a message through its channel and records the outcome in the database. A non-presence
 * message is marked NOT_SENT before sending. Text and picture messages get up to three attempts
 * with growing sleeps between them, and all other types get one. On success, the message is marked
 * SENT, or for a read receipt each message it reports is marked READ; on failure, text and picture
 * messages are marked SEND_FAILED. The returned boolean tells the base queue whether the item was
 * handled.
 */
package com.gallerex.android.chat.driver.invi;

import android.util.Log;

import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.wrappers.MessageReadMessageWrapper;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.JSON.messages.MessageReadMessage;

public class MessageSenderQueue extends BaseInviMessageQueue {
    private static final String TAG = "MessageSenderQueue";

    public MessageSenderQueue(int poolSize, InviMessageDriver messageDriver) {
        super(poolSize, messageDriver);
        setStartExponentialBackoffOnFailure(true);
    }

    @Override
    protected boolean processItem(MessageDescriptor item) throws Exception {
        boolean resultOk = true;
        // Without an active account and both a username and an auth token, nothing is sent. The
        // message is marked SEND_FAILED, unless it is presence, and false is returned.
        if (InviAccountManager.getInstance().isAccountActive() &&
            AppModel.username != null &&
            AppModel.authToken != null) {
            // Active account
            if (item.getType() != MessageDescriptor.MessageType.PRESENCE) {
                updateMessageDeliveryStatus(item, MessageDescriptor.MessageDeliveryStatus.NOT_SENT);
            }
            boolean success = false;
            // Send message through appropriate channel
            switch (item.getType()) {
                // These types of messages should be retried in case they failed. Total 3 attempts
                case TEXT:
                case PICTURE: {
                    // The wait is squared before each retry, so 2 becomes 4 and then 16. The first
                    // failure therefore sleeps 4 seconds, the second sleeps 16, and no sleep
                    // follows the third attempt. An interrupt is only logged, and the loop goes
                    // on.
                    int delay = 2;
                    for (int i = 0; i < 3; i++) {
                        Log.d("JSON", "Sending message- try#=" + i);
                        success = sendMessage(item);
                        if (success) {
                            break;
                        } else {
                            Log.d("JSON", "Sending message- try#=" + i + " Failed!, waiting " + delay);
                        }
                        if (i + 1 < 3) {
                            delay *= delay;
                            try {
                                Thread.sleep(delay * 1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;
                }
                // Messages that should only be tried once
                default:
                    success = sendMessage(item);
                    break;
            }

            // Based on the type, handle success or failure.
            if (success) {
                switch (item.getType()) {
                    case ReadGroupMessage:
                    case ReadOneToOneMessage:
                        // A read receipt lists the uuids of the messages it reports, and each of
                        // those messages' stored status becomes READ.
                        MessageReadMessage read = item.<MessageReadMessageWrapper>getWrapper().getWrappedMessage();
                        for (int i = 0; i < read.getMessageUuidCount(); ++i) {
                            DatabaseHelper.getInstance().updateDeliveryStatus(read.getMessageUuid(i), MessageDescriptor.MessageDeliveryStatus.READ);
                        }
                        break;

                    case PRESENCE:
                        // noop
                        break;

                    default:
                        Log.d(TAG, "Sent message " + item.getText());
                        updateMessageDeliveryStatus(item, MessageDescriptor.MessageDeliveryStatus.SENT);
                        break;
                }
            } else {
                switch (item.getType()) {
                    case TEXT:
                    case PICTURE:
                        Log.d(TAG, "Failed to send message " + item.getText());
                        // A failed text or picture is recorded as SEND_FAILED and the thread
                        // snippet is updated. resultOk stays true, though, so the queue counts the
                        // item as handled; only other types return false.
                        updateMessageDeliveryStatus(item, MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
                        DatabaseHelper.getInstance().saveMessageSnippetToThread(item);
                        break;

                    case PRESENCE:
                        // noop
                        break;

                    default:
                        resultOk = false;
                        break;
                }
            }
        } else {
            if (item.getType() != MessageDescriptor.MessageType.PRESENCE) {
                updateMessageDeliveryStatus(item, MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
            }
            resultOk = false;
        }
        return resultOk;
    }
}
