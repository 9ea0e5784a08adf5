/*
 * Process-wide static state. init reads the default SharedPreferences into public static fields,
 * using a fixed default when a key is absent. The setters turn raw string preference values into
 * the booleans and input flags the rest of the app reads. The fields are plain statics with no
 * locking. Until init runs they hold Java defaults (false, null, 0), apart from the few fields
 * given initial values.
 */
package com.gallerex.android.model;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.InputType;

import com.gallerex.android.InviApplication;
import com.gallerex.android.chat.driver.sms.mms.APN;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.utils.NotificationUtils;

/**
 * In-memory copy of the app's state and preferences, read throughout the app. init loads the
 * preferences; the settings screens update the fields on each change. username and authToken are
 * filled in by InviAccountManager.
 */
public class AppModel {

	/**
	 * Values of the enterKeyFunctionality preference.
	 */
	private static final String ENTER_KEY_SEND = "send";
	/**
	 * Also the default that init passes for this preference.
	 */
	private static final String ENTER_KEY_NEWLINE = "newline";

	/**
	 * Value of the sendMediaAsLinks and googleVoiceOutgoingMessages preferences that turns them
	 * on; any other value ("never") turns them off.
	 */
	private static final String ALWAYS = "always";

	public static String username;
	public static String authToken;

	/**
	 * Null until some code assigns it.
	 */
	public static ThreadDescriptor currentChatThread;
	/**
	 * Starts true, and nothing in this class changes it.
	 */
	public static boolean syncAllowed = true;

	public static Uri notificationSoundUri;
	public static Uri smsNotificationSoundUri;
	public static boolean notificationVibrationEnabled;
	public static boolean screenOnPopups;
	public static boolean screenOffPopups;
	public static boolean popupPrivacyMode;
	/**
	 * Milliseconds before a lock-screen popup hides itself.
	 */
	public static int screenOffPopupTimeout = 10000;

	public static boolean receiveSmsMessages;
	public static boolean receiveMmsMessages;
	public static boolean preventDuplicateSmsNotifications;
	public static boolean preventDuplicateMmsNotifications;
	public static boolean smsDeliveryReportsEnabled;
	public static boolean mirrorSmsMessagesToNative;
	public static boolean sendMediaAsLinks;
	public static boolean automaticallyDownloadMms;
	/**
	 * init overwrites this from the preference, using false when the key is unset.
	 */
	public static boolean autoSwitchTo3G = false;
	/**
	 * Read from stored settings in init. It stays null when nothing is stored and no carrier
	 * preset matches.
	 */
	public static APN mmsApn;
	public static boolean googleVoiceReceiveEnabled;
	public static boolean sendAllSmsMessagesViaGoogleVoice;

	public static boolean showOnlyMobilePhoneNumbers;
	public static String inboxSwipeLeftAction;
	public static String inboxSwipeRightAction;

	public static boolean chatVibrationEnabled;
	public static boolean chatVisibilityEnabled;
	/**
	 * InputType flags for the chat field, rebuilt by setEnterKeyFunctionality. They are 0 until
	 * init runs.
	 */
	public static int chatInputTypeFlags;

	/**
	 * ARGB colours chosen by resetTheme according to the theme setting.
	 */
	public static int backgroundColor;
	public static int imagePlaceholderColor;

	public static void init(InviApplication application) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(application);

		resetTheme();

		notificationSoundUri = NotificationUtils.getNotificationSoundUri(sp.getString(Settings.KEY_NOTIFICATION_SOUND, null));
		smsNotificationSoundUri = NotificationUtils.getNotificationSoundUri(sp.getString(Settings.KEY_SMS_NOTIFICATION_SOUND, null));
		notificationVibrationEnabled = sp.getBoolean(Settings.KEY_NOTIFICATION_VIBRATION, true);
		screenOnPopups = sp.getBoolean(Settings.KEY_SCREEN_ON_POPUPS, true);
		screenOffPopups = sp.getBoolean(Settings.KEY_SCREEN_OFF_POPUPS, true);
		popupPrivacyMode = sp.getBoolean(Settings.KEY_POPUP_PRIVACY_MODE, false);

