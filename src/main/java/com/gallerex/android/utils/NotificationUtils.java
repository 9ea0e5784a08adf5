/*
 * Builds and posts chat message notifications and plays notification sounds. For each incoming
 * message, notify(MessageDescriptor, ThreadDescriptor, boolean) works out the title, ticker and
 * text, and for a thread with several unread messages it collects inbox lines from the database.
 * It then loads the sender's thumbnail through Picasso, cropped to a circle. Either the loaded
 * bitmap or, on failure, the default chat photo is handed to the low-level notify, which assembles
 * a NotificationCompat notification. Every notification uses id 1 with the thread's unique address
 * id as tag, so each thread keeps one notification that later messages replace and cancel removes.
 */
package com.gallerex.android.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageType;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.transformations.CircleTransformation;
import com.gallerex.android.utils.images.UriHelper;
import com.gallerex.android.utils.simplifiers.SimpleTarget;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;

public class NotificationUtils {

  private static final String TAG = "NotificationUtils";
  /**
   * Kept in a static field so the Picasso target stays strongly referenced until the image load
   * calls back. A newer call replaces the previous target.
   */
  private static SimpleTarget imageTarget;
  private static long lastDayDateLimit = 60 * 60 * 24 * 1000;
  /**
   * No initial delay, then 300 ms of vibration.
   */
  private static final long[] VIBRATION_PATTERN = {0, 300};

  public static PendingIntent getChatActivityIntent(Context context, ThreadDescriptor td, MessageChannel channel) {
    Intent intent = IntentUtils.getChatActivityIntent(context, td, channel);
    // The thread id is the request code, so each thread's notification opens its own chat;
    // FLAG_ONE_SHOT lets the intent be sent only once.
    return PendingIntent.getActivity(context, td != null ? (int) td.getId() : 0, intent, PendingIntent.FLAG_ONE_SHOT);
  }

  /**
   * The user descriptor's hash code serves as the request code. A null user gets 0.
   */
  public static PendingIntent getChatActivityIntent(Context context, UserDescriptor ud, MessageChannel channel) {
    Intent intent = IntentUtils.getChatActivityIntent(context, ud, channel);
    return PendingIntent.getActivity(context, ud != null ? ud.hashCode() : 0, intent, PendingIntent.FLAG_ONE_SHOT);
  }

  public static void notify(MessageDescriptor messageDescriptor, ThreadDescriptor threadDescriptor) {
    notify(messageDescriptor, threadDescriptor, true);
  }

  public static void notify(final MessageDescriptor messageDescriptor, final ThreadDescriptor threadDescriptor,
      final boolean withSound) {
    Context context = InviApplication.getInstance();
    final PendingIntent pendingIntent = NotificationUtils.getChatActivityIntent(context, threadDescriptor,
        messageDescriptor.getMessageChannel());
    String messageContent = messageDescriptor.getNotificationsSnippet();
    String unreadCount = "";

    // Fallback large icon, used only when the sender thumbnail fails to load.
    final Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(),
        R.drawable.ic_default_chat_photo);

    String tempTitle;
    String tempTickerText;
    // Group chats show the chat title, or the member list when there is none. System events such
    // as invitations, joins, leaves and removals are shown as they are. Other messages get a
    // "sender: " prefix in both the ticker and the content text.
    if (threadDescriptor != null && threadDescriptor.isGroup()) {
      unreadCount = threadDescriptor.getUnreadMessageCount() + "";
      if (threadDescriptor.hasChatTitle()) {
        tempTitle = threadDescriptor.getChatTitle();
      } else {
        tempTitle = threadDescriptor.getGroupMembersAsString();
      }
      if (messageDescriptor.getType() == MessageType.GroupInvitation
          || messageDescriptor.getType() == MessageType.GroupMemberJoining
          || messageDescriptor.getType() == MessageType.GroupMemberLeaving
          || messageDescriptor.getType() == MessageType.GroupMemberRemoval
          || messageDescriptor.getType() == MessageType.GroupRemoval) {
        tempTickerText = messageContent;
      } else {
        tempTickerText = messageDescriptor.getSenderDisplayName() + ": " + messageContent;
        messageContent = tempTickerText;
      }
    } else {
      // For one-to-one chats the sender name becomes the title, with a generic "new message"
      // string when the name is null. The unread count stays empty when there is no thread.
      if (threadDescriptor != null) {
        unreadCount = threadDescriptor.getUnreadMessageCount() + "";
      }
      if (messageDescriptor.getSenderDisplayName() != null) {
        tempTitle = messageDescriptor.getSenderDisplayName();
        tempTickerText = tempTitle + ": " + messageContent;
      } else {
        tempTitle = context.getString(R.string.notification_title_new_message);
        tempTickerText = messageContent;
      }
    }

