/*
 * Persists app-wide settings, account state and one-time flags as typed values in the
 * application's default SharedPreferences, each read with a fixed default when the key is absent.
 * Static accessors share one Context in sContext, set by init or setContext, which must run before
 * any accessor that reads it. Some accessors use InviApplication.getInstance() or a passed Context
 * instead; the default preferences file belongs to the app package, so they all reach the same
 * store. Writes go through commit, so each setter blocks until the value is stored. Two derived
 * flows sit on top: carrier APN inference from telephony names, and expiry of the stored GCM
 * registration id by app version and age.
 */
package com.gallerex.android.model;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.chat.driver.sms.mms.APN;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.utils.Logger;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static state and static methods; no code in this class creates an instance.
 */
public class Settings {

	private static final String TAG = "Settings";

	/**
	 * Shared by most accessors below; holds whatever Context was last given to init or setContext,
	 * and stays null until one of them runs.
	 */
	private static Context sContext;
	/**
	 * Private key read and written only by the GCM registration id methods below, which also stamp
	 * KEY_REG_ID_APP_VERSION and KEY_LAST_GCM_REGISTRATION_TIME next to it.
	 */
	private static final String KEY_REGISTRATION_ID = "regId";
	
	/**
	 * The three APN keys hold the MMSC, proxy and port as strings; setApnSettings writes them
	 * together and getApn reads them back, parsing the port.
	 */
	public static final String KEY_APN_MMSC = "apnMMSC";
	public static final String KEY_APN_PROXY = "apnProxy";
	public static final String KEY_APN_PROXY_PORT = "apnProxyPort";
	/**
	 * Holds the raw string from carrier_preset_values chosen by inferApnSettings, the same string
	 * that APN.fromString then parses.
	 */
	public static final String KEY_CARRIER_PRESET = "carrierPreset";
	
	/**
	 * App version recorded with each registration id; getGCMRegistrationId treats a mismatch with
	 * the running version as a stale id.
	 */
	public static final String KEY_REG_ID_APP_VERSION = "regIdAppVersion";
	
	/**
	 * Wall-clock millis of the last registration id write; an absent key reads as 0, which makes
	 * any id look more than a day old.
	 */
	public static final String KEY_LAST_GCM_REGISTRATION_TIME = "lastRegistrationTime";
	
	public static final String KEY_APP_VERSION = "appVersion";
	
	public static final String KEY_REGISTRATION_SKIPPED = "registrationSkipped";
	
	public static final String KEY_WELCOME_MESSAGE_SENT = "welcomeMessageSent";
	
	/**
	 * Only a prefix: setLastRequestTime and getLastRequestTime append the request type, so each
	 * type keeps its own timestamp under a separate key.
	 */
	public static final String KEY_LAST_REQUEST_TIME = "lastSmsRequestTime";
	
	public static final String KEY_EMOJI_SWIPE_ENABLED = "emojiSwipeEnabled";
	public static final String KEY_EMOJI_DOUBLE_TAP_ENABLED = "emojiDoubleTapEnabled";
	public static final String KEY_WAITING_FOR_CONFIRMATION_CODE = "waitingConfirmation";
	
	private static final String KEY_LAST_DEVICE_UUID = "lastDeviceUUID";
	
	private static final String KEY_USER_REGISTRATION_PHONE_NUMBER = "regPhoneNumber";
	private static final String KEY_USER_REGISTRATION_PHONE_NUMBER_FORMATTED = "regPhoneNumberFormatted";

	private static final String KEY_USER_LOCALE = "KEY_USER_LOCALE";

	private static final String KEY_USER_NORMALIZED_PHONE_NUMBER = "normalizedPhoneNumber";
	
	private static final String KEY_USER_FIRST_NAME = "firstName";
	
	private static final String KEY_USER_REGISTRATION_COUNTRY_CODE = "userRegistrationCountryCode";
	
	private static final String KEY_USER_LAST_NAME = "lastName";

	/**
	 * Read and written through InviApplication.getInstance(), so this flag works even before init
	 * sets sContext.
	 */
	private static final String KEY_FIRST_CONTACTS_SYNC_COMPLETED = "KEY_FIRST_CONTACTS_SYNC_COMPLETED";
	
	private static final String KEY_ADDRESSBOOK_SENT = "KEY_ADDRESSBOOK_SENT";
	public static final String KEY_FIRST_TIME_OPENING_MEDIA_VIEWER = "firstTimeOpeningMediaViewer";
	public static final String KEY_FIRST_TIME_OPENING_INBOX_VIEW_NEW = "firstTimeOpeningInboxViewNew";
	public static final String KEY_FIRST_TIME_LOADING_CONTACTS_NEW = "firstTimeLoadingContactsNew";
	public static final String KEY_FIRST_TIME_OPENING_CHAT_VIEW = "firstTimeOpeningChatView";
	public static final String KEY_FIRST_TIME_CREATING_SHORT_CUT = "firstTimeCreatedShortCut";
	/**
	 * Absent reads as true; only setUpgradedFromVersion996 writes to it, and it writes false.
	 */
	private static final String KEY_UPGRADE_FROM_VERSION_996 = "upgradeFromVersion996";

