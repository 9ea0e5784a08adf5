/*
 * Runs as a long-lived Android service that routes chat messages between the app and its two
 * message drivers, one for the app's own server messages and one for SMS. Static helpers such as
 * notify, receive and uploadPhoto put a command and its data into an Intent, and onStartCommand
 * unpacks it. Push notification JSON becomes message descriptors, presence states or group events,
 * and receiveMessage hands each descriptor to the driver chosen by its channel type. Outgoing
 * messages reach the same driver table through sendMessage, and at startup stored unsent messages
 * on the app's own channel are sent again. A broadcast receiver registered in onCreate turns
 * received-message and send-failure broadcasts into notifications, and onDestroy unregisters it
 * and shuts the drivers down.
 */
package com.gallerex.android.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.chat.UIEvents;
import com.gallerex.android.chat.driver.BaseMessageDriver;
import com.gallerex.android.chat.driver.invi.InviMessageDriver;
import com.gallerex.android.chat.driver.sms.SmsMessageDriver;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.chat.model.previews.PreviewMaker;
import com.gallerex.android.db.DBIntentService;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.executables.UserRegistrationTask;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageDeliveryStatus;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.PreviewDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.push.gcm.GCMRegistrar;
import com.gallerex.android.push.gcm.UpdateServerRegistrationIdIntentService;
import com.gallerex.android.receivers.MmsReceiver;
import com.gallerex.android.receivers.SmsReceiver;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.JSON.messages.helperClasses.Status;
import com.gallerex.android.utils.JSON.user.UserDescriptorProto;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NotificationUtils;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;

import java.io.File;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MainService: Here all the messages are sent/received and processed
 */
public class InviService extends Service implements InviAccountManager.OnInviAccountUpdatedListener {

  /**
   * One binder instance is created with the service and returned to every client that binds,
   * giving each of them a direct reference to this object.
   */
  private LocalBinder mServiceBinder = new LocalBinder();
  private SmsReceiver mSmsReceiver = null;
  private MmsReceiver mMmsReceiver = null;
  /**
   * Indexed by the int that MessageChannel.getType() returns: onCreate puts the Invi driver at
   * positions 0, 2 and 3 and the SMS driver at 1 and 4, so a type outside 0 to 4 throws and the
   * caller logs it. Stays null when onCreate stops the service before creating the drivers.
   */
  private BaseMessageDriver[] mMessageDrivers;

  /**
   * Direct references to the two drivers, for calls that must reach one driver whatever the
   * message's channel: read receipts, MMS downloads, photo uploads and group events.
   */
  private SmsMessageDriver mSmsMessageDriver;
  private InviMessageDriver mInviMessageDriver;

  private static final String TAG = "InviService";