    final String tag;
    final String[] events;
    if (threadDescriptor != null) {
      tag = threadDescriptor.getUniqueAddressId();
      // With more than one unread message, loads up to the unread count of messages from offset 0
      // and turns each into an inbox line. For example, 3 unread group messages give 3 lines such
      // as "Sender: hello", and direct-chat lines are prefixed with "* ". Events stay null
      // otherwise, so no inbox style is applied.
      if (threadDescriptor.getUnreadMessageCount() > 1) {
        ArrayList<MessageDescriptor> messages = DatabaseHelper.getInstance().loadAllMessages(threadDescriptor, 0,
            threadDescriptor.getUnreadMessageCount());
        events = new String[messages.size()];
        for (int i = 0; i < messages.size(); i++) {
          MessageDescriptor messgaeEvent = messages.get(i);
          String messageContentEvent = messgaeEvent.getNotificationsSnippet();
          if (threadDescriptor.isGroup()) {
            if (messgaeEvent.getType() == MessageType.GroupInvitation
                || messgaeEvent.getType() == MessageType.GroupMemberJoining
                || messgaeEvent.getType() == MessageType.GroupMemberLeaving
                || messgaeEvent.getType() == MessageType.GroupMemberRemoval
                || messgaeEvent.getType() == MessageType.GroupRemoval) {
              // Nothing to change
            } else {
              messageContentEvent = messgaeEvent.getSenderDisplayName() + ": " + messageContentEvent;
            }
          } else {
            messageContentEvent = "* " + messageContentEvent;
          }
          events[i] = messageContentEvent;
        }
      } else {
        events = null;
      }
    } else {
      tag = null;
      events = null;
    }

    // Final copies are needed because both anonymous callbacks below capture these values.
    final String tempMessageContent = messageContent;
    final String tempUnreadCount = unreadCount;
    RequestCreator requestCreator = InviPicasso.get().load(
        UriHelper.getUserThumbPhotoUri(messageDescriptor.getSenderUsername()));
    requestCreator.transform(new CircleTransformation());
    // Both callbacks post the same notification and differ only in the large icon. The sound URI
    // is included only when withSound is set.
    imageTarget = new SimpleTarget() {

      @Override
      public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        NotificationUtils.notify(
            R.drawable.ic_notification,
            tempTickerText,
            tempTitle,
            tempMessageContent,
            tag,
            pendingIntent,
            withSound ? messageDescriptor.getMessageChannel().getNotificationSoundUri() : null,
            bitmap,
            tempUnreadCount,
            events);
      }