	private static final String KEY_HAS_BEEN_ASKED_DEFAULT_APP = "hasBeenAskedDefaultApp";
	
	/**
	 * Its stored value drives the account check in init and the contact-clearing step in
	 * setUserName.
	 */
	public static final String KEY_USERNAME = "username";
	public static final String KEY_USERID = "user_id";
	public static final String KEY_PENDING_UPLOAD_DEVICE_REGISTRATION_ID = "pendingDeviceRegistrationId";
	public static final String KEY_IMPORT_SMS_NOW = "smsImportNow";
	private static final String KEY_SYNC_COMPLETE = "syncComplete";
	public static final String KEY_SMS_IMPORTED = "smsImported";
	public static final String KEY_OBSOLETE = "obsolete";
	public static final String FLASH_MODE_LAST_STATE = "flashModeLastState";

	public static final String KEY_YOUTUBE_PLAYBACK_INTERNAL = "youtubePlayback";

	public static final String KEY_LAST_GOOGLE_VOICE_SYNC_TIME = "lastGoogleVoiceSyncTime";

	private static final String KEY_GOOGLE_VOICE_RNR_SE = "googleVoiceRnrSe";

	private static final String KEY_FACEBOOK_ACCESS_TOKEN = "accessToken";

	private static final String KEY_FACEBOOK_ACCESS_EXPIRES = "accessExpires";

	public static final String KEY_GOOGLE_ACCOUNT = "googleAccount";

	public static final String KEY_LAST_USED_SERVER = "lastUsedServer";

	/**
	 * Written only by updateLastSyncTime with the current wall-clock time; reads as 0 until the
	 * first update.
	 */
	private static final String KEY_LAST_SYNC_TIME = "lastSyncTime";

	/**
	 * Must run before any method that reads sContext. sContext is assigned first because
	 * getUserName below reads through it. Afterwards, the stored username and the accounts of type
	 * "com.gallerex.android.account" agree: a blank username removes every such account, and a
	 * username with no account is cleared.
	 */
	public static void init(Context context){
		sContext = context;

		// Lists only accounts of this app's own type; other accounts on the device are untouched.
		AccountManager accountManager = AccountManager.get(context);
    	Account[] accounts = accountManager.getAccountsByType("com.gallerex.android.account");
    	if (StringUtils.isBlank(getUserName()))
		{
			for (Account ac : accounts) {

				// With no callback and no handler, removeAccount runs asynchronously and its
				// result is not awaited, so the accounts may still exist briefly after init
				// returns.
				accountManager.removeAccount(ac, null, null);
		
			}
		} else {
			if (accounts.length == 0)
			{
				// A non-blank username with no backing account is dropped; because a name was
				// stored, setUserName takes its previous-not-null branch and calls
				// clearSyncedContacts first.
				Settings.setUserName(null);
				
			}
		}
	}
	

	/**
	 * Public keys can be read by name from other classes; the private keys are reachable only
	 * through this class's accessors. Every key string is stored exactly as written, so changing
	 * one leaves values saved under the old text unreadable.
	 */
	public static final String KEY_BACKUP = "backup";
	public static final String KEY_RESTORE = "restore";
		
	public static final String KEY_SWIPE_LEFT_ACTION = "swipeLeftAction";
	public static final String KEY_SWIPE_RIGHT_ACTION = "swipeRightAction";
	
	public static final String KEY_NOTIFICATION_SOUND = "notificationSound";
	
	public static final String KEY_CHAT_VIBRATION_ENABLED = "chatVibrationEnabled";

	public static final String KEY_NOTIFICATION_VIBRATION = "notificationVibration";

	public static final String KEY_MIRROR_SMS_TO_NATIVE = "mirrrorSmsToNativeDb";

	public static final String KEY_SHOW_EMOTICONS = "showEmoticons";

	public static final String KEY_AUTOMATICALLY_DOWNLOAD_MMS = "automaticallyDownloadMms";

	public static final String KEY_RECEIVE_MMS_MESSAGES = "receiveMmsMessages";
	

	public static final String KEY_RECEIVE_SMS_MESSAGES = "receiveSmsMessages";

	public static final String KEY_AUTO_SWITCH_TO_3G = "autoSwitchTo3G";