		receiveSmsMessages = sp.getBoolean(Settings.KEY_RECEIVE_SMS_MESSAGES, true);
		receiveMmsMessages = sp.getBoolean(Settings.KEY_RECEIVE_MMS_MESSAGES, true);
		preventDuplicateSmsNotifications = sp.getBoolean(Settings.KEY_PREVENT_DUPLICATE_SMS_NOTIFICATIONS, false);
		preventDuplicateMmsNotifications = sp.getBoolean(Settings.KEY_PREVENT_DUPLICATE_MMS_NOTIFICATIONS, false);
		smsDeliveryReportsEnabled = sp.getBoolean(Settings.KEY_SMS_DELIVERY_REPORTS_ENABLED, false);
		mirrorSmsMessagesToNative = sp.getBoolean(Settings.KEY_MIRROR_SMS_TO_NATIVE, false);
		// String preferences go through the same setters, so a missing value (null) turns the
		// option off.
		setSendMediaAsLinks(sp.getString(Settings.KEY_SEND_MEDIA_AS_LINKS, null));
		automaticallyDownloadMms = sp.getBoolean(Settings.KEY_AUTOMATICALLY_DOWNLOAD_MMS, true);
		autoSwitchTo3G = sp.getBoolean(Settings.KEY_AUTO_SWITCH_TO_3G, false);
		mmsApn = Settings.getApn(true);
		// Inference is tried only when no APN is stored, so a saved APN always takes precedence
		// over a carrier preset.
		if (mmsApn == null) {
			// Sets mmsApn itself when the operator matches a carrier preset.
			Settings.inferApnSettings();
		}
		googleVoiceReceiveEnabled = sp.getBoolean(Settings.KEY_GOOGLE_VOICE_RECEIVE_ENABLED, false);
		setSendAllSmsMessagesViaGoogleVoice(sp.getString(Settings.KEY_GOOGLE_VOICE_OUTGOING_MESSAGES, null));

		showOnlyMobilePhoneNumbers = sp.getBoolean(Settings.KEY_SHOW_ONLY_MOBILE_NUMBERS, false);
		inboxSwipeLeftAction = sp.getString(Settings.KEY_SWIPE_LEFT_ACTION, null);
		inboxSwipeRightAction = sp.getString(Settings.KEY_SWIPE_RIGHT_ACTION, null);

		chatVibrationEnabled = sp.getBoolean(Settings.KEY_CHAT_VIBRATION_ENABLED, true);
		chatVisibilityEnabled = sp.getBoolean(Settings.KEY_CHAT_VISIBILITY_ENABLED, true);
		// With no stored choice, Enter adds a new line.
		setEnterKeyFunctionality(sp.getString(Settings.KEY_ENTER_KEY_FUNCTIONALITY, ENTER_KEY_NEWLINE));
	}

	/**
	 * Sets the colours of the theme the blackTheme preference selects.
	 */
	public static void resetTheme() {
		// Every theme that is not white gets the dark background and the dark grey placeholder.
		if (Settings.isWhiteTheme()) {
			backgroundColor = Color.WHITE;
			imagePlaceholderColor = 0xFFE0E0E0;
		} else {
			backgroundColor = Color.BLACK;
			imagePlaceholderColor = 0xFF303030;
		}
	}

	/**
	 * With "send" the chat input is one line and Enter sends; with "newline" Enter starts a new
	 * line.
	 */
	public static void setEnterKeyFunctionality(String value) {
		// These base flags apply in every mode: a text field with sentence capitalisation and
		// autocorrect.
		int flags = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
				| InputType.TYPE_TEXT_FLAG_AUTO_CORRECT;
		// Any value other than exactly "send", including null or an unknown string, adds the
		// multi-line flag. "send" leaves only TEXT, CAP_SENTENCES and AUTO_CORRECT.
		if (!ENTER_KEY_SEND.equals(value)) {
			flags |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		chatInputTypeFlags = flags;
	}

	public static void setSendMediaAsLinks(String value) {
		// The constant is the receiver, so the test is null-safe and exact: "Always" and null both
		// give false.
		sendMediaAsLinks = ALWAYS.equals(value);
	}

	public static void setSendAllSmsMessagesViaGoogleVoice(String value) {
		// Same rule as setSendMediaAsLinks: only the exact value "always" turns this on.
		sendAllSmsMessagesViaGoogleVoice = ALWAYS.equals(value);
	}
}
