/*
 * Sets up process-wide state when the app starts, then serves as a shared access point for it.
 * onCreate publishes the instance through a static field and, after a flagged upgrade, wipes
 * stored preferences, the database and the app's accounts. It then schedules a repeating sync
 * alarm and initializes the app's singletons in a fixed order, with Settings given its context
 * first. Later callers reach the instance through getInstance for its main-thread handler,
 * system-service getters, ringer-aware vibration and connectivity checks. Static helpers such as
 * contentResolver read the static instance, so they need onCreate to have run.
 */
package com.gallerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.ViewConfiguration;

import com.gallerex.android.activities.InviSplashActivity;
import com.gallerex.android.chat.actions.MessageActionBar;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.control.notifications.NotificationController;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.FacebookInterface;
import com.gallerex.android.model.Settings;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.EmojiParser;
import com.gallerex.android.utils.InviAccountManager;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.images.ImageLoader;

public class InviApplication extends Application {

	private static final String TAG = "InviApplication";

	private static final int MEGABYTE = 1024 * 1024;

	/**
	 * Assigned only in onCreate; getInstance returns it and contentResolver dereferences it, so
	 * both need the application to have been created.
	 */
	private static InviApplication sInstance = null;

	private ServerRequestFactory mServerRequestFactory = null;

	/**
	 * Created in onCreate, which runs on the main thread, so runOnUiThread and postDelayed queue
	 * work on the main looper.
	 */
	private Handler mHandler;
	private Vibrator mVibrator;

	/**
	 * Built at construction, before onCreate; used only to delay the one-time shortcut creation.
	 */
	private Handler educationHandler = new Handler();

	public void onCreate() {
		super.onCreate();

		// Assigned before any other setup so getInstance returns this instance from here on,
		// including during the init calls below.
		sInstance = this;

		mHandler = new Handler();

		mServerRequestFactory = new ServerRequestFactory();

		// Settings receives its context before isUpgradeFromVersion996 and isObsoleteVersion are
		// read, ahead of the full Settings.init further down.
		Settings.setContext(this);
		mVibrator = getVibrator();

		// The wipe runs before DatabaseHelper and the other singletons are initialized below, so
		// they start from empty storage.
		if (Settings.isUpgradeFromVersion996(this)) {
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.clear();
			// commit writes synchronously, so the cleared preferences are stored before the
			// database and accounts are removed.
			prefsEditor.commit();
			deleteDatabase(DatabaseHelper.getDataBaseName());
			deleteInviAccounts();
			Settings.setUpgradedFromVersion996(this);
		}

		// The stored obsolete flag also holds for the requests of this process.
		ServerRequestFactory.setObsolete(Settings.isObsoleteVersion());

		// Initializing the one day alarm intent
		PendingIntent intent = PendingIntent.getService(this, 0, new Intent(
				this, PhotoSyncService.class), 0);
		// RTC_WAKEUP starting now with an interval of 86400000 ms (one day) runs PhotoSyncService
		// at once and then daily. setRepeating replaces any alarm for the same PendingIntent, so
		// each start reschedules rather than stacking alarms.
		if (intent != null) {
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, // type of alarm
					System.currentTimeMillis(), // first trigger right away
					86400000L, intent);
		}

		Settings.init(this);

		// Besides the alarm, the sync service is started directly once Settings reports the first
		// contacts sync as complete.
		if (Settings.isFirstContactsSyncComplete()) {
			startService(new Intent(this, PhotoSyncService.class));
		}

		NetworkStateManager.init(this);

		DisplayUtils.init(this);

		FacebookInterface.init(this);
		DatabaseHelper.init(this);
		InviAccountManager.init(this);
		AsyncTaskExecutor.init(this);
		AppModel.init(this);
		ImageLoader.init(this);
		NotificationController.init(this);
		EmojiParser.getInstance(); // This will auto-initialize the parser if
									// needed

