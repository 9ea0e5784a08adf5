/*
 * Gathers the app's UI-event broadcasts in one place. Each dispatch method builds an Intent with a
 * shared action string and extras and sends it, and registerReceiver subscribes one receiver to
 * all of them. Most events go through the process-local LocalBroadcastManager. Message-received
 * and delivery-status events go out as ordered system broadcasts limited to this package, so
 * higher-priority receivers see them first. A receiver therefore sits in two registries at once
 * and must be removed with unregisterReceiver, which clears both.
 */
package com.gallerex.android.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.gallerex.android.InviApplication;
import com.gallerex.android.friends.contacts.SyncContactsService;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.ProgressUpdateDescriptor;
import com.gallerex.android.utils.Logger;

import java.io.Serializable;

public class UIEvents {

	/**
	 * Bound to the application instance when the class loads, so that instance must exist before
	 * UIEvents is first used.
	 */
	public static final LocalBroadcastManager sBroadcastManager = LocalBroadcastManager.getInstance(InviApplication.getInstance());

	private static final String PREFIX = "com.gallerex.android.";
	
	public static final String ACTION_REFRESH = PREFIX + "REFRESH";
	public static final String ACTION_PROGRESS_UPDATE = PREFIX + "PROGRESS_UPDATE";
	public static final String ACTION_OUTGOING_MESSAGE_SAVED_TO_DB = PREFIX + "MESSAGE_SAVED"; // this is not a change
	public static final String ACTION_MESSAGE_CHANGE = PREFIX + "MESSAGE_CHANGE";
	/**
	 * Holds the same string as ACTION_MESSAGE_CHANGE. Receivers tell the two kinds apart by their
	 * extras: a message, or a lookupKey plus a state.
	 */
	public static final String ACTION_ATTACHMENT_CHANGE = PREFIX + "MESSAGE_CHANGE";
	public static final String ACTION_MESSAGE_RECEIVED = PREFIX + "MESSAGE_RECEIVED";
	public static final String ACTION_PREVIEW_GENERATED = PREFIX + "PREVIEW_GENERATED";
	public static final String ACTION_REFRESH_CONTACTS = PREFIX + "REFRESH_CONTACTS";
	public static final String ACTION_RESYNC_INVI_USERS = PREFIX + "RESYNC_INVI_USERS";
	public static final String ACTION_MESSAGE_DELIVERY_STATUS_CHANGED = PREFIX + "ACTION_MESSAGE_DELIVERY_STATUS_CHANGED";
	
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_PREVIEW = "preview";
	public static final String EXTRA_PREVIEW_URI = "previewUri";
	public static final String EXTRA_LOOKUP_KEY = "lookupKey";
	public static final String EXTRA_STATE = "state";
	public static final String EXTRA_PROGRESS = "progress";
	public static final String EXTRA_URI = "path";
	public static final String EXTRA_DELIVERY_STATUS = "deliveryStatus";
	public static final String EXTRA_USERID = "userId";
	public static final String EXTRA_PHONENUMBER = "phoneNumber";

	/**
	 * Values for registerReceiver's priority. For the ordered broadcasts, a higher value receives
	 * first.
	 */
	public static final int PRIORITY_MIN = -999;
	public static final int PRIORITY_MAX = 999;
	public static final int PRIORITY_ALMOST_MAX = 998;
	
	
	
 	/**
 	 * Sent ordered, so a higher-priority receiver can handle it, or abort it, before lower ones.
 	 * setPackage keeps it inside this app.
 	 */
 	public static void dispatchMessageReceivedBroadcast(MessageDescriptor message) {
 		InviApplication.getInstance().sendOrderedBroadcast(
				new Intent(ACTION_MESSAGE_RECEIVED)
				.setPackage(InviApplication.getInstance().getPackageName())
				.putExtra(EXTRA_MESSAGE, message), null);
    }


	public static void dispatchPreviewGenerated(PreviewDescriptor pd)
	{
		Intent i = new Intent(UIEvents.ACTION_PREVIEW_GENERATED);
		// The cast selects the Serializable overload of putExtra, so a PreviewDescriptor that
		// isn't Serializable throws ClassCastException here.
		i.putExtra(UIEvents.EXTRA_PREVIEW, (Serializable) pd);
		sBroadcastManager.sendBroadcast(i);
	}