	public static final String KEY_SMS_DELIVERY_REPORTS_ENABLED = "smsDeliveryReportsEnabled";

	public static final String KEY_SEND_MEDIA_AS_LINKS = "sendMediaAsLinks";
	
	public static final String KEY_BASIC_MMS_SETTINGS = "basicMmsSettings";
	
	public static final String KEY_SHOW_ONLY_MOBILE_NUMBERS = "showOnlyMobileNumbers";

	public static final String KEY_BLACK_THEME = "blackTheme";
	
			public static final String KEY_GOOGLE_VOICE_RECEIVE_ENABLED = "googleVoiceReceiveEnabled";
			public static final String KEY_GOOGLE_VOICE_OUTGOING_MESSAGES = "googleVoiceOutgoingMessages";
			public static final String KEY_SETUP_GOOGLE_VOICE = "setupGoogleVoice";
			public static final String KEY_GOOGLE_VOICE_HELP = "googleVoiceHelp";

	public static final String KEY_CHAT_VISIBILITY_ENABLED = "chatVisibilityEnabled";
	
	public static final String KEY_CHAT_SETTINGS = "chatSettings";
	
	public static final String KEY_SCREEN_ON_POPUPS = "screenOnPopups";
	public static final String KEY_POPUP_PRIVACY_MODE = "popupPrivacyMode";
	
	public static final String KEY_SCREEN_OFF_POPUPS = "screenOffPopups";
	
	/**
	 * The color index is only stored here, never advanced: callers read it with
	 * getNextRotatingColorIndex and write the next value with setNextRotatingColorIndex.
	 */
	private static final String KEY_ROTATING_COLOR_INDEX = "rotatingColorIndex";

		public static final String KEY_CHAT_PHOTO = "chatPhoto";

		public static final String KEY_SMS_MIGRATION_CONFIRMATION_DISPLAYED = "smsMigrationConfirmed";

	public static final String KEY_SMS_NOTIFICATION_SOUND = "smsNotificationSound";

	public static final String KEY_PREVENT_DUPLICATE_SMS_NOTIFICATIONS = "preventDuplicateNotifications";
	public static final String KEY_PREVENT_DUPLICATE_MMS_NOTIFICATIONS = "preventDuplicateMmsNotifications";
	
	public static final String KEY_SET_AS_DEFAULT_APPLICATION = "setAsDefaultApplication";

	private static final String KEY_GROOVESHARK_COUNTRY = "grooveSharkCountry";

	private static final String KEY_GROOVESHARK_SESSION_ID = "grooveSharkSessionId";

	public static final String KEY_FONT_SIZE = "fontSize";

	public static final String KEY_FONT_TYPE = "fontType";
	
	public static final String KEY_COVER_PHOTO = "coverPhoto";

	public static final String KEY_ENTER_KEY_FUNCTIONALITY = "enterKeyFunctionality";
	
	public static final String KEY_EMOJI_OVERLAPS_KEYBOARD = "emojiOverlapsKeyboard";

	public static final String KEY_CLEAR_CHAT_PREIVEWS_CACHE = "clearChatPreviewsCache";
	public static final String KEY_CLEAR_COVER_PHOTOS_CACHE = "clearCoverPhotosCache";
	public static final String KEY_CLEAR_FAVICONS_CACHE = "clearFaviconsCache";
	public static final String KEY_CLEAR_THUMBNAIL_CACHE = "clearThumbnailCache";


	/**
	 * Returns false on every call; no preference or build flag is read.
	 */
	public static boolean isDebugMode() {
		return false;
	}
	
	/**
	 * Masks the application flags with FLAG_DEBUGGABLE, so other set bits are ignored and the
	 * result is true only when that one bit is set.
	 */
	public static boolean isDebuggable(Context ctx)
	{
	    return ( 0 != ( ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) );
	}

