/*
 * Drives the main settings screen. init loads the preference XML, registers change and click
 * listeners for the listed keys, fills summaries, adds the carrier name to the MMS section title
 * and subscribes to SMS import progress. Changes are handled in onPostPreferenceChange and clicks
 * in onPreferenceClick. Most new values are copied into static fields of AppModel so running code
 * sees them, and a few keys restart the screen instead. MMS APN edits keep the three text fields,
 * Settings and AppModel.mmsApn in step, and the cache items run a background delete task.
 */
package com.gallerex.android.settings.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.gallerex.android.InviApplication;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.activities.SetChatPhotoActivity;
import com.gallerex.android.activities.SetCoverPhotoActivity;
import com.gallerex.android.chat.driver.sms.mms.APN;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.Settings;
import com.gallerex.android.service.SmsImportService;
import com.gallerex.android.settings.compat.ChatSettingsActivityCompat;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.NotificationUtils;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.images.cache.Cache;

import java.io.File;

public class AppSettingsHelper extends AbsSettingsHelper {
	private static final int REQUEST_CODE_PICK_ACCOUNT = 1;
	/**
	 * Also the key for the SMS import listener, so the register call in init and the unregister
	 * call in onDestroy must use the same value.
	 */
	private static final String TAG = "AppSettingsHelper";

	public AppSettingsHelper(ISettingsProvider settings) {
		super(settings);
	}

	@Override
	protected void init() {
		addPreferencesFromResource(R.xml.settings);
		// Only these keys are listened to; each should have a branch in onPostPreferenceChange,
		// and the names must match the keys in R.xml.settings.
		addPreferenceChangeListener("screenOnPopups", "screenOffPopups", "popupPrivacyMode", "blackTheme", "fontSize", "fontType", "notificationSound", "smsNotificationSound",
				"notificationVibration", "receiveSmsMessages", "receiveMmsMessages", "smsDeliveryReportsEnabled", "preventDuplicateNotifications", "preventDuplicateMmsNotifications",
				"showOnlyMobileNumbers", "autoSwitchTo3G", "mirrrorSmsToNativeDb", "sendMediaAsLinks", "carrierPreset", "apnMMSC", "apnProxy", "apnProxyPort", "swipeLeftAction",
				"swipeRightAction", "automaticallyDownloadMms", "googleVoiceOutgoingMessages", "googleVoiceReceiveEnabled");
		addPreferenceClickListener("chatSettings", "chatPhoto", "coverPhoto", "clearChatPreviewsCache", "clearFaviconsCache", "smsImportNow", "setupGoogleVoice", "googleVoiceHelp",
				"setAsDefaultApplication", "clearCoverPhotosCache", "clearThumbnailCache");
		// The swipe summaries are set here so the screen opens with the current values, and they
		// are set again whenever either value changes.
		initSummary("swipeLeftAction");
		initSummary("swipeRightAction");
		initApnSettings();
		initNetworkOperatorName();
		// The listener stays registered until onDestroy removes it under the same tag.
		registerSmsImportListener();
	}

	@Override
	public void onDestroy() {
		SmsImportService.unregisterListener(getActivity(), TAG);
	}