  /**
   * Handles two app-wide UI events. A received message may raise a notification through the Invi
   * driver, and a delivery status change to SEND_FAILED raises a failure notification that opens
   * the chat when its thread is known.
   */
  private class UIEventsFallbackReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
    	final String action = intent.getAction();
    	if ("com.gallerex.android.MESSAGE_RECEIVED".equals (action)) {
    		Log.d("OnReceive", "InviService");
            MessageDescriptor notificationMessage = (MessageDescriptor) intent.getParcelableExtra("message");
            // The message itself decides whether to notify; messages whose triggersNotification
            // returns false pass without a notification.
            if(notificationMessage.triggersNotification())
      		  mInviMessageDriver.notifyMessage(notificationMessage);
    	} else if ("com.gallerex.android.ACTION_MESSAGE_DELIVERY_STATUS_CHANGED".equals(action)){
            Log.d("OnReceive", "ACTION_MESSAGE_DELIVERY_STATUS_CHANGED InviService");
            String lookUpKey = intent.getStringExtra("lookupKey");
            String newDeliveryStatus = intent.getStringExtra("deliveryStatus");
            // valueOf needs the extra to be an exact MessageDeliveryStatus name; a missing or
            // unknown value throws here.
            MessageDeliveryStatus deliveryStatus = MessageDeliveryStatus.valueOf(newDeliveryStatus);
            // Only SEND_FAILED produces a notification; every other status change is ignored by
            // this service.
            if(deliveryStatus == MessageDeliveryStatus.SEND_FAILED){
                long threadId = DatabaseHelper.getInstance().getThreadIdForMessageUuid(lookUpKey);
                String id = null;
                PendingIntent intentActivity = null;
                // -1 marks a message uuid with no stored thread; the notification is still posted,
                // but with a null id and no tap intent.
                if(threadId != -1) {
                    ThreadDescriptor thread = DatabaseHelper.getInstance().loadThreadById(threadId);
                    id = thread.getUniqueAddressId();
                    intentActivity = NotificationUtils.getChatActivityIntent(context, thread, null);
                }
                String title = context.getString(R.string.sending_message_failure_notification_title);
                String description = context.getString(R.string.sending_message_failure_notification_text);
                // Summary and description come from the same string resource, so both carry the
                // same text.
                String summary = context.getString(R.string.sending_message_failure_notification_text);
                Bitmap avatar = BitmapFactory.decodeResource(InviService.this.getResources(), R.drawable.failed_button);
                NotificationUtils.notify(R.drawable.ic_notification, summary, title, description, id, intentActivity, AppModel.notificationSoundUri, avatar, "", null);
            }
        }
    }
  }

  private UIEventsFallbackReceiver mUIFallbackReceiver;

  @Override
  public void onCreate() {
    super.onCreate();
    Logger.d("InviService", "onCreate");
    
    // GCM registration and the UI receiver are set up before the version check, so they exist even
    // when the service stops itself, and onDestroy can unregister the receiver without a check.
    registerGCM();
    mUIFallbackReceiver = new UIEventsFallbackReceiver();
    UIEvents.registerReceiver(this, mUIFallbackReceiver, -999);

    // An obsolete app version stops the service at once, leaving the drivers unset and no pending
    // messages resent.
    if (Settings.isObsoleteVersion()) {
      Logger.w(TAG, "Obsolete version. Stopping service");
      stopSelf();
    } else {
      // Creating the PreviewMaker singleton serves as a startup check: any exception shows an
      // insufficient-memory toast and stops the service before the drivers exist, which is why
      // onDestroy tests the driver array for null.
      try {
        PreviewMaker.getInstance();
      } catch (Exception e) {
        ToastUtils.show(this, getString(R.string.error_insufficient_memory),
            Toast.LENGTH_LONG);
        Logger.e(TAG, e);
        stopSelf();
        return;
      }

      mInviMessageDriver = new InviMessageDriver(this);
      mSmsMessageDriver = new SmsMessageDriver(this);
      // Each array position must equal a channel type value; reordering the entries changes which
      // driver handles each channel.
      mMessageDrivers = new BaseMessageDriver[] { mInviMessageDriver,
                                                  mSmsMessageDriver,
                                                  mInviMessageDriver,
                                                  mInviMessageDriver,
                                                  mSmsMessageDriver };

      // Registers this service so that account changes re-run GCM registration through
      // onInviAccountUpdated.
      InviAccountManager.getInstance().addOnInviAccountUpdatedListener(this);

      // Load all pending messages that weren't sent successfuly
      new LoadPreSentMessagesJob().execute();
    }

  }

  /**
   * Clearing the field after unregistering makes a second call do nothing, since Android throws
   * IllegalArgumentException when a receiver that is not registered is unregistered.
   */
  private void unregisterMmsReceiver() {
    if (mMmsReceiver != null) {
      this.unregisterReceiver(mMmsReceiver);
      mMmsReceiver = null;
    }
  }

  private void unregisterSmsReceiver() {
    if (mSmsReceiver != null) {
      this.unregisterReceiver(mSmsReceiver);
      mSmsReceiver = null;
    }
  }

  /**
   * With no stored registration id the device registers through GCMRegistrar with the sender id.
   * With a stored id and an id still waiting to be uploaded, the upload intent service is started
   * instead.
   */
  private void registerGCM() {
    final String sender = "YOUR_GCM_SENDER_ID";

    GCMRegistrar.checkDevice(this);

    // Get GCM registration id
    final String gcmIId = Settings.getGCMRegistrationId();
    // A stored id means this device already registered, so registering again is skipped.
    if (gcmIId != null) {
      Logger.i(TAG, "registerGCM - Already registered: " + gcmIId);
      /*
       * If user got a new account or is in the same, but we have a
       * pending-to-be-uploaded RegistrationId
       */

    	if (Settings.getPendingUploadDeviceRegistrationId() != null) {
    		Logger.i(TAG, "There's a pending device registration id, starting update intent-service...");
    		UpdateServerRegistrationIdIntentService.start(this);
      } else {
        Settings.getLastUsedServer();
      }
    } else {
      GCMRegistrar.register(this, sender);
    }
  }

  @Override
  public void onInviAccountUpdated(final String newInviUsername,
      final String newToken) {
    Logger.i(TAG, "onAccountsUpdated");
    // Only a non-empty new username re-runs GCM registration; a null or empty one changes nothing
    // here.
    if (newInviUsername != null && newInviUsername.length() > 0) {
      registerGCM();
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // onCreate registers this receiver on every path, including both early stops, so it is always
    // registered when this runs.
    UIEvents.unregisterReceiver(this, mUIFallbackReceiver);
    unregisterSmsReceiver();
    unregisterMmsReceiver();

    // Drivers are not created when onCreate stopped the service early
    if (mMessageDrivers == null) {
      return;
    }
    // Each driver's onDestroy runs in its own try block, so one failure does not skip the rest.
    // Because the array repeats drivers, the Invi driver's onDestroy runs three times and the SMS
    // driver's twice.
    for (BaseMessageDriver dr : mMessageDrivers) {
      try {
        dr.onDestroy();
      } catch (Exception ex) {
        Logger.e(TAG, ex);
      }
    }
  }

  // ////////////////////////////
  // Intent/Starting related
  // ////////////////////////////

  public static final String COMMAND_SEND_MESSAGE = "send_message";
  /**
   * Command names are matched with equals in onStartCommand; the public ones let other classes
   * build their own start intents, while the private ones come only from this class's static
   * helpers.
   */
  public static final String COMMAND_RECEIVE_MESSAGE = "receive_message";
  private static final String COMMAND_NOTIFY = "notify";
  private static final String COMMAND_UPLOAD_PHOTO = "uploadPhoto";
  private static final String COMMAND_JOIN_GROUP = "joinGroup";
  /**
   * EXTRA_MESSAGE carries a JSON string for the notify command but a parcelable MessageDescriptor
   * for the send and receive commands.
   */
  public static final String EXTRA_MESSAGE = "invi.message";
  public static final String EXTRA_COMMAND = "invi.command";
  private static final String EXTRA_GROUP_UUID = "groupUuid";
  private static final String EXTRA_PHOTO_REMOTE_URI = "photoRemoteUri";
  private static final String EXTRA_PHOTO_FILE = "photoLocalUri";
  private static final String EXTRA_PHOTO_REMOTE_BASE_URI = "photoBaseRemoteUri";

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Settings.getGCMRegistrationId();

    Logger.d(TAG, "onStartCommand");
    // Any exception from parsing or dispatch is caught at the end and only logged, so a malformed
    // command is dropped without affecting later ones. That includes JSONException,
    // NumberFormatException and unknown enum names.
    try {
      String command = intent != null ? intent.getStringExtra(EXTRA_COMMAND) : null;
      if (command != null) {
    	  if (command.equals(COMMAND_NOTIFY)) {
          MessageDescriptor incomingDescriptorMessage = null;
          // The notify payload is an object with a "type" string naming a MessageType and a
          // "content" object, as inviNotification builds it; a missing key or unknown type throws
          // and drops the command.
          JSONObject inviNotificationJson = new JSONObject(
              intent.getStringExtra(EXTRA_MESSAGE));
          String type = inviNotificationJson.getString("type");
          MessageType messageType = MessageType.valueOf(type);
          JSONObject contentJSON = inviNotificationJson.getJSONObject("content");
          String remoteUserName = "", groupUuid;
          // The two flags are set by case labels that fall through into the shared handling below
          // them.
          boolean incomingMessageIsGroup = false, isPresenceEnd = false;

          Log.d("JSON", "Incoming: Received message of type" + messageType);
          switch (messageType) {
              // NewGroupMessage marks the message as a group message and falls through, so all
              // four chat types share the same parsing.
              case NewGroupMessage:  incomingMessageIsGroup = true;
              case NewMessage:
              case TEXT:
              case PICTURE:
                  remoteUserName = contentJSON.getString("by");

        		//Capturamos los mensajes que están llegando de uno mismo
        		if(remoteUserName.compareTo(AppModel.username)!=0){
                    // Direct messages are keyed by the sender's name and group messages by
                    // "group_" plus the groupId; for example, groupId 42 gives the channel
                    // "group_42".
                    String channelUuid = remoteUserName;
                    if (incomingMessageIsGroup) {
                        channelUuid = "group_" + contentJSON.getString("groupId");
                    }
        			if(channelUuid != null) {

        				// The inner "type" picks the message kind. The YouTube preview type
        				// becomes a text message holding a link and the picture preview type a
        				// picture message. A value containing "/" becomes an attachment, and
        				// anything else, including an empty type, a plain text message.
        				String typeMessage = contentJSON.optString("type", "");
        				if (!typeMessage.isEmpty() && typeMessage.compareTo(PreviewDescriptor.PreviewType.YOUTUBE_VIDEO.toString()) == 0) {
        					String videoLink = contentJSON.optString("content");
        					String idMessage = contentJSON.optString("id");
                            if (!videoLink.contains("http") && !videoLink.contains("youtu")) { // Content may be only the video ID
                                videoLink = "http://youtu.be/" + videoLink;
                            }
        					if(videoLink != null && idMessage != null) {
        						MessageChannel mChannel = MessageChannel.create(channelUuid);
        						incomingDescriptorMessage = MessageFactory.newTextMessage(remoteUserName, videoLink, mChannel,null);
        						// optString gives "" for a missing id, and Long.valueOf("") throws
        						// NumberFormatException. The outer catch logs it and the message
        						// is dropped.
        						incomingDescriptorMessage.setExternalId(Long.valueOf(idMessage));
        					}


        				} else if (!typeMessage.isEmpty() && typeMessage.compareTo(PreviewDescriptor.PreviewType.PICTURE.toString()) == 0) {
        					if(typeMessage.compareTo(PreviewDescriptor.PreviewType.PICTURE.toString()) == 0) {
        						String photoLocation = contentJSON
        								.optString("content");
        						String idMessage = contentJSON.optString("id");
        						if(photoLocation != null && idMessage != null) {
            						MessageChannel mChannel = MessageChannel.create(channelUuid);
	    							incomingDescriptorMessage = MessageFactory
	    									.newPictureMessage(photoLocation,
	    											remoteUserName, mChannel);
	    							incomingDescriptorMessage.setExternalId(Long.valueOf(idMessage));
        						}
	    					}
        				} else {
    					String content = contentJSON.optString("content");
    					String idMessage = contentJSON.optString("id");
    					if(content != null && idMessage != null) {
    						MessageChannel mChannel = MessageChannel.create(channelUuid);
    						// Any other MIME type is an attachment, and the content is its server URI.
    						incomingDescriptorMessage = typeMessage.contains("/")
    								? MessageFactory.newTextMessage(remoteUserName, "", mChannel,
    										MessageFactory.createAttachment(content, typeMessage, 0, null, null))
    								: MessageFactory
    								.newTextMessage(remoteUserName, content,
    										mChannel,null);
    						incomingDescriptorMessage.setExternalId(Long.valueOf(idMessage));
                        }
        				}
        				// receiveMessage sets the pending-save flag on each built descriptor and
        				// passes it to the driver for its channel type.
        				if(incomingDescriptorMessage != null)
        					receiveMessage(incomingDescriptorMessage);
    				}

                }
                break;

              case GroupEdition:
                  // -1 stands for a missing groupId and a blank name is ignored, so only an
                  // edition carrying both updates the stored group title.
                  int idGroup = contentJSON.optInt("groupId", -1);
                  if(idGroup != -1){
                      String nameGroup = contentJSON.optString("name");
                      if(StringUtils.isNotBlank(nameGroup)){
                          notifyGroupNameEdition(idGroup, nameGroup);
                      }
                  }
                  break;

              case PRESENCE:
              case PresenceEnd:
                  // PRESENCE and PresenceEnd set the end flag and fall through, so their starting
                  // status is NOT_IN_CHAT; the other three presence types start at IN_CHAT.
                  isPresenceEnd = true;
              case Presence:
              case GroupPresence:
              case GroupPresenceEnd:
            	  String presenceAddress = contentJSON.getString("by");

				    // Presence sent by the current user is ignored, as with the chat messages
				    // above.
				    if(presenceAddress.compareTo(AppModel.username) != 0){
                    Status status = (isPresenceEnd ? Status.NOT_IN_CHAT : Status.IN_CHAT);
                    // GroupPresence and GroupPresenceEnd go to notifyGroupPresenceMessage, which
                    // works out its own status. Every other presence type becomes a presence
                    // message on a channel keyed by the sender.
                    boolean groupAndEnd = (messageType.compareTo(MessageType.GroupPresence) == 0  || messageType.compareTo(MessageType.GroupPresenceEnd) == 0);

                    // A "writing" key replaces the in-chat status with TYPING or NOT_TYPING.
                    if(contentJSON.has("writing")){
                      boolean writing = contentJSON.getBoolean("writing");
                      status = Status.NOT_TYPING;
                      if(writing)
                          status = Status.TYPING;
                    }
                    if(!groupAndEnd){
                        String channelUuid = presenceAddress;
                        if (incomingMessageIsGroup) {
                            channelUuid = "group_" + contentJSON.getString("groupId");
                        }
                        if(channelUuid != null) {
                            MessageChannel mChannel = MessageChannel.create(channelUuid);
                            incomingDescriptorMessage = MessageFactory.newPresenceMessage(status, remoteUserName, mChannel);
                            if(incomingDescriptorMessage != null)
                                receiveMessage(incomingDescriptorMessage);
                        }
                    }
                    else {
                        notifyGroupPresenceMessage(messageType, contentJSON.getString("groupId"), contentJSON.getString("by"), contentJSON.optBoolean("writing"));

                    }
                }
				  break;
              case ACK_RECEIVED:
              case DeliveredOneToOneMessage:
                  // The "by" user names both the acknowledging party and the channel. The id is
                  // parsed as in chat messages, so a missing id throws and is logged.
                  remoteUserName = contentJSON.getString("by");
                  if(remoteUserName.compareTo(AppModel.username) != 0){
                      String messageId = contentJSON.optString("id");
                      if(messageId != null) {
                          MessageChannel mChannel = MessageChannel.create(remoteUserName);
                          incomingDescriptorMessage = MessageFactory.newAckReceivedMessage(remoteUserName, Long.valueOf(messageId), mChannel);
                      }
                      if(incomingDescriptorMessage != null)
                          receiveMessage(incomingDescriptorMessage);
                  }
                  break;

              case ReadOneToOneMessage:
              case ReadGroupMessage:
                  // Read receipts for one-to-one and group messages are both put on a channel
                  // keyed by the reading user.
                  remoteUserName = contentJSON.getString("by");
                  if(remoteUserName.compareTo(AppModel.username) != 0){
                      String messageId = contentJSON.optString("id");
                      if(messageId != null) {
                          groupUuid = remoteUserName;
                          MessageChannel mChannel = MessageChannel.create(groupUuid);
                          incomingDescriptorMessage = MessageFactory.newMessageReadMessage(remoteUserName, Long.valueOf(messageId), mChannel);
                      }
                      if(incomingDescriptorMessage != null)
                          receiveMessage(incomingDescriptorMessage);
                  }
                  break;


              case UserRegistration:
                  // Both keys are required. The new user is dispatched through UIEvents and then
                  // handed to a UserRegistrationTask on the thread pool.
                  String newUserId = contentJSON.getString("userId");
                  String newUserMsisdn = contentJSON.getString("phoneNumber");
                  UIEvents.dispatchResyncUsers(newUserMsisdn, newUserId);
                  showUserRegistrationNotification(newUserId, newUserMsisdn);
                  break;
              // Group management
              case GroupMemberLeaving:
                // Leaving and removal produce a system message only when the driver's
                // groupMemberLeavingOrRemoved returns true. A group removal always goes to
                // notifyGroupSystemMessage, which skips it when the current user did the removing.
                if(mInviMessageDriver.groupMemberLeavingOrRemoved(contentJSON))
                  notifyGroupSystemMessage(messageType, contentJSON);
                break;
              case GroupRemoval:
                  notifyGroupSystemMessage(messageType, contentJSON);
                  break;
              case GroupMemberRemoval:
                  if(mInviMessageDriver.groupMemberLeavingOrRemoved(contentJSON))
                    notifyGroupSystemMessage(messageType, contentJSON);
                  break;
              // The driver receives the content JSON as UTF-8 bytes in Base64, the same form used
              // for invitations below.
              case GroupMemberJoining:
                  // Add user to database and show notification
                  mInviMessageDriver.groupMemberJoining(Base64.encodeToString(contentJSON.toString().getBytes("UTF-8"), Base64.DEFAULT));
                  // Show notification
                  notifyGroupSystemMessage(messageType, contentJSON);
                  break;
              case GroupInvitation:
                  // Invitations go only to the driver; no system message is shown from here.
                  mInviMessageDriver.groupInvitation(Base64.encodeToString(contentJSON.toString().getBytes("UTF-8"), Base64.DEFAULT));
                  break;
              default:
                break;

          }
        } else if (command.equals(COMMAND_JOIN_GROUP)) {
          intent.getStringExtra(EXTRA_GROUP_UUID);
        } else if (command.equals(COMMAND_UPLOAD_PHOTO)) {
          // The local path and both remote URIs come from the extras set in uploadPhoto and pass
          // to the Invi driver unchanged.
          String photoRemoteUri = intent.getStringExtra(EXTRA_PHOTO_REMOTE_URI);
          String photoFilePath = intent.getStringExtra(EXTRA_PHOTO_FILE);
          String baseUri = intent.getStringExtra(EXTRA_PHOTO_REMOTE_BASE_URI);
          mInviMessageDriver.uploadPhoto(photoRemoteUri, photoFilePath,
                  baseUri);
        } else if (command.equals(COMMAND_SEND_MESSAGE)){
          // A missing extra gives null, which validateOutgoingMessage rejects here and
          // receiveMessage fails on below; both cases are only logged.
          MessageDescriptor md = intent.getParcelableExtra(EXTRA_MESSAGE);
          sendMessage(md);
        } else if (command.equals(COMMAND_RECEIVE_MESSAGE)){
          MessageDescriptor md = intent.getParcelableExtra(EXTRA_MESSAGE);
          receiveMessage(md);
        }
      }
    } catch (Exception e) {
      Logger.e(TAG, e);
    }

    // START_STICKY asks Android to recreate the service after it is killed, and such a restart may
    // deliver a null intent, which the null check above turns into a no-op.
    return START_STICKY;
  }


    /**
     * Uses THREAD_POOL_EXECUTOR so the task runs alongside other AsyncTasks instead of waiting
     * behind them on the default serial executor.
     */
    private void showUserRegistrationNotification(String newUserId, String userMsisdn) {
        UserRegistrationTask task = new UserRegistrationTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, newUserId, userMsisdn);
    }

    /**
     * DBIntentService writes the new name as the "chat_title" value of the group thread with this
     * id, which keeps the database write out of this service.
     */
    private void notifyGroupNameEdition(int groupId, String groupName){
        ContentValues values = new ContentValues();
        values.put("chat_title", groupName);
        startService(new Intent(this, DBIntentService.class).
                setAction(IntentConsts.DB.ACTION_UPDATE_GROUP_THREAD).putExtra(
                IntentConsts.EXTRA_GROUP_ID, groupId).
                putExtra(IntentConsts.DB.EXTRA_VALUES, values));
    }

    /**
     * GroupPresenceEnd maps to NOT_IN_CHAT. GroupPresence maps to TYPING or NOT_TYPING by
     * isWriting, or to IN_CHAT when it is null, and any other type to NOT_IN_CHAT. The message is
     * addressed by group id and sender.
     */
    private void notifyGroupPresenceMessage(MessageType messageType, String groupId, String from, Boolean isWriting) throws JSONException {
        String channel = "group_" + groupId;
        MessageDescriptor message;
        Status status;

        MessageChannel mChannel = MessageChannel.create(channel);
        if(messageType.compareTo(MessageType.GroupPresenceEnd) == 0){
            status = Status.NOT_IN_CHAT;
        } else if(messageType.compareTo(MessageType.GroupPresence) == 0){
            if(isWriting != null) {
                if(isWriting)
                    status = Status.TYPING;
                else
                    status = Status.NOT_TYPING;
            }
            else
                status = Status.IN_CHAT;
        } else {
            status = Status.NOT_IN_CHAT;

        }
        message = MessageFactory.newGroupPresenceMessage(status, groupId, from);

        if(message != null)
            receiveMessage(message);

    }

  /**
   * Parsing and display-name lookups run on the thread pool, and onPostExecute delivers the
   * descriptor on the main thread. The JSON and the type travel as params[0] and params[1], in
   * that order.
   */
  private void notifyGroupSystemMessage(final MessageType type, JSONObject contentJSON) throws JSONException {
      new AsyncTask<Object, Void, MessageDescriptor>(){
          @Override
          protected MessageDescriptor doInBackground(Object[] params) {
              MessageDescriptor descriptor = null;
              try {
                  JSONObject contentJSON = (JSONObject) params[0];
                  MessageType messageType = (MessageType) params[1];
                  String groupId = contentJSON.getString("groupId");
                  JSONObject memberJSON = contentJSON.optJSONObject("member");
                  JSONObject byJSON = contentJSON.optJSONObject("by");
                  UserDescriptorProto member = null;
                  UserDescriptorProto by = null;
                  // A display name from the local user table replaces the one built from JSON when
                  // it is not blank, so a stored name wins over the server's first and last name.
                  if (memberJSON != null) {
                      member = createUserFromJson(memberJSON);
                      String displayName = DatabaseHelper.getInstance().getInviUserDisplayNameByUserId(member.getUserName());
                      if(StringUtils.isNotBlank(displayName))
                          member.setDisplayName(displayName);
                  }
                  if (byJSON != null) {
                      by = createUserFromJson(byJSON);
                      String displayName = DatabaseHelper.getInstance().getInviUserDisplayNameByUserId(by.getUserName());
                      if(StringUtils.isNotBlank(displayName))
                          by.setDisplayName(displayName);
                  }
                  // A removal made by the current user, matched case-insensitively against
                  // Settings.getUserId(), yields no message; every other event type yields one.
                  if (messageType.compareTo(MessageType.GroupRemoval) == 0) {
                      if (by != null && by.getUserName().equalsIgnoreCase(Settings.getUserId())) {
                          // If i'm the one that left the group
                          // Do Nothing
                      } else
                          descriptor = MessageFactory.newGroupSystemMessage(messageType, groupId, by, member);
                  } else {
                      descriptor = MessageFactory.newGroupSystemMessage(messageType, groupId, by, member);
                  }
              } catch (JSONException e) {
                  e.printStackTrace();
              }

              return descriptor;
          }

          @Override
          protected void onPostExecute(MessageDescriptor messageDescriptor){
              if(messageDescriptor != null)
                  receiveMessage(messageDescriptor);
          }
      }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentJSON, type);


  }

  /**
   * userId and phoneNumber are required and throw when absent, while the names are optional. The
   * result is, for example, "Ana Ruiz", or "Ana " with a trailing space when only the first name
   * is present, or an empty string when neither is.
   */
  private UserDescriptorProto createUserFromJson(JSONObject memberJSON) throws JSONException {
    UserDescriptorProto udp = new UserDescriptorProto();
    udp.setUserName(memberJSON.getString("userId"));
    udp.setPhoneNumber(memberJSON.getString("phoneNumber"));
    String firstname = memberJSON.optString("firstName");
    String lastname = memberJSON.optString("lastName");
    StringBuilder sb = new StringBuilder();

    if (!StringUtils.isEmpty(firstname))
        sb.append(firstname).append(' ');
    if (!StringUtils.isEmpty(lastname))
        sb.append(lastname);

    udp.setDisplayName(sb.toString());
    return udp;
  }

  // ////////////////////////////
  // Binding
  // ////////////////////////////
  public class LocalBinder extends Binder {
    /**
     * Local binding only: clients in the same process get this service object and call sendMessage
     * and the other public methods on it directly.
     */
    public InviService getService() {
      return InviService.this;
    }
  }

  @Override
  public IBinder onBind(Intent intent) {
    return mServiceBinder;
  }

  /**
   * Sends message to the correct channel
   */
  public synchronized void sendMessage(final MessageDescriptor message) {
    // Validation failures and driver exceptions are logged, not thrown, so no caller learns that a
    // send was rejected. The synchronized lock serializes sends from bound clients, start commands
    // and the background resend job.
    try {
      validateOutgoingMessage(message);
      message.setFlag(MessageDescriptor.FLAG_PENDING_SAVE);
      
      // The channel type indexes mMessageDrivers, so the message's channel alone decides which
      // driver sends it.
      mMessageDrivers[message.getMessageChannel().getType()].sendMessage(message);
    } catch (Exception e) {
      Logger.e(TAG, e);
    }
  }

  /**
   * Read receipts and MMS downloads skip the channel lookup and go to the Invi and SMS drivers
   * respectively, under the same lock as sendMessage.
   */
  public synchronized void sendReadMessage(final MessageDescriptor message){
    mInviMessageDriver.enqueueReadSend(message);
  }

  public synchronized void downloadMms(final MessageDescriptor message){
    mSmsMessageDriver.enqueueMessageForMediaDownload(message);
  }

  private void validateOutgoingMessage(MessageDescriptor message) {
    if(message == null)
      throw new IllegalArgumentException("null message");
    if(message.getMessageChannel() == null)
      throw new IllegalArgumentException("null messageChannel");
  }

  /**
   * Runs once per full onCreate as a background job. It loads the stored NOT_SENT messages and
   * resends only those on the INVI channel through sendMessage, leaving other channels' unsent
   * messages untouched. A failure while loading is logged and the job ends.
   */
  private class LoadPreSentMessagesJob extends AsyncTaskExecutor.InviBackgroundJob<Void> {
    @Override
    protected Void onExecute() {
      try {
        // Load all pending messages that weren't sent successfully
        DatabaseHelper dbHelper = DatabaseHelper.getInstance();
        ArrayList<MessageDescriptor> l = dbHelper.loadAllMessages(-1L,
            MessageDeliveryStatus.NOT_SENT, 0L, 0);
        for (MessageDescriptor md : l) {
          if (md.getMessageChannel().getType() == MessageDescriptor.MessageChannelType.INVI) {
            sendMessage(md);
          }
        }
      } catch (Exception e) {
        Logger.e(TAG, e);
      }

      return null;
    }
  }

  /**
   * An intent with no command only makes sure the service is running; onStartCommand does nothing
   * else with it.
   */
  public static void start(final Context c) {
    final Intent starter = new Intent(c, InviService.class);
    c.startService(starter);
  }

  /**
   * Sends the push payload as a string under EXTRA_MESSAGE; it must hold the "type" and "content"
   * keys that onStartCommand reads.
   */
  public static void notify(final Context c, JSONObject p) {
    final Intent starter = new Intent(c, InviService.class)
        .putExtra(EXTRA_COMMAND, COMMAND_NOTIFY)
        .putExtra(EXTRA_MESSAGE, p.toString());
    c.startService(starter);
  }

  /**
   * Hands a message that arrived outside the app's server (SMS, MMS) to its channel's driver.
   */
  public static void receive(final Context c, MessageDescriptor message) {
    c.startService(new Intent(c, InviService.class)
        .putExtra(EXTRA_COMMAND, COMMAND_RECEIVE_MESSAGE)
        .putExtra(EXTRA_MESSAGE, message));
  }

  public static void joinGroup(final Context c, final String groupUuid) {
    final Intent starter = new Intent(c, InviService.class)
        .putExtra(EXTRA_COMMAND, COMMAND_JOIN_GROUP)
        .putExtra(EXTRA_GROUP_UUID, groupUuid);

    c.startService(starter);
  }

  /**
   * Builds the same {type, content} shape that the notify command parses, using the enum name so
   * MessageType.valueOf can read it back. A JSONException is only printed, and the intent is still
   * sent.
   */
  public static void inviNotification(final Context c, MessageType t,
      JSONObject content) {
    JSONObject o = new JSONObject();
    try {
      o.put("type", t.toString());
      o.put("content", content);
    } catch (JSONException e) {
      e.printStackTrace();
    }

    final Intent starter = new Intent(c, InviService.class)
        .putExtra(EXTRA_COMMAND, COMMAND_NOTIFY)
        .putExtra(EXTRA_MESSAGE, o.toString());

    c.startService(starter);
  }

  /**
   * localFile must not be null, since its absolute path is read here on the caller's thread.
   */
  public static void uploadPhoto(final Context c, final String remoteUri,
      final String remoteBaseUri, final File localFile) {
    final Intent starter = new Intent(c, InviService.class)
        .putExtra(EXTRA_COMMAND, COMMAND_UPLOAD_PHOTO)
        .putExtra(EXTRA_PHOTO_REMOTE_URI, remoteUri)
        .putExtra(EXTRA_PHOTO_REMOTE_BASE_URI, remoteBaseUri)
        .putExtra(EXTRA_PHOTO_FILE, localFile.getAbsolutePath());

    c.startService(starter);
  }

  /**
   * Hands an incoming message to the driver of its channel
   */
  public void receiveMessage(MessageDescriptor message) {
    try {
      message.setFlag(MessageDescriptor.FLAG_PENDING_SAVE);
      
      // Unlike sendMessage, this method is not synchronized and does not validate, so a null
      // message or channel throws inside the try and is only logged.
      mMessageDrivers[message.getMessageChannel().getType()].receiveMessage(message);
    } catch (Exception e) {
      Logger.e(TAG, e);
    }
  }

  private void validateIncomingMessage(MessageDescriptor message) {
  }
}
