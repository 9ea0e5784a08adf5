/*
 * Launcher activity that decides where the app starts and then finishes itself. onCreate checks
 * the device id, then runs upgrade steps when the stored version is older than the current one, or
 * redirects to ObsoleteVersionActivity. onResume routes by registration state: registered or
 * skipped users go to the inbox unless a confirmation code is pending, and everyone else goes to
 * RegistrationActivity for a result. onActivityResult finishes Main when registration was
 * cancelled or is still pending.
 */
package com.gallerex.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.activities.ObsoleteVersionActivity;
import com.gallerex.android.activities.RegistrationActivity;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.DeviceUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.images.ImageLoader;

public class Main extends Activity {

	private static final String TAG = "Main";
	private static final int REQUESTCODE_RESUME_REGISTRATION = 0;
	private boolean mResumingFromRegistrationActivity = false;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		verifyDeviceUuid();

		int lastVersion = Settings.getLastAppVersion();
		int currentVersion = InviApplication.getAppVersion();

		// Upgrade steps take precedence: the obsolete flag is not checked on a start that
		// upgrades, and performAppUpgradeOperations clears it.
		if (lastVersion < currentVersion) {
			performAppUpgradeOperations(lastVersion, currentVersion);
		} else if (Settings.isObsoleteVersion()) {
			startActivity(new Intent(this, ObsoleteVersionActivity.class));
			finish();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		final String userName = Settings.getUserName();
		// A non-empty user name or a skipped registration counts as registered; && binds tighter
		// than ||, so the length check applies only to a non-null name.
		if (mResumingFromRegistrationActivity) {
			finish();
		} else if (userName != null && userName.length() != 0
				|| Settings.isRegistrationSkipped()) {
			if (Settings.isWaitingForConfirmationCode()) {
				startActivityForResult(new Intent(this,
						RegistrationActivity.class),
						REQUESTCODE_RESUME_REGISTRATION);
			} else {
				launchInbox();
			}
		} else {
			startActivityForResult(new Intent(this, RegistrationActivity.class),
					REQUESTCODE_RESUME_REGISTRATION);
		}
	}

	/**
	 * Starts the background service before showing the main screen, then finishes so Main does not
	 * stay on the back stack.
	 */
	private void launchInbox() {
		InviService.start(this);
		startActivity(new Intent(this, MainNavigationActivity.class));
		overridePendingTransition(R.anim.fade_in_fast, R.anim.hold);
		finish();
	}

	/**
	 * A null or empty id shows an error and finishes; a first-seen id is stored; a changed id is
	 * stored, and if an app account exists, the first one is removed and Main finishes. finish
	 * does not end onCreate, so the version checks still run afterwards.
	 */
	private void verifyDeviceUuid() {
		final String lastKnownDeviceUUID = Settings.getLastKnownDeviceUUID();
		final String deviceUUID = DeviceUtils.getDeviceUUID();

		if (deviceUUID == null || deviceUUID.length() == 0) {
			Toast.makeText(this, getString(R.string.error_invalid_uuid),
					Toast.LENGTH_LONG).show();
			finish();
		}

		else if (lastKnownDeviceUUID == null) {
			Settings.setLastKnownDeviceUUID(deviceUUID);
		}

		else if (!deviceUUID.equals(lastKnownDeviceUUID)) {
			Settings.setLastKnownDeviceUUID(deviceUUID);
			AccountManager am = AccountManager.get(this);
			Account[] accounts = am
					.getAccountsByType("com.gallerex.android.account");
			if (accounts != null && accounts.length >= 1) {
				Account acc = accounts[0];
				am.removeAccount(acc, null, null);
				ToastUtils.show(this,
						getString(R.string.error_device_id_changed),
						Toast.LENGTH_LONG);
				finish();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Finishes on a cancelled registration, or whenever a confirmation code is still pending,
		// whatever the request code or result.
		if ((requestCode == REQUESTCODE_RESUME_REGISTRATION && resultCode == RESULT_CANCELED)
				|| Settings.isWaitingForConfirmationCode()) {
			finish();
		}
	}

	/**
	 * Each step keys on the previous version; upgrading from 850, for example, skips the emoji
	 * reset but deletes failed messages and recovers cover photos. The finally block stores the
	 * new version even if a step throws, so failed steps are not retried on the next start.
	 */
	private void performAppUpgradeOperations(int prevVersion,
			int currentVersion) {
		try {
			Logger.i(TAG, "invi was upgraded from version " + prevVersion
					+ " to " + currentVersion);
			Settings.setObsoleteVersion(false);
			if (prevVersion < 840
					&& Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				Settings.setInitialEmojiConfig(false, false);
			}
			/*
			 * When updating from a version below 900, clear all messages that
			 * failed to be sent from the user's inbox and recover the old
			 * cover photos.
			 */

			if (prevVersion < 900) {
				DatabaseHelper
						.getInstance()
						.deleteMessagesWithDeliveryStatus(
								MessageDescriptor.MessageDeliveryStatus.SEND_FAILED);
				ImageLoader.getInstance().recoverOldCoverPhotos();
			}
		} catch (final Exception e) {
			Logger.e(TAG, e);
		} finally {
			Settings.setAppVersion(currentVersion);
		}
	}
}
