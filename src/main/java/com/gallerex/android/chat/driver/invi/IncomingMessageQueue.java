/*
 * Handles each message received from the server. Receipt and read notifications only move the
 * stored delivery status forward and stop there. Other messages are marked RECEIVED, given a
 * sender display name, saved if serializable, and then either announced to the UI or queued for
 * media download. A display name missing locally is fetched from the contacts service and stored
 * as a new user. Messages that require acknowledgement on a non-group channel get
 * FLAG_PENDING_SEND_ACK and are handed to the driver through enqueueAcknowledgeSend.
 */
package com.gallerex.android.chat.driver.invi;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.wrappers.AckReceivedMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.MessageReadMessageWrapper;
import com.gallerex.android.model.descriptors.wrappers.PresenceMessageWrapper;
import com.gallerex.android.utils.JSON.messages.AckReceivedMessage;
import com.gallerex.android.utils.JSON.messages.MessageReadMessage;
import com.gallerex.android.utils.JSON.messages.PresenceMessage;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.utils.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class IncomingMessageQueue extends BaseInviMessageQueue {
    private static final String TAG = "IncomingMessageQueue";
    
    public IncomingMessageQueue(int poolSize, InviMessageDriver messageDriver) {
        super(poolSize, messageDriver);
    }

    /**
     * Returns true for every message that gets through without an exception, even when the save
     * fails.
     */
    @Override
    protected boolean processItem(MessageDescriptor message)
            throws Exception {
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        MessageDescriptor.MessageType messageType = message.getType();
        switch (messageType) {
            case ACK_RECEIVED:
                AckReceivedMessageWrapper wmMessage = (AckReceivedMessageWrapper)message.getInternalMessage();
                AckReceivedMessage ackReceivedMessage = wmMessage.getWrappedMessage();
                // Receipts return before any save, display-name lookup or broadcast.
                processAckReceivedMessage(message.getExternalId(), message.getMessageChannel().getAddress());
                Log.d("STATUS", "ACK_RECEIVED Message:"+message.getMessageChannel().getAddress());
                return true;
                
            case ReadOneToOneMessage:
            case ReadGroupMessage:
                MessageReadMessageWrapper wmReadMessage = (MessageReadMessageWrapper)message.getInternalMessage();
                MessageReadMessage messageReadMessage = wmReadMessage.getWrappedMessage();
                processReadReceivedMessage(message.getExternalId(), message.getMessageChannel().getAddress());
                Log.d("STATUS", "READ Message:"+message.getMessageChannel().getAddress());
                return true;
                
            case PICTURE:
            {
                // Pictures always need their media downloaded before observers are told.
                message.setFlag(MessageDescriptor.FLAG_PENDING_DOWNLOAD);
                break;
            }
            case TEXT:
            {
                if (message.hasAttachments()) {
                    // attachments have to be downloaded first
                    message.setFlag(MessageDescriptor.FLAG_PENDING_DOWNLOAD);
                }
                break;
            }
            case PRESENCE:
            {
                // Setting the SenderUsername of the message here
            	PresenceMessageWrapper wPresenceMessage = (PresenceMessageWrapper)message.getInternalMessage();
                PresenceMessage pm = wPresenceMessage.getWrappedMessage();
                // Presence messages take their sender from the wrapped user id, which the
                // display-name lookup below then uses.
                message.setSenderUsername(pm.getUserId());
                break;
            }
        }
        
        boolean isSerializable = message.getInternalMessage().isSerializable();
        boolean savedSuccessfully = false;
        
        // Set before saving so the stored row records RECEIVED.
        message.setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.RECEIVED);
        
        String displayName = null;
        
        if (StringUtils.isNotBlank(message.getSenderUsername())) {
        	displayName = dbHelper.getInviUserDisplayNameByUserId(message.getSenderUsername());
        }
        
        if (StringUtils.isBlank(displayName)) {
        	if (message.getSenderUsername() != null && message.getSenderUsername().compareTo("28") == 0)
        		displayName = "App Team";
        	else
        	{	
	        	// The contacts request runs synchronously. Every failure ends with the literal
	        	// name UNKNOWN: no sender, a failed request, a blank response, or unparseable
	        	// JSON.
	        	if(message.getSenderUsername() != null)
	        	{
		        	ServerRequestFactory.ServerHttpRequest contactsRequest =  InviApplication.getInstance().getServerRequestFactory()
		            		.newGetRequest(String.format("https://contacts-api.chatapp.example/v3/users/%s", message.getSenderUsername())).sign();
		        	boolean syncSuccess = contactsRequest.execute();
		        	if(syncSuccess)
		        	{
		        		String response = contactsRequest.getResponse();
		            	if(StringUtils.isNotBlank(response))
		            	{
		        			try {
		        				JSONObject data = new JSONObject(response);
		        				String phoneNumber = data.optString("phoneNumber");
		        				// optString gives an empty string for a missing field. So
		        				// firstName A with no lastName yields "A " with a trailing space.
		        				// If both names are blank, the phone number is used, and if that
		        				// is blank too, UNKNOWN.
		        				String serverDisplayName = data.optString("firstName") + " " + data.optString("lastName");
		        				if(StringUtils.isBlank(data.optString("firstName")) && StringUtils.isBlank(data.optString("lastName")))
		        					serverDisplayName = phoneNumber;
		        				if(StringUtils.isBlank(serverDisplayName))
		        					serverDisplayName = phoneNumber;
		        				if(StringUtils.isBlank(serverDisplayName))
		        					serverDisplayName = "UNKNOWN";
		        				 UserDescriptorProto invi_user = new UserDescriptorProto();
		        	             invi_user.setUserName(message.getSenderUsername());
		        	             invi_user.setPhoneNumber(phoneNumber);
		        	             invi_user.setDisplayName(serverDisplayName);
		        	             // The fetched user is stored, and its display name becomes the
		        	             // message's sender name.
		        	             DatabaseHelper.getInstance().insertUser(invi_user);
		        	             displayName = invi_user.getDisplayName();
		        			} catch (JSONException e) {
		        				displayName = "UNKNOWN";
		        				e.printStackTrace();
		        			}
		            	}
		            	else
		            		displayName = "UNKNOWN";
		        	}
		        	else
		        		displayName = "UNKNOWN";
	        	}
	        	else
	        		displayName = "UNKNOWN";
        	}
        }
        message.setSenderDisplayName(displayName);
        if (isSerializable) {
            // A negative result from saveMessage counts as a failed save. Previews and the
            // transient id are only set up after a successful save.
            savedSuccessfully = dbHelper.saveMessage(message) >= 0 ? true : false;
            if (savedSuccessfully) {
                message.createPreviews();
                
                // Populate transient id here for UI events which might
                // be dependent on it
                Long transientId = resolveTransientId(message.getId());
                if (transientId != 0) {
                    message.setLocalTransientId(transientId);
                }

                Logger.d(TAG, new StringBuilder("Incoming Message ").append(message).append(" saved to DB").toString());
                
            }
        }
        
        // FLAG_PENDING_DOWNLOAD messages are dispatched after their download, not here.
        if (message.isFlagSet(MessageDescriptor.FLAG_PENDING_DOWNLOAD)) {
            // fetch related media first; message events are dispatched after the download
            getMessageDriver().enqueueMessageForMediaDownload(message);
        } else if (!isSerializable || savedSuccessfully) {
            // notify observers asap 
            switch (messageType) {
                // do not dispatch read/ack messages since they only set the status of messages...
                case ACK_RECEIVED:
                case ReadOneToOneMessage:
                case ReadGroupMessage:
                	break;
                default:
                    UIEvents.dispatchMessageReceivedBroadcast(message);
                    break;
            }
        }
        // acknowledge receipt of non-group messages
        if (message.requiresAcknowledgement() && !message.getMessageChannel().getAddress().contains("group_")) {
            // The flag must be set before enqueueing, since AcknowledgeMessageQueue sends nothing
            // for a message that lacks it. AcknowledgeMessageQueue later clears the flag with
            // updateMessageFlags.
            message.setFlag(MessageDescriptor.FLAG_PENDING_SEND_ACK);
            if (message.getInternalMessage().isSerializable()) {
                // persist the pending-ack flag
                DatabaseHelper.getInstance().saveMessage(message);
            }
            // Channels whose address contains group_ are never acknowledged.
            getMessageDriver().enqueueAcknowledgeSend(message);
        }
        return true;
    }
    
    /**
     * Reads local_transient_id for the row with the given _id in the messages table, and returns
     * null when no row matches.
     */
    private Long resolveTransientId(long rowId) {
        Cursor cursor = null;
        Long result = null;
        SQLiteDatabase db = DatabaseHelper.getInstance().getReadableDatabase();
        
        String[] projection = new String[] { "local_transient_id" };
        String where = String.format("%s = ?", "_id");
        String[] whereArgs = new String[] { String.valueOf(rowId) };
        try {
            cursor = db.query("messages", projection, where, whereArgs, null, null,
                    null);
            if (cursor.moveToFirst()) {
                result = cursor.getLong(0);
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return result;
    }
    
    /**
     * Finds the local message by external id and channel address, then sets DELIVERED only if the
     * stored status is absent or earlier in the enum than DELIVERED. This way a later status is
     * never overwritten. Address 28 is skipped entirely.
     */
    private void processAckReceivedMessage(long extrenalId,
			String address) {
		
        	DatabaseHelper dbHelper = DatabaseHelper.getInstance();
			if(address.compareTo("28") != 0)
			{
				String message_uuid = dbHelper.getMessageUUID(extrenalId, address);
				MessageDescriptor.MessageDeliveryStatus db_delivery_status = dbHelper.getDeliveryStatusForMessageUuid(message_uuid);
				
				// only move the delivery status forward
				if(db_delivery_status == null || db_delivery_status.ordinal() < MessageDescriptor.MessageDeliveryStatus.DELIVERED.ordinal()) {
					
			        // The receive time is recorded as the thread's last acknowledged time.
			        long lastTs = System.currentTimeMillis();

					dbHelper.updateDeliveryStatus(message_uuid, MessageDescriptor.MessageDeliveryStatus.DELIVERED);
					boolean statusUpdatedSuccess = dbHelper.updateThreadLastAcknowledgedMessage(message_uuid, lastTs);
					
			        Logger.i(TAG, "updateThreadLastAcknowledgedMessage successful=" + statusUpdatedSuccess);
			        
			        try
			        {
			        	// A failing broadcast is only printed, so the database update still
			        	// stands.
			        	UIEvents.dispatchMessageStatusChangedBroadcast(message_uuid, MessageDescriptor.MessageDeliveryStatus.DELIVERED);
			        }	
			        catch(Exception e)
			        {
			        	e.printStackTrace();
			        }
				}
			}
	} 
	
	/**
	 * Applies the same forward-only rule with READ. It returns early when no local message
	 * matches, and it does not touch the thread's last acknowledged message.
	 */
	private void processReadReceivedMessage(long extrenalId,
			String address) {
		
		DatabaseHelper dbHelper = DatabaseHelper.getInstance();
		if(address.compareTo("28") != 0)
		{
			String message_uuid = dbHelper.getMessageUUID(extrenalId, address);
			if(message_uuid!=null) {
				MessageDescriptor.MessageDeliveryStatus db_delivery_status = dbHelper.getDeliveryStatusForMessageUuid(message_uuid);

				// only move the delivery status forward
				if (db_delivery_status == null || db_delivery_status.ordinal() < MessageDescriptor.MessageDeliveryStatus.READ.ordinal()) {

					long lastTs = System.currentTimeMillis();

					dbHelper.updateDeliveryStatus(message_uuid, MessageDescriptor.MessageDeliveryStatus.READ);


					try {
						UIEvents.dispatchMessageStatusChangedBroadcast(message_uuid, MessageDescriptor.MessageDeliveryStatus.READ);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	} 
}