	/**
	 * Reads only, with 0 when nothing was stored; the value does not move until
	 * setNextRotatingColorIndex is called.
	 */
	public static int getNextRotatingColorIndex() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getInt(KEY_ROTATING_COLOR_INDEX, 0);
	}
	
	/**
	 * Matches the network operator name, or the SIM operator name when that is empty, against
	 * carrier_preset_entries. On the first match it stores the parallel carrier_preset_values
	 * entry, writes the parsed APN through setApnSettings and sets AppModel.mmsApn. With no usable
	 * name or no match nothing changes.
	 */
	public static void inferApnSettings() {
		try {
			// The service comes from InviApplication.getInstance(), but the resources below come
			// from sContext, so both must be available.
			TelephonyManager telMgr = ((TelephonyManager)InviApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE));
			
			String preset = telMgr.getNetworkOperatorName();
			// The network operator name is preferred; the SIM operator name is only a fallback
			// when it is null or empty.
			if (TextUtils.isEmpty(preset)) {
				preset = telMgr.getSimOperatorName();
			}
			
			if (!TextUtils.isEmpty(preset)) {
				// Lower-cased and passed through getAlphabetOnly, the same filter applied to each
				// entry name below, so both sides are compared in the same form.
				preset = com.gallerex.android.utils.StringUtils.getAlphabetOnly(preset.toLowerCase());
				
				// Names shorter than two characters after filtering are rejected, since a single
				// letter would be contained in many entry names.
				if (preset.length() < 2) return;
				
				// carrier_preset_entries and carrier_preset_values are indexed in parallel:
				// values[i] must describe the carrier named at names[i].
				String[] names = sContext.getResources().getStringArray(R.array.carrier_preset_entries);
				
				// Entries are scanned in array order and the first containing match wins, so entry
				// order decides between carriers whose names share a fragment.
				for (int i = 0; i < names.length; i++) {
					String name = names[i];
					
					// match on the entry text from '-' on, without a trailing "(...)" note
					name = name.substring(name.indexOf('-')).toLowerCase();
					// Example: "A - Foo Net (US)" becomes "- foo net (us)" from the dash on;
					// lastIndexOf("(") is 10 and substring(0, 9) keeps "- foo net", dropping the
					// space before the bracket too. Names with no "(" give -1 and stay whole.
					int index = name.lastIndexOf("(");
					if (index > 0) {
						name = name.substring(0, index - 1);
					}
					
					name = com.gallerex.android.utils.StringUtils.getAlphabetOnly(name);
					
					// Containment, not equality: a preset "foo" matches any entry whose filtered
					// name contains "foo".
					if (name.contains(preset)) {
						
						String[] values = sContext.getResources().getStringArray(R.array.carrier_preset_values);
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
						// The raw value is committed before parsing, so KEY_CARRIER_PRESET is
						// stored even if APN.fromString then throws.
						sp.edit().putString(Settings.KEY_CARRIER_PRESET, values[i]).commit();
						

						APN apn = APN.fromString(values[i]);
						Settings.setApnSettings(apn);
						// Also updates the in-memory APN, so code reading AppModel.mmsApn sees the
						// new carrier without going back to preferences.
						AppModel.mmsApn = apn;
						
						return;
					}
				}
			}
		} catch (Exception e) {
			// Any exception from telephony, resources or parsing is logged and swallowed; the
			// caller cannot tell a failure from no match.
			Logger.e(TAG, e);
		}
	}

	/**
	 * All three fields go in one commit, so they change together. The port is stored as its
	 * decimal string, which getApn parses back.
	 */
	public static void setApnSettings(APN apn) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_APN_MMSC, apn.mmsc);
		editor.putString(KEY_APN_PROXY, apn.proxy);
		editor.putString(KEY_APN_PROXY_PORT, String.valueOf(apn.port));
		editor.commit();
	}
	
	/**
	 * Rebuilds an APN from the three stored strings; an empty or absent port reads as 0. With
	 * returnNullIfInvalid true, a missing MMSC yields null; with false, an APN is always returned,
	 * even with null MMSC and proxy.
	 */
	public static APN getApn(boolean returnNullIfInvalid) {
		APN result = null;
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		
		String mmsc = sp.getString(KEY_APN_MMSC, null);
		String proxy = sp.getString(KEY_APN_PROXY, null);
		String proxyPort = sp.getString(KEY_APN_PROXY_PORT, null);
		int port;
		
		if (TextUtils.isEmpty(proxyPort)) {
			port = 0;
		} else {
			port = Integer.valueOf(proxyPort);
		}

		// Example: with the MMSC absent, true gives null, while false gives new APN(null, proxy,
		// port).
		if (!TextUtils.isEmpty(mmsc) || !returnNullIfInvalid) {
		
			result = new APN(mmsc, proxy, port);
		}
		
		return result;
	}

	public static void setNextRotatingColorIndex(int value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putInt(KEY_ROTATING_COLOR_INDEX, value);
		editor.commit();
	}

	public static String getGrooveSharkSessionId() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_GROOVESHARK_SESSION_ID, null);
	}

	public static void setGrooveSharkSessionId(String sessionId) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_GROOVESHARK_SESSION_ID, sessionId);
		editor.commit();
	}

	public static String getGrooveSharkCountry() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_GROOVESHARK_COUNTRY, null);
	}

	public static void setGrooveSharkCountry(String country) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_GROOVESHARK_COUNTRY, country);
		editor.commit();
	}

	public static void setGoogleAccount(String googleAccountName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_GOOGLE_ACCOUNT, googleAccountName);
		editor.commit();
	}

	public static String getGoogleAccount() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_GOOGLE_ACCOUNT, null);
	}

	public static String getGoogleVoiceRnrSe() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_GOOGLE_VOICE_RNR_SE, null);
	}

	public static void setGoogleVoiceRnrSe(String rnrse) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_GOOGLE_VOICE_RNR_SE, rnrse);
		editor.commit();
	}

	/**
	 * Token and expiry are committed in one edit, so they change as a pair;
	 * getFacebookAccessExpires reads 0 when nothing was stored.
	 */
	public static void setFacebookSessionParams(String accessToken, long accessExpires) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_FACEBOOK_ACCESS_TOKEN, accessToken);
		editor.putLong(KEY_FACEBOOK_ACCESS_EXPIRES, accessExpires);
		editor.commit();
	}
	
	public static String getFacebookAccessToken() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_FACEBOOK_ACCESS_TOKEN, null);
	}

	public static long getFacebookAccessExpires() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getLong(KEY_FACEBOOK_ACCESS_EXPIRES, 0);
	}

	public static void setAppVersion(int appVersion) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putInt(KEY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Returns 0 when setAppVersion has never run.
	 */
	public static int getLastAppVersion() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getInt(KEY_APP_VERSION, 0);
	}
	
	/**
	 * Example: requestType "Sms" writes under "lastSmsRequestTimeSms"; different types never
	 * overwrite each other.
	 */
	public static void setLastRequestTime(String requestType, long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putLong(KEY_LAST_REQUEST_TIME + requestType, time);
		editor.commit();
	}

	/**
	 * Returns 0 for a type never recorded, so elapsed-time checks against it see a very large gap.
	 */
	public static long getLastRequestTime(String requestType) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		return sp.getLong(KEY_LAST_REQUEST_TIME + requestType, 0);
	}

	public static boolean isRegistrationSkipped() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_REGISTRATION_SKIPPED, false);
	}
	
	public static boolean isSmsMigrationConfirmationDisplayed() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_SMS_MIGRATION_CONFIRMATION_DISPLAYED, false);
	}
	
	public static void setRegistrationSkipped(boolean value) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putBoolean(KEY_REGISTRATION_SKIPPED, value);
		editor.commit();
	}

	public static boolean isWelcomeMessageSent() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_WELCOME_MESSAGE_SENT, false);
	}

	/**
	 * One-way: sets the flag to true, and no method here writes false.
	 */
	public static void setWelcomeMessageSent() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putBoolean(KEY_WELCOME_MESSAGE_SENT, true);
		editor.commit();
	}
	
	public static void setLastGoogleVoiceSyncTime(long time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putLong(KEY_LAST_GOOGLE_VOICE_SYNC_TIME, time);
		editor.commit();
	}
	
	public static long getLastGoogleVoiceSyncTime() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getLong(KEY_LAST_GOOGLE_VOICE_SYNC_TIME, 0);
	}

	public static boolean emojiOverlapsKeyboard() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_EMOJI_OVERLAPS_KEYBOARD, false);
	}

	public static boolean emojiDoubleTapEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_EMOJI_DOUBLE_TAP_ENABLED, false);
	}
	
	public static boolean emojiSwipeEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_EMOJI_SWIPE_ENABLED, false);
	}
	
	/**
	 * Both emoji flags go in one commit; emojiSwipeEnabled and emojiDoubleTapEnabled read them
	 * back with false as the default.
	 */
	public static void setInitialEmojiConfig(boolean swipeEnabled, boolean doubleTapEnabled) {
		Logger.i(TAG,"setInitialEmojiConfig: swipeEnabled=" + swipeEnabled + ", doubleTapEnbabled=" + doubleTapEnabled);
		
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putBoolean(KEY_EMOJI_SWIPE_ENABLED, swipeEnabled);
		editor.putBoolean(KEY_EMOJI_DOUBLE_TAP_ENABLED, doubleTapEnabled);
		editor.commit();
	}
	
	public static boolean isWaitingForConfirmationCode() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_WAITING_FOR_CONFIRMATION_CODE, false);
	}
	
	public static void setWaitingForConfirmationCode(boolean value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putBoolean(KEY_WAITING_FOR_CONFIRMATION_CODE, value);
		editor.commit();
	}

	public static void setLastKnownDeviceUUID(String uuid){
		Logger.i(TAG,"setLastKnownDeviceUUID: " + uuid);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_LAST_DEVICE_UUID, uuid);
		editor.commit();
	}
	
	public static String getLastKnownDeviceUUID(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_LAST_DEVICE_UUID, null);
	}
	
	/**
	 * Returns null when no sound was chosen; no method in this class writes this key.
	 */
	public static String getNotificationSoundUri(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_NOTIFICATION_SOUND, null);
	}

	public static void setUserFirstName(String firstName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_USER_FIRST_NAME, firstName);
		editor.commit();
		
	}
	
	public static String getUserFirstName(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_USER_FIRST_NAME, null);

	}
		

	public static void setUserRegistrationPhoneNumber(String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_USER_REGISTRATION_PHONE_NUMBER, value);
		editor.commit();
	}
	
	/**
	 * Uses InviApplication.getInstance() rather than sContext; either way the same default
	 * preferences file is reached.
	 */
	public static void setUserRegistrationCountryCode(String value) {
		PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
			.edit().putString(KEY_USER_REGISTRATION_COUNTRY_CODE, value).commit();
	}
	

	public static void setUserRegistrationPhoneNumberFormatted(String value) {
		PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
			.edit().putString(KEY_USER_REGISTRATION_PHONE_NUMBER_FORMATTED, value).commit();
	}
	
	public static void setUserNormalizedPhoneNumber(String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_USER_NORMALIZED_PHONE_NUMBER, value);
		editor.commit();
	}
	
	public static String getUserRegistrationPhoneNumber() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_USER_REGISTRATION_PHONE_NUMBER, null);
	}
	
	public static String getUserRegistrationPhoneNumberFormatted() {
		return PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
			.getString(KEY_USER_REGISTRATION_PHONE_NUMBER_FORMATTED, null);
	}

	public static String getUserNormalizedPhoneNumber() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_USER_NORMALIZED_PHONE_NUMBER, null);
	}

	public static void setUserLastName(String lastName) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_USER_LAST_NAME, lastName);
		editor.commit();
	}
	
	public static String getUserLastName(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_USER_LAST_NAME, null);
	}

	public static boolean hasBeenAskedDefaultApp() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_HAS_BEEN_ASKED_DEFAULT_APP, false);
	}
	
	public static void setHasBeenAskedDefaultApp(boolean hasBeenAskedDefaultApp) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putBoolean(KEY_HAS_BEEN_ASKED_DEFAULT_APP, hasBeenAskedDefaultApp);
		editor.commit();
	}
		
	/**
	 * Reads the previous username before overwriting it. Only the change from a stored non-null
	 * name to null calls clearSyncedContacts; a new name over an old one, or null over null, does
	 * not.
	 */
	public static void setUserName(String username){
		Logger.i(TAG, "setUserName: " + username);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		String previousUsername = sp.getString(KEY_USERNAME, null);
		if (previousUsername != null && username == null){
			clearSyncedContacts();
		}
		
		Editor editor = sp.edit();
		editor.putString(KEY_USERNAME, username);
		editor.commit();
	}
	
	@Deprecated
	public static void clearSyncedContacts() {
	}

	public static String getUserName(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_USERNAME, null);
	}

	/**
	 * Same transition rule as setUserName, applied to KEY_USERID: clearing a stored id calls
	 * clearSyncedContacts before the null is written.
	 */
	public static void setUserId(String userId){
		Logger.i(TAG, "setUserName: " + userId);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		String previousUsername = sp.getString(KEY_USERID, null);
		if (previousUsername != null && userId == null){
			clearSyncedContacts();
		}
		
		Editor editor = sp.edit();
		editor.putString(KEY_USERID, userId);
		editor.commit();
	}
	
	public static String getUserId(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_USERID, null);
	}
	
	/**
	 * Cleared together with the registration id by clearGCMRegistrationId.
	 */
	public static void setPendingUploadDeviceRegistrationId(String deviceRegistrationId)
	{
		Logger.d(TAG, "setPendingUploadDeviceRegistrationId: " + deviceRegistrationId);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		
		Editor editor = sp.edit();
		editor.putString(KEY_PENDING_UPLOAD_DEVICE_REGISTRATION_ID, deviceRegistrationId);
		editor.commit();
	}
	
	public static String getPendingUploadDeviceRegistrationId(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_PENDING_UPLOAD_DEVICE_REGISTRATION_ID, null);
	}

	public static boolean isSyncComplete() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_SYNC_COMPLETE, false);
	}
	
	public static void setSyncComplete(boolean complete){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putBoolean(KEY_SYNC_COMPLETE, complete);
		editor.commit();
	}
	
	public static boolean isObsoleteVersion() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_OBSOLETE, false);
	}
	
	/**
	 * Pushes the flag to ServerRequestFactory before persisting it, so the in-memory request state
	 * changes even if the commit then fails.
	 */
	public static void setObsoleteVersion(boolean complete){
		ServerRequestFactory.setObsolete(complete);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putBoolean(KEY_OBSOLETE, complete);
		editor.commit();
	}
	
	/**
	 * Defaults to true: emoticons show until the key is stored as false.
	 * getYouTubePlaybackInternally below uses the same true default.
	 */
	public static boolean getShowEmoticons(){
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_SHOW_EMOTICONS, true);
	}

	public static boolean getYouTubePlaybackInternally() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_YOUTUBE_PLAYBACK_INTERNAL, true);
	}

	public static void setLastUsedServer(String lastUsedServer) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putString(KEY_LAST_USED_SERVER, lastUsedServer);
		editor.commit();
	}

	public static String getLastUsedServer() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_LAST_USED_SERVER, null);
	}


	public static long getLastSyncTime() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getLong(KEY_LAST_SYNC_TIME, 0);
	}


	/**
	 * Stamps System.currentTimeMillis(), the device wall clock, so a clock change shifts what
	 * getLastSyncTime reports.
	 */
	public static void updateLastSyncTime() {
		Logger.i(TAG, "updateLastSyncTime");
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		Editor editor = sp.edit();
		editor.putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Returns the stored id only while it is fresh; otherwise it clears it and returns null.
	 * Reading can therefore write: a stale id is erased along with the pending upload id.
	 */
	public static String getGCMRegistrationId() {
		
		String regId = null;
		final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		// Integer.MIN_VALUE marks "no version stored", which skips the version check and falls
		// through to the age check.
		int registeredVersion = sp.getInt(KEY_REG_ID_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = InviApplication.getAppVersion();
		
		// GCM registration will be valid peer application version
		
		long lastRegistrationTime = sp.getLong(KEY_LAST_GCM_REGISTRATION_TIME, 0);

		// Example: an id saved under version 41 while the app now reports 42 is a mismatch, so it
		// is cleared and null returned without checking its age.
		if (registeredVersion != Integer.MIN_VALUE && registeredVersion != currentVersion) {
			Logger.i(TAG, "App version changed from " + registeredVersion 
				+ " to " + currentVersion + "; Resetting registration id");
			// Clearing also stamps the current version and time, so calls within the next day take
			// the read branch and return the stored null.
			clearGCMRegistrationId();
		} else {			
			// Example: an id saved 25 hours ago is past DAY_IN_MILLIS and is cleared; one saved 2
			// hours ago is returned. A missing timestamp reads as 0 and is always stale.
			if ((System.currentTimeMillis() - lastRegistrationTime) > DateUtils.DAY_IN_MILLIS) {
				Logger.i(TAG, "Last GCM registration was more than 24 ago. Resetting registration id.");
				clearGCMRegistrationId();
			} else {
				regId = sp.getString(KEY_REGISTRATION_ID, null);
			}
		}
		
		return regId;
	}
	
	/**
	 * @return
	 * the previously stored registration id, or null
	 */
	public static String setGCMRegistrationId(String regId) {
		
		// Uses InviApplication.getInstance(), so it works even before sContext is set.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance());
	
		String oldRegId = sp.getString(KEY_REGISTRATION_ID, null);
		
		int appVersion = InviApplication.getAppVersion();
		
		Logger.i(TAG, "Saving regId on app version " + appVersion);
		
		Editor editor = sp.edit();
		
		// Version and time are stamped even when regId is null, which restarts the one-day window
		// that getGCMRegistrationId checks.
		editor.putString(KEY_REGISTRATION_ID, regId);
		editor.putInt(KEY_REG_ID_APP_VERSION, appVersion);
		editor.putLong(KEY_LAST_GCM_REGISTRATION_TIME, System.currentTimeMillis());
		
		editor.commit();
		
		return oldRegId;
	}
	
	/**
	 * Returns the id as it was before clearing, then nulls both the registration id and the
	 * pending upload id. Unlike getGCMRegistrationId, it never checks age or version.
	 */
	public static String clearGCMRegistrationId() {
		
		String regId = PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
			.getString(KEY_REGISTRATION_ID, null);
		
		setGCMRegistrationId(null);
		setPendingUploadDeviceRegistrationId(null);
		
		return regId;
	}
	
	/**
	 * White is the default: an absent KEY_BLACK_THEME reads false and is negated.
	 */
	public static boolean isWhiteTheme() {
		return !PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_BLACK_THEME, false);
	}

	/**
	 * The first-time flags below read true when absent; each setOpened or setLoaded method writes
	 * false.
	 */
	public static boolean isFirstTimeOpeningMediaViewer() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_FIRST_TIME_OPENING_MEDIA_VIEWER, true);
	}

	public static void setOpenedMediaViewer() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		sp.edit().putBoolean(KEY_FIRST_TIME_OPENING_MEDIA_VIEWER, false).commit();
	}
	
	public static boolean isFirstTimeOpeningInboxView() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_FIRST_TIME_OPENING_INBOX_VIEW_NEW, true);
	}

	public static void setOpenedInboxView() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		sp.edit().putBoolean(KEY_FIRST_TIME_OPENING_INBOX_VIEW_NEW, false).commit();
	}	

	public static boolean isFirstTimeLoadingContacts() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_FIRST_TIME_LOADING_CONTACTS_NEW, true);
	}

	public static void setLoadedContacts() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		sp.edit().putBoolean(KEY_FIRST_TIME_LOADING_CONTACTS_NEW, false).commit();
	}


	public static boolean isFirstTimeOpeningChatView() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getBoolean(KEY_FIRST_TIME_OPENING_CHAT_VIEW, true);
	}

	public static void setOpenedChatView() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		sp.edit().putBoolean(KEY_FIRST_TIME_OPENING_CHAT_VIEW, false).commit();
	}
	
	/**
	 * Sets the chat-view flag back to true, so isFirstTimeOpeningChatView again reports a first
	 * opening.
	 */
	public static void setDidntOpenChatView() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		sp.edit().putBoolean(KEY_FIRST_TIME_OPENING_CHAT_VIEW, true).commit();
	}

	/**
	 * Takes a Context argument instead of reading sContext, so it can run before init;
	 * setCreatedShortCut does the same.
	 */
	public static boolean isFirstTimeCreatingShortCut(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_FIRST_TIME_CREATING_SHORT_CUT, true);
	}

	public static void setCreatedShortCut(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(KEY_FIRST_TIME_CREATING_SHORT_CUT, false).commit();
	}
	

	/**
	 * Defaults to Camera.Parameters.FLASH_MODE_AUTO when no state was saved; setFlashModeState
	 * stores any string it is given.
	 */
	public static String getFlashModeState() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(
				Settings.FLASH_MODE_LAST_STATE, Camera.Parameters.FLASH_MODE_AUTO);
	}


	public static void setFlashModeState(String value) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		sp.edit().putString(Settings.FLASH_MODE_LAST_STATE, value).commit();
	}


	/**
	 * Uses the passed Context, not sContext; it reads true until setUpgradedFromVersion996 stores
	 * false.
	 */
	public static boolean isUpgradeFromVersion996(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_UPGRADE_FROM_VERSION_996, true);
	}

	public static void setUpgradedFromVersion996(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		sp.edit().putBoolean(KEY_UPGRADE_FROM_VERSION_996, false).commit();
	} 

	
	public static void setUserLocale(String locale){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(sContext);
		sp.edit().putString(KEY_USER_LOCALE, locale).commit();
	}
	
	public static String getUserLocale() {
		return PreferenceManager.getDefaultSharedPreferences(sContext).getString(KEY_USER_LOCALE, null);
	}

	public static String getUserRegistrationCountryCode() {
		return PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
			.getString(KEY_USER_REGISTRATION_COUNTRY_CODE, null);
	}

	/**
	 * Returns MEDIUM on every call; KEY_FONT_SIZE is not read here, and getFontType likewise
	 * ignores KEY_FONT_TYPE.
	 */
	public static TextSize getTextSize() {
		//TODO add support for distinct text sizes
		return TextSize.MEDIUM;
	}

	public static FontType getFontType() {
		//TODO add support for distinct font types
		return FontType.ANDROID;
	}

	/**
	 * Goes through getGCMRegistrationId, so this check can clear a stale id as a side effect.
	 */
	public static boolean isRegisteredOnGCM() {
		return getGCMRegistrationId() != null;
	}

	public enum TextSize {
		TINY, SMALL, MEDIUM, LARGE,
	}
	
	public enum FontType {
		INVI, ANDROID,
	}

	/**
	 * Replaces the shared context without the account check that init performs.
	 */
	public static void setContext(Context context) {
		sContext = context;
	}
	
	public static boolean isFirstContactsSyncComplete() {
		return PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
				.getBoolean(KEY_FIRST_CONTACTS_SYNC_COMPLETED, false);
	}
	
	/**
	 * Returns commit's result: true once the value is written to storage, false if the write
	 * failed.
	 */
	public static boolean setFirstContactsSyncComplete(boolean value) {
		return PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
				.edit().putBoolean(KEY_FIRST_CONTACTS_SYNC_COMPLETED, value).commit();
	}
	
	/**
	 * Reads false until setAddressBookSent(true) is called; like the contacts-sync flag, it does
	 * not depend on sContext.
	 */
	public static boolean didUploadAddressBook() {
		return PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
				.getBoolean(KEY_ADDRESSBOOK_SENT, false);
	}
	
	public static void setAddressBookSent(boolean value) {
		PreferenceManager.getDefaultSharedPreferences(InviApplication.getInstance())
				.edit().putBoolean(KEY_ADDRESSBOOK_SENT, value).commit();
	}
}
