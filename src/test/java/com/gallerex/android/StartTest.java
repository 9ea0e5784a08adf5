/*
 * Checks what a fresh process start, the launcher activity and the splash screen do. Each test
 * begins from Host.start(), and some sign a user in first. The assertions then read what
 * Robolectric's shadows recorded: scheduled alarms, broadcasts, started activities, dialogs and
 * toasts. Host.started lists the services that were started. Where work is posted or timed,
 * Host.advance or Host.settle is called before any checks.
 */
package com.gallerex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.gallerex.android.activities.InviSplashActivity;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.activities.RegistrationActivity;
import com.gallerex.android.service.InviService;
import com.gallerex.android.service.PhotoSyncService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

/** The process start, the launcher and the splash. */
@RunWith(InviTestRunner.class)
public class StartTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test starts from the state Host.start() sets up.
		Host.start();
	}

	@Test
	public void processStartWipesOnceAndSetsTheDailyPhotoSyncAndTheShortcut() {
		InviApplication app = (InviApplication) Host.app();
		// The alarm and the shortcut broadcast are checked only after this step, so posted
		// start-up work has a chance to run first.
		Host.advance(500);
		// The next scheduled alarm must repeat every day, and its PendingIntent must target
		// PhotoSyncService.
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		assertEquals(PhotoSyncService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		// shortcuts() counts only install-shortcut broadcasts that point at the splash, so exactly
		// one must have been sent.
		assertEquals(1, shortcuts());

		// commit() writes synchronously, so the marker is stored before the second onCreate runs.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("kept", "yes").commit();
		// This is a second start of the same application object. The marker preference must
		// survive it, and the shortcut count must stay at 1. So the wipe and the shortcut
		// broadcast happen only on the first start.
		app.onCreate();
		Host.advance(500);
		assertEquals("yes", PreferenceManager.getDefaultSharedPreferences(app).getString("kept", null));
		assertEquals(1, shortcuts());
	}

	@Test
	public void launcherSendsANewUserToRegistration() {
		// No signIn ran, so the launcher treats the user as new.
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(RegistrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void launcherSendsARegisteredUserToTheInboxWithTheServiceRunning() throws Exception {
		Host.signIn("+447700900001", "Ann", "Smith");
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		// Settles before reading the next started activity and the started-service list.
		Host.settle();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(MainNavigationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(Host.started.contains(InviService.class.getName()));
		// Builds the inbox from the exact intent the launcher sent, so it sees any extras the
		// launcher put on it.
		Robolectric.buildActivity(MainNavigationActivity.class, next).setup();
		Host.settle();
		assertTrue(MainNavigationActivity.running);
	}

	@Test
	public void splashAfterItsTimeSendsANewUserToRegistrationAndARegisteredOneToTheInbox() throws Exception {
		// The duration is read from resources rather than hard-coded, so the test follows any
		// change to it.
		int time = Host.app().getResources().getInteger(R.integer.splash_display_duration_milliseconds);
		InviSplashActivity splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
		// Halfway through, nothing may start yet. For an even duration such as 3000, the two steps
		// are 1500 each and together make the full time.
		Host.advance(time / 2);
		assertEquals(null, shadowOf(splash).getNextStartedActivity());
		Host.advance(time / 2);
		assertEquals(RegistrationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// Signs in within the same test and builds a fresh splash. After one full duration, that
		// splash must go to the inbox and start InviService.
		Host.signIn("+16502530002", "Ivy", "Moss");
		splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
		Host.advance(time);
		assertEquals(MainNavigationActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Host.started.contains(InviService.class.getName()));
	}

	@Test
	public void splashWithoutPlayServicesToastsAndCloses() {
		// Removing this package from the shadow package manager makes the splash see Play Services
		// as missing.
		shadowOf(Host.app().getPackageManager()).removePackage("com.google.android.gms");
		InviSplashActivity splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
		Host.advance(Host.app().getResources().getInteger(R.integer.splash_display_duration_milliseconds));
		// Cancels the most recently shown dialog. Only after that must the splash be finishing,
		// with the no-Play-Services toast shown.
		org.robolectric.shadows.ShadowDialog.getLatestDialog().cancel();
		Host.settle();
		assertTrue(splash.isFinishing());
		assertEquals(Host.app().getString(R.string.error_no_play_services), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Counts broadcasts with the launcher's install-shortcut action whose shortcut intent targets
	 * InviSplashActivity. A matching broadcast without EXTRA_SHORTCUT_INTENT would throw a
	 * NullPointerException at getComponent.
	 */
	private static int shortcuts() {
		int count = 0;
		for (Intent intent : Host.broadcasts()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())
					&& InviSplashActivity.class.getName().equals(((Intent) intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)).getComponent().getClassName())) {
				count++;
			}
		}
		return count;
	}
}
