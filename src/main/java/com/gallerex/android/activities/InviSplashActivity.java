/*
 * Shows a splash screen and then routes the user onward. If the main navigation activity is
 * already running, it goes straight there. Otherwise it shows the splash layout and, after a delay
 * read from resources, checks Google Play services. If services are present, or the user fixes
 * them through the error dialog and comes back with RESULT_OK, continueAndFinish opens the main
 * screen for a user with a saved name and registration for anyone else. A cancelled dialog, a
 * failed result or an unsupported device each show a toast and close the activity.
 */
package com.gallerex.android.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.gallerex.android.R;
import com.gallerex.android.model.Settings;
import com.gallerex.android.service.InviService;
import com.gallerex.android.utils.Analytics;

import org.apache.commons.lang3.StringUtils;

public class InviSplashActivity extends Activity {

	/**
	 * The request code is a boxed Integer, so onActivityResult compares it with equals, which
	 * autoboxes the int code.
	 */
	public static final Integer RC_GOOGLE_PLAY_SERVICES = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Analytics.onCreate(this);
		Crashlytics.start(this);
		if (MainNavigationActivity.running) {
			startActivity(new Intent(this, MainNavigationActivity.class));
			finish();
		} else {
			setContentView(R.layout.activity_invi_splash);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The isFinishing check skips routing if the activity closed during the delay.
					// A false result leaves the next step to the dialog callbacks, or to the
					// finish already called.
					if (!isFinishing() && checkPlayServices(RC_GOOGLE_PLAY_SERVICES)) {
						continueAndFinish();
					}
				}
			}, getResources().getInteger(R.integer.splash_display_duration_milliseconds));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		Analytics.activityStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Analytics.activityPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Analytics.activityResume(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.activityStop(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (RC_GOOGLE_PLAY_SERVICES.equals(requestCode)) {
			if (resultCode == RESULT_OK) {
				continueAndFinish();
			} else {
				abortMissingPlayServices();
			}
		}
	}

	private void abortMissingPlayServices() {
		Toast.makeText(this, R.string.error_no_play_services, Toast.LENGTH_LONG).show();
		finish();
	}

	public boolean checkPlayServices(int requestCode) {
		boolean servicesEnabled = true;
		// Check that Google Play services is available
		int servicesErrorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (servicesErrorCode != ConnectionResult.SUCCESS) {
			servicesEnabled = false;
			if (GooglePlayServicesUtil.isUserRecoverableError(servicesErrorCode)) {
				// The dialog's result comes back through onActivityResult with this request code.
				Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(servicesErrorCode, this, requestCode);
				errorDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						abortMissingPlayServices();
					}
				});

				errorDialog.show();
			} else {
				Toast.makeText(this, getString(R.string.error_device_not_supported), Toast.LENGTH_LONG).show();
				finish();
			}
		}

		return servicesEnabled;
	}

	private void continueAndFinish() {
		// check if user registered and start main activity

		String userName = Settings.getUserName();
		// A null, empty or whitespace-only name counts as not registered, so the user is sent to
		// registration.
		if (StringUtils.isNotBlank(userName)) {
			// The service is started only for a registered user, before the main screen opens.
			InviService.start(this);
			startActivity(new Intent(this, MainNavigationActivity.class));
			overridePendingTransition(R.anim.fade_in_fast, R.anim.hold);

		} else {
			startActivity(new Intent(this, RegistrationActivity.class));
		}
		// Finishes on both paths so that Back does not return to the splash screen.
		finish();
	}
}