	/**
	 * The import service reports its progress in percent (arg1); the item shows it and is
	 * disabled until the import ends.
	 */
	private void registerSmsImportListener() {
		SmsImportService.registerListener(getActivity(), TAG, new Messenger(new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The item is looked up on every message rather than cached. For example, arg1 =
				// 40 leaves it disabled with summary "40%", and arg1 = 100 enables it again.
				final Preference smsImportNow = findPreference("smsImportNow");
				smsImportNow.setEnabled(msg.arg1 >= 100);
				smsImportNow.setSummary(msg.arg1 + "%");
			}
		}));
	}

	private void initNetworkOperatorName() {
		final TelephonyManager telephonyManager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
		// Falls back to the SIM operator name when the network operator name is empty. If both are
		// empty, the title is left unchanged.
		String carrierName = telephonyManager.getNetworkOperatorName();
		if (TextUtils.isEmpty(carrierName)) {
			carrierName = telephonyManager.getSimOperatorName();
		}
		if (!TextUtils.isEmpty(carrierName)) {
			final Preference mmsSettings = findPreference("basicMmsSettings");
			// A title T with carrier C becomes "T (C)". This appends to the current title, so it
			// runs once per init.
			mmsSettings.setTitle(mmsSettings.getTitle() + " (" + carrierName + ")");
		}
	}

	private void initApnSettings() {
		initSummary("carrierPreset");
		initSummary("apnMMSC");
		initSummary("apnProxy");
		initSummary("apnProxyPort");
	}

	@Override
	protected void onPostPreferenceChange(String key, Object newValue, Preference preference) {
		// These first two checks are separate ifs, so after a restart the key still passes through
		// the else-if chain below, where it matches nothing.
		if ("blackTheme".equals(key)) {
			AppModel.resetTheme();
			MainNavigationActivity.RESTART_REQUIRED = true;
			IntentUtils.restartActivity(getActivity());
		}
		if ("fontType".equals(key)) {
			MainNavigationActivity.RESTART_REQUIRED = true;
			IntentUtils.restartActivity(getActivity());
		}
		// fontSize only raises the shared restart flag and does not restart this screen
		// immediately.
		if ("fontSize".equals(key)) {
			MainNavigationActivity.RESTART_REQUIRED = true;
		} else if ("screenOnPopups".equals(key)) {
			// The casts assume switch keys deliver Boolean and list or text keys deliver String. A
			// mismatch throws ClassCastException.
			AppModel.screenOnPopups = (Boolean) newValue;
		} else if ("screenOffPopups".equals(key)) {
			AppModel.screenOffPopups = (Boolean) newValue;
		} else if ("popupPrivacyMode".equals(key)) {
			AppModel.popupPrivacyMode = (Boolean) newValue;
		} else if ("notificationSound".equals(key)) {
			AppModel.notificationSoundUri = NotificationUtils.getNotificationSoundUri((String) newValue);
		} else if ("smsNotificationSound".equals(key)) {
			AppModel.smsNotificationSoundUri = NotificationUtils.getNotificationSoundUri((String) newValue);
		} else if ("notificationVibration".equals(key)) {
			AppModel.notificationVibrationEnabled = (Boolean) newValue;
		} else if ("receiveSmsMessages".equals(key)) {
			AppModel.receiveSmsMessages = (Boolean) newValue;
		} else if ("receiveMmsMessages".equals(key)) {
			AppModel.receiveMmsMessages = (Boolean) newValue;
		} else if ("smsDeliveryReportsEnabled".equals(key)) {
			AppModel.smsDeliveryReportsEnabled = (Boolean) newValue;
		} else if ("preventDuplicateNotifications".equals(key)) {
			AppModel.preventDuplicateSmsNotifications = (Boolean) newValue;
		} else if ("preventDuplicateMmsNotifications".equals(key)) {
			AppModel.preventDuplicateMmsNotifications = (Boolean) newValue;
		} else if ("showOnlyMobileNumbers".equals(key)) {
			AppModel.showOnlyMobilePhoneNumbers = (Boolean) newValue;
		} else if ("mirrrorSmsToNativeDb".equals(key)) {
			AppModel.mirrorSmsMessagesToNative = (Boolean) newValue;
		} else if ("autoSwitchTo3G".equals(key)) {
			AppModel.autoSwitchTo3G = (Boolean) newValue;
		}
		// MMS settings
		else if ("carrierPreset".equals(key)) {
			onMmsCarrierPresetChanged((String) newValue);
		} else if ("sendMediaAsLinks".equals(key)) {
			AppModel.setSendMediaAsLinks((String) newValue);
		} else if ("apnMMSC".equals(key) || "apnProxy".equals(key) || "apnProxyPort".equals(key)) {
			// The APN is rebuilt from Settings rather than from newValue, because each edit
			// changes only one of its three fields.
			onMmsApnSettingsChanged();
		}
		else if ("swipeLeftAction".equals(key)) {
			AppModel.inboxSwipeLeftAction = (String) newValue;
			// The summary is refreshed after the model is updated so it shows the new choice.
			initSummary("swipeLeftAction");
		} else if ("swipeRightAction".equals(key)) {
			AppModel.inboxSwipeRightAction = (String) newValue;
			initSummary("swipeRightAction");
		} else if ("automaticallyDownloadMms".equals(key)) {
			AppModel.automaticallyDownloadMms = (Boolean) newValue;
		} else if ("googleVoiceOutgoingMessages".equals(key)) {
			AppModel.setSendAllSmsMessagesViaGoogleVoice((String) newValue);
		} else if ("googleVoiceReceiveEnabled".equals(key)) {
			AppModel.googleVoiceReceiveEnabled = (Boolean) newValue;
		}
	}

	private void onMmsApnSettingsChanged() {
		final APN apn = Settings.getApn(false);
		updateMmsApnSettings(apn);
	}

	private void onMmsCarrierPresetChanged(String preset) {
		// The preset string is parsed, stored, and copied into the three text fields so they show
		// the preset's values. The port is written as decimal text.
		final APN apn = APN.fromString(preset);
		Settings.setApnSettings(apn);
		final EditTextPreference apnMMSC = (EditTextPreference) findPreference("apnMMSC");
		apnMMSC.setText(apn.mmsc);
		final EditTextPreference apnProxy = (EditTextPreference) findPreference("apnProxy");
		apnProxy.setText(apn.proxy);
		final EditTextPreference apnProxyPort = (EditTextPreference) findPreference("apnProxyPort");
		apnProxyPort.setText(String.valueOf(apn.port));

		updateMmsApnSettings(apn);
	}

	private void updateMmsApnSettings(APN apn) {
		// Summaries are refreshed first so the screen reflects the values just stored.
		initApnSettings();
		// The port is ignored by this test. For example, an empty MMSC and proxy with port 80
		// still clears mmsApn to null.
		if (TextUtils.isEmpty(apn.mmsc) && TextUtils.isEmpty(apn.proxy)) {
			AppModel.mmsApn = null;
		} else {
			AppModel.mmsApn = apn;
		}
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		final String key = preference.getKey();
		if ("chatSettings".equals(key)) {
			getActivity().startActivity(new Intent(getActivity(), ChatSettingsActivityCompat.class));
		} else if ("coverPhoto".equals(key)) {
			getActivity().startActivity(new Intent(getActivity(), SetCoverPhotoActivity.class));
		} else if ("chatPhoto".equals(key)) {
			getActivity().startActivity(new Intent(getActivity(), SetChatPhotoActivity.class));
		} else if ("clearFaviconsCache".equals(key)) {
			// The preference key is passed along so the task can disable and re-enable the same
			// item it was started from.
			new ClearCacheTask(Const.Folders.FAVICONS, key).execute();
		} else if ("clearCoverPhotosCache".equals(key)) {
			new ClearCacheTask(Const.Folders.USER_COVER_PHOTOS, key).execute();
		} else if ("clearThumbnailCache".equals(key)) {
			new ClearCacheTask(Const.Folders.USER_THUMB_PHOTOS, key).execute();
		} else if ("clearChatPreviewsCache".equals(key)) {
			new ClearCacheTask(Const.Folders.PREVIEWS, key).execute();
		} else if ("smsImportNow".equals(key)) {
			SmsImportService.start();
		} else if ("setupGoogleVoice".equals(key)) {

		} else if ("setAsDefaultApplication".equals(key)) {
			IntentUtils.askForDefaultTextingApp(getActivity());
		}
		return true;
	}

	/**
	 * Runs in three steps. onPreExecute disables the item and shows a "clearing" summary,
	 * onExecute deletes the folder's entries, and onPostExecute re-enables the item and reports
	 * the result. The result is -1 on failure, 0 when nothing was freed, and otherwise the number
	 * of bytes deleted.
	 */
	private class ClearCacheTask extends AsyncTaskExecutor.InviAsyncTask<Long> {
		private static final String TAG = "ClearCacheTask";
		private String mCacheFolder;
		private String mPreferenceKey;

		public ClearCacheTask(String cacheFolder, String preferenceKey) {
			mCacheFolder = cacheFolder;
			mPreferenceKey = preferenceKey;
		}

		private void setPreferenceStateAndText(boolean enabled, String text) {
			final Preference preference = findPreference(mPreferenceKey);
			// findPreference can return null here. In that case only the toast is shown.
			if (preference != null) {
				preference.setEnabled(enabled);
				preference.setSummary(text);
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setPreferenceStateAndText(false, InviApplication.getInstance().getString(R.string.clearing));
		}

		@Override
		protected Long onExecute() {
			long result = 0;
			try {
				final File cachePath = new File(mCacheFolder);
				// Only the folder's direct entries are listed. A non-empty subdirectory fails
				// File.delete and its size is not counted.
				String[] files = cachePath.list();
				if (files == null || files.length == 0) {
					// Returning early also skips clearing the memory cache below.
					return 0L;
				}
				for (String filename : files) {
					try {
						File file = new File(mCacheFolder, filename);
						// The size is read before deleting, because length() of a deleted file is
						// 0.
						long filesize = file.length();
						if (file.delete()) {
							result += filesize;
						}
					} catch (Throwable e) {
						Logger.e(TAG, e);
					}
				}
				// Clears the whole memory cache, whichever folder was emptied.
				Cache.memoryCache.clear();
			} catch (Exception e) {
				Logger.e(TAG, e);
				// -1 marks failure for onPostExecute. A partial count gathered before the
				// exception is discarded.
				result = -1L;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Long result) {
			setPreferenceStateAndText(true, null);
			if (result == -1L) {
				ToastUtils.show(getActivity(), InviApplication.getInstance().getString(R.string.error_clear_cache_failed), Toast.LENGTH_SHORT);
			} else if (result == 0L) {
				ToastUtils.show(getActivity(), InviApplication.getInstance().getString(R.string.cache_folder_empty), Toast.LENGTH_SHORT);
			} else {
				// Converts with integer division. For example, 5,000,000 bytes shows 4882 KB, and
				// anything under 1024 bytes shows 0.
				ToastUtils.show(getActivity(), InviApplication.getInstance().getString(R.string.kb_freed, String.valueOf(result / 1024L)), Toast.LENGTH_LONG);
			}
		}
	}

}