      @Override
      public void onBitmapFailed(Drawable errorDrawable) {
        NotificationUtils.notify(
            R.drawable.ic_notification,
            tempTickerText,
            tempTitle,
            tempMessageContent,
            tag,
            pendingIntent,
            withSound ? messageDescriptor.getMessageChannel().getNotificationSoundUri() : null,
            largeIcon,
            tempUnreadCount,
            events);
      }
    };
    requestCreator.into(imageTarget);
  }

  /**
   * Same as the full overload, without a custom style.
   */
  public static void notify(int icon, String tickerText, final String title, final String message, final String tag,
      PendingIntent pi, Uri uri, Bitmap largeIcon, String unreadCount, String[] events) {
    notify(icon, tickerText, title, message, tag, pi, null, uri, largeIcon, unreadCount, events);
  }

  public static void notify(int icon, String tickerText, final String title, final String message, final String tag,
      PendingIntent pi, NotificationCompat.Style style, Uri uri, Bitmap largeIcon, String unreadCount,
      String[] events) {
    Context context = InviApplication.getInstance();
    // Auto-cancel removes the notification when tapped. The LED is set to 0xFF00FF, flashing 500
    // ms on and 2000 ms off.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setContentTitle(title)
        .setContentText(message)
        .setTicker(tickerText)
        .setSmallIcon(icon).setAutoCancel(true)
        .setLights(0xFF00FF, 500, 2000)
        .setContentIntent(pi);

    // The content info counter is shown only when the unread count is non-blank. For example, it
    // is "" when there is no thread.
    if (!org.apache.commons.lang3.StringUtils.isBlank((unreadCount))) {
      builder.setContentInfo(unreadCount);
    }

    if (largeIcon != null) {
      builder.setLargeIcon(largeIcon);
    }

    if (style != null) {
      builder.setStyle(style);
    }

    if (uri != null) {
      builder.setSound(uri);
    }

    // Vibration needs both the app setting and device support. Otherwise vibration is set to null.
    if (AppModel.notificationVibrationEnabled && InviApplication.getInstance().canVibrate()) {
      builder.setVibrate(VIBRATION_PATTERN);
    } else {
      builder.setVibrate(null);
    }

    builder.setPriority(NotificationCompat.PRIORITY_HIGH);

    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    // An inbox list replaces any style passed in, with a summary such as "4 new messages". The
    // existing notification with the same tag is cancelled first.
    if (events != null) {
      NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
      inboxStyle.setBigContentTitle(title);

      inboxStyle.setSummaryText(events.length + " new messages");

      for (int i = 0; i < events.length; i++) {
        inboxStyle.addLine(events[i]);
      }

      builder.setStyle(inboxStyle);
      nm.cancel(tag, 1);
    }

    // Tag plus the fixed id 1 identifies the notification, so a null tag shares one slot among all
    // thread-less notifications.
    nm.notify(tag, 1, builder.build());
  }

  /**
   * Removes the notification posted for this thread by using the same tag and id 1.
   * threadDescriptor must not be null.
   */
  public static void cancel(ThreadDescriptor threadDescriptor) {
    NotificationManager nm = (NotificationManager) InviApplication.getInstance().getSystemService(
        Context.NOTIFICATION_SERVICE);
    nm.cancel(threadDescriptor.getUniqueAddressId(), 1);
  }

  /**
   * Falls back to the system default notification sound when the string is null. If parsing
   * throws, the error is logged and the default is kept.
   */
  public static Uri getNotificationSoundUri(String notificationSoundUriStr) {
    Uri notificationSound = Settings.System.DEFAULT_NOTIFICATION_URI;

    if (notificationSoundUriStr != null) {
      try {
        notificationSound = Uri.parse(notificationSoundUriStr);
      } catch (Exception e) {
        Logger.e(TAG, e);
      }
    }

    return notificationSound;
  }

  /**
   * Plays the channel's sound once. It vibrates when the setting is enabled, without the device
   * check used by notify. Any exception, such as a null ringtone, is only logged.
   */
  public static void playNotificationForChannel(MessageChannel channel) {
    try {
      Uri soundUri = channel.getNotificationSoundUri();

      Ringtone ringtone = RingtoneManager.getRingtone(InviApplication.getInstance(), soundUri);
      ringtone.play();

      if (AppModel.notificationVibrationEnabled) {
        InviApplication.getInstance().vibrate(400);
      }
    } catch (Exception e) {
      Logger.e(TAG, e);
    }
  }

}