		if (Settings.isFirstTimeCreatingShortCut(this)) {
			Settings.setCreatedShortCut(this);
			educationHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					InviApplication.this.createShortCut();

				}
			}, 500);
		}
	}

	/**
	 * Broadcasts the launcher's install-shortcut action with the app name, the launcher icon and
	 * an intent that opens InviSplashActivity. The duplicate extra is set to false.
	 */
	public void createShortCut() {
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
				this.getString(R.string.app_name));
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				this, R.drawable.ic_launcher);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		Intent intent = new Intent(this,
				InviSplashActivity.class);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);

		sendBroadcast(shortcutintent);

	}

	/**
	 * On the main thread the task runs inline and completes before this returns; from any other
	 * thread it is queued on mHandler and runs later.
	 */
	public void runOnUiThread(Runnable runnable) {
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runnable.run();
		} else {
			mHandler.post(runnable);
		}
	}

	/**
	 * Always queues on the main-thread handler, even when called from the main thread.
	 */
	public void postDelayed(Runnable runnable, long delay) {
		mHandler.postDelayed(runnable, delay);
	}

	public static InviApplication getInstance() {
		return sInstance;
	}

	public ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public TelephonyManager getTelephonyManager() {
		return (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	}

	public ServerRequestFactory getServerRequestFactory() {
		return mServerRequestFactory;
	}

	/**
	 * Dereferences sInstance, so it throws a NullPointerException if called before onCreate.
	 */
	public static ContentResolver contentResolver() {
		return sInstance.getContentResolver();
	}

	/**
	 * Fixed at 5; Main compares it with the stored last version to decide whether upgrade steps
	 * run.
	 */
	public static int getAppVersion() {
		return 5;
	}

	/**
	 * The vibrate-mode case falls through into normal mode, so the device vibrates for time ms in
	 * both. Silent and any other ringer mode do nothing.
	 */
	public void vibrate(long time) {
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			Log.i("MyApp", "Silent mode");
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			Log.i("MyApp", "Vibrate mode");
		case AudioManager.RINGER_MODE_NORMAL:
			Log.i("MyApp", "Normal mode");
			mVibrator.vibrate(time);
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the same ringer-mode rule as vibrate: true in vibrate or normal mode, false in silent
	 * or any other mode.
	 */
	public boolean canVibrate() {
		boolean canVibrate = false;
		AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		switch (am.getRingerMode()) {
		case AudioManager.RINGER_MODE_SILENT:
			Log.i("MyApp", "Silent mode");
			break;
		case AudioManager.RINGER_MODE_VIBRATE:
			Log.i("MyApp", "Vibrate mode");
		case AudioManager.RINGER_MODE_NORMAL:
			Log.i("MyApp", "Normal mode");
			canVibrate = true;
			break;
		default:
			break;
		}
		return canVibrate;
	}

	/**
	 * Clears the stored GCM registration id, then removes every account of the app's type.
	 * removeAccount is asynchronous and has no callback here, so removal may still be in progress
	 * when this returns. Any exception is logged and swallowed.
	 */
	public void deleteInviAccounts() {
		Logger.w(TAG, "deleteInviAccounts");
		try {
			Settings.clearGCMRegistrationId();
			AccountManager am = AccountManager.get(this);
			Account[] accounts = am.getAccountsByType("com.gallerex.android.account");
			if (accounts != null && accounts.length >= 1) {
				for (Account account : accounts) {
					am.removeAccount(account, null, null);
				}
			}
		} catch (final Exception e) {
			Logger.e(TAG, e);
		}
	}

	public static void resetStaticState() {
		MessageActionBar.resetStaticState();
	}

	@SuppressWarnings("deprecation")
	public boolean deviceHasMenuButton() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			return true;
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			return false;
		} else {
			return ViewConfiguration.get(this).hasPermanentMenuKey();
		}
	}

	public boolean hasSystemFeature(String feature) {
		return getPackageManager().hasSystemFeature(feature);
	}

	@SuppressWarnings("deprecation")
	public boolean isInAirplaneMode() {
		boolean isInAeroPlaneMode = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			isInAeroPlaneMode = android.provider.Settings.System.getInt(getContentResolver(),
					android.provider.Settings.System.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
		} else {
			isInAeroPlaneMode = android.provider.Settings.Global.getInt(getContentResolver(),
					android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) == 0 ? false : true;
		}

		return isInAeroPlaneMode;
	}

	private Vibrator getVibrator() {
		return (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * A network that is still connecting counts as available; no active network yields false.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager conMgr = getConnectivityManager();

		NetworkInfo activeNetworkInfo = conMgr.getActiveNetworkInfo();

		return activeNetworkInfo != null
				&& activeNetworkInfo.isConnectedOrConnecting();
	}

	/**
	 * Returns the user's cover photo URI when that file exists, otherwise the bundled default
	 * asset URI.
	 */
	public String getCoverPhoto() {
		if (Const.Files.APP_USER_COVER_PHOTO.exists()) {
			return Const.Files.APP_USER_COVER_PHOTO_URI;
		}
		return "asset://defaults/cover0.jpg";
	}

	/**
	 * Same rule as getCoverPhoto, applied to the thumbnail file and its default asset.
	 */
	public String getThumbPhoto() {
		if (Const.Files.APP_USER_THUMB_PHOTO.exists()) {
			return Const.Files.APP_USER_THUMB_PHOTO_URI;
		}
		return "asset://defaults/ic_chatphoto_default.png";
	}
}
