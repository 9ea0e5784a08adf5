/*
 * Turns push-service events into app actions. onMessage unwraps each push into a JSON object and
 * hands it to InviService, while onRegistered passes a new registration id either to
 * UpdateServerRegistrationIdIntentService for upload or, with no app account, to Settings. The
 * system-message handlers build notifications for join-group requests and new-user registrations.
 * The new-user path loads the user's round thumbnail asynchronously and posts the notification
 * from the Picasso callback, so its target lives in the static imageTarget field. Registration
 * errors are only logged.
 */
package com.gallerex.android.push.gcm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.gallerex.android.R;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageAddressDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.service.InviService;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.utils.InviPicasso;
import com.gallerex.android.utils.JSON.messages.SystemMessage;
import com.gallerex.android.utils.JSON.messages.helperClasses.MessageAddress;
import com.gallerex.android.utils.JSON.messages.helperClasses.Type;
import com.gallerex.android.utils.JSON.thread.GroupDescriptorProto;
import com.gallerex.android.utils.JSON.user.UserId;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NotificationUtils;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.simplifiers.SimpleTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

	private static final String TAG = "GCMIntentService";

	private static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	/**
	 * Logs the error id; nothing is retried and no state changes here.
	 */
	@Override
	protected void onError(final Context context, final String errorId) {
		Logger.e(TAG, errorId);
	}


	/**
	 * Builds {"type": short name, "content": decoded JSON} from the push extras and forwards it to
	 * InviService, but only while a user name is stored. Any failure, such as a missing extra, bad
	 * Base64 or text that is not a JSON object, is caught at the end and logged, and the push is
	 * dropped.
	 */
	@Override
	protected void onMessage(final Context context, final Intent pushMessage) {
		Logger.d(TAG, "onMessage");
		try {
			String fullName = pushMessage.getStringExtra("type");
			// Keeps only the text after the last dot, e.g. "a.b.ChatMessage" gives "ChatMessage";
			// with no dot, lastIndexOf returns -1 and substring(0) keeps the whole string.
			int lastSeperator = fullName.lastIndexOf(".");
			String name = fullName.substring(lastSeperator + 1);

			// The content extra is Base64 text whose decoded bytes are read as a UTF-8 JSON
			// object.
			byte[] messageBytes = Base64.decode(pushMessage.getStringExtra("content"), Base64.DEFAULT);
			String text = new String(messageBytes, "UTF-8");
			JSONObject obj = new JSONObject(text);


			JSONObject jsonObject = new JSONObject();
			jsonObject.put("type", name);
			jsonObject.put("content", obj);


			// Pushes that arrive before a user name is set are discarded, not queued.
			if (!StringUtils.isBlank(Settings.getUserName()))
			{
				InviService.notify(context, jsonObject);
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}

	}

	/**
	 * Dispatches on the message type; any other type is ignored, and exceptions from either
	 * handler are logged instead of propagated.
	 */
	private void handleSystemMessage(Context context, SystemMessage message) {
		try {
			Type messageType = message.getType();
			switch (messageType) {
			case NEW_USER_REGISTERED:
				onNewUserRegisteredMessage(context, message);
				break;
			case JOIN_GROUP_REQUEST:
				onJoinGroupRequestMessage(context, message);
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Logger.e(TAG, e);
		}
	}

	/**
	 * Joins the group named in the message address at once, then posts a notification titled with
	 * the group name that names the first user in the address. Tapping it opens the group's chat
	 * on the server-message channel; the notification is tagged with the thread's unique address
	 * id.
	 */
	private void onJoinGroupRequestMessage(Context context,
			SystemMessage message) {
		MessageAddress contextAddress = message.getMessageAddress();
		GroupDescriptorProto group = contextAddress.getGroup();

		InviService.joinGroup(context, group.getUuid());

		ThreadDescriptor thread = new ThreadDescriptor(group.getUuid());

		PendingIntent contentIntent = NotificationUtils.getChatActivityIntent(context, thread, Const.INVI_SERVER_MESSAGE_CHANNEL);


		// Assumes the address holds at least one user; index 0 is taken as the requester.
		UserId user = message.getMessageAddress().getUser(0);
		String title = context.getString(R.string.request_join_group_title, group.getName());
		String text = context.getString(R.string.request_join_group_text, user.getFirstName(), user.getLastName());
		String messageContent = text;
		String messageTitle = title;
		String tickerText = text;
		String smallIconImageURLStr = "";
		PendingIntent tempContentIntent = contentIntent;
		String tempTag = thread.getUniqueAddressId();
		// Uses the bundled notification icon as the large icon; the small-icon URL is an empty
		// string.
		Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_notification);
		NotificationUtils.notify(R.drawable.ic_notification, tickerText, messageTitle, messageContent, tempTag, tempContentIntent,
				AppModel.notificationSoundUri, largeIcon, smallIconImageURLStr, null);
	}

	/**
	 * Notifies about a newly registered user, keyed to a chat thread named by that user's user
	 * name. The title uses the first name, and the text uses "first last".
	 */
	private void onNewUserRegisteredMessage(Context context,
			SystemMessage message) {

		MessageAddressDescriptor addressDescriptor = new MessageAddressDescriptor(message.getMessageAddress());
		ThreadDescriptor thread = new ThreadDescriptor(addressDescriptor.getUser(0).getUserName());
		PendingIntent contentIntent = NotificationUtils.getChatActivityIntent(context, thread, Const.INVI_SERVER_MESSAGE_CHANNEL);

		UserId user = message.getMessageAddress().getUser(0);

		String title = context.getString(R.string.new_user_notification_title, user.getFirstName());
		String text = context.getString(R.string.new_user_notification_text, user.getFirstName() + " " + user.getLastName());
		// The thumbnail is requested through Picasso and circle-cropped before use.
		RequestCreator rc = InviPicasso.get().load(UriHelper.getUserThumbPhotoUri(user.getUserName()));
		rc.transform(new CircleTransformation());



		// Copied into final locals because the anonymous target reads them after this method has
		// returned.
		final String tempMessageContent = text;
		final String tempTitle = title;
		final String tempTickerText = text;
		final String smallIconImageURLStr = "";
		final String tempTag = thread.getUniqueAddressId();
		final PendingIntent tempContentIntent = contentIntent;
		// The default chat photo is decoded now, so the failure callback has a large icon without
		// loading anything more.
		final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_default_chat_photo);
		// Both callbacks post the same notification and differ only in the large icon: the loaded
		// photo on success, the default photo on failure.
		imageTarget = new SimpleTarget() {

			@Override
			public void onBitmapLoaded(Bitmap bitmap,
					Picasso.LoadedFrom from) {
				NotificationUtils.notify(R.drawable.ic_notification, tempTickerText, tempTitle, tempMessageContent, tempTag, tempContentIntent,
						AppModel.notificationSoundUri, bitmap, smallIconImageURLStr, null);
			}

			@Override
			public void onBitmapFailed(Drawable errorDrawable) {

				NotificationUtils.notify(R.drawable.ic_notification, tempTickerText, tempTitle, tempMessageContent, tempTag, tempContentIntent,
						AppModel.notificationSoundUri, largeIcon, smallIconImageURLStr, null);
			}
		};

		// Loading is asynchronous, so the notification appears only when a callback runs, after
		// this method has returned.
		rc.into(imageTarget);


	}

	// kept in a static field so the target is not garbage collected while the image loads
	private static SimpleTarget imageTarget;

	/**
	 * Returns a single sender id, the GCM_SENDER_ID constant.
	 */
	@Override
	protected String[] getSenderIds(final Context context) {
		return new String[] {GCM_SENDER_ID};
	}

	@Override
	protected void onRegistered(final Context context, final String registrationId) {
		Logger.i(TAG, "onRegistered");
		// Accounts are looked up by the app's own account type.
		Account[] accounts = AccountManager.get(this).getAccountsByType("com.gallerex.android.account");
		// Without an account of this type, the id is only saved locally and nothing is sent. With
		// one, the upload stores it once the server has it.
		if (accounts != null && accounts.length != 0)
		{
			UpdateServerRegistrationIdIntentService.start(context, registrationId);
		}
		else
		{
			Settings.setGCMRegistrationId(registrationId);
			Logger.w(TAG, "invi account doesn't exist yet");
		}
	}

	@Override
	protected void onUnregistered(final Context context, final String regId) {
		Logger.i(TAG, "onUnregistered");
	}
}