	public static void dispatchMessageChange(MessageDescriptor messageDescriptor) {
		sBroadcastManager.sendBroadcast(new Intent(ACTION_MESSAGE_CHANGE).putExtra(EXTRA_MESSAGE,messageDescriptor));
	}
	
	/**
	 * Sends ACTION_MESSAGE_CHANGE with a lookup key and state instead of a message, so receivers
	 * of that action must handle both shapes of extras.
	 */
	public static void dispatchAttachmentStateChanged(String lookupKey,int state)
	{
		sBroadcastManager.sendBroadcast(new Intent(ACTION_MESSAGE_CHANGE)
									.putExtra(EXTRA_LOOKUP_KEY, lookupKey)
									.putExtra(EXTRA_STATE, state));
	}

	public static void dispatchRefresh() {
		sBroadcastManager.sendBroadcast(new Intent(ACTION_REFRESH));
	}
	
	public static void dispatchRefreshContacts() {
		sBroadcastManager.sendBroadcast(new Intent(ACTION_REFRESH_CONTACTS));
	}
	
	/**
	 * Unlike the other methods, this one starts SyncContactsService for a single contact instead
	 * of broadcasting.
	 */
	public static void dispatchResyncUsers(String phoneNumber, String userId) {
		Context context = InviApplication.getInstance();
		context.startService(new Intent(context, SyncContactsService.class)
				.setAction(IntentConsts.ACTION_SYNC_SINGLE)
				.putExtra(IntentConsts.EXTRA_USER_ID, userId)
				.putExtra(IntentConsts.EXTRA_PHONE_NUMBER, phoneNumber));
	}
	
    /**
     * The status travels as its enum name, so receivers rebuild it with valueOf; a null status
     * throws NullPointerException at name().
     */
    public static void dispatchMessageStatusChangedBroadcast(String messageUuid, MessageDescriptor.MessageDeliveryStatus status ) {
        if (messageUuid == null)
            throw new IllegalArgumentException("null messageUuid");

        InviApplication.getInstance().sendOrderedBroadcast(new Intent(ACTION_MESSAGE_DELIVERY_STATUS_CHANGED)
				.setPackage(InviApplication.getInstance().getPackageName())
        		.putExtra(EXTRA_LOOKUP_KEY,messageUuid)
        		.putExtra(EXTRA_DELIVERY_STATUS,status.name()),null);

    }
    
    public static void dispatchOutgoingMessageSavedBroadcast(MessageDescriptor md) {
    	sBroadcastManager.sendBroadcast(new Intent(ACTION_OUTGOING_MESSAGE_SAVED_TO_DB).putExtra(EXTRA_MESSAGE, md));
    }
    
    public static void dispatchProgressUpdateBroadcast(ProgressUpdateDescriptor progressDescriptor){
    	sBroadcastManager.sendBroadcast(new Intent(ACTION_PROGRESS_UPDATE).putExtra(EXTRA_PROGRESS, progressDescriptor));
    }

	/**
	 * Registers the same receiver twice, both at the given priority: with the local manager for
	 * in-process events, and with the context for the two ordered system broadcasts.
	 */
	public static void registerReceiver(Context context, BroadcastReceiver receiver, int priority) {
		IntentFilter f = new IntentFilter();
		f.addAction(ACTION_OUTGOING_MESSAGE_SAVED_TO_DB);
		f.addAction(ACTION_PROGRESS_UPDATE);
		f.addAction(ACTION_REFRESH);
		f.addAction(ACTION_REFRESH_CONTACTS);
		f.addAction(ACTION_MESSAGE_CHANGE);
		f.addAction(ACTION_MESSAGE_CHANGE);
		f.addAction(ACTION_PREVIEW_GENERATED);
		
		f.setPriority(priority);
		sBroadcastManager.registerReceiver(receiver, f);
		
		IntentFilter ordered = new IntentFilter(ACTION_MESSAGE_RECEIVED);
		ordered.addAction(ACTION_MESSAGE_DELIVERY_STATUS_CHANGED);
		ordered.setPriority(priority);
		context.registerReceiver(receiver, ordered);
	}
	
	/**
	 * Context.unregisterReceiver throws when the receiver isn't registered with it; here that
	 * exception is logged, not propagated. A null receiver does nothing.
	 */
	public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
		try {
			if (receiver != null) {
				sBroadcastManager.unregisterReceiver(receiver);

				context.unregisterReceiver(receiver);
			}
		} catch (Exception e) {
			Logger.e("UIEvents", e);
        }
	}
}
