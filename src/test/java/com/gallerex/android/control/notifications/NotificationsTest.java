package com.gallerex.android.control.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.Main;
import com.gallerex.android.activities.LockScreenNotificationActivity;
import com.gallerex.android.activities.MainNavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.StubClient;
import stubserver.StubServer;

/** J53–J55: notifications, the lock-screen popup, send-failure and contact-joined notifications. */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class NotificationsTest {
	private StubServer server;
	private StubClient ann, bob;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
		ann = Host.signIn("+447700900001", "Ann", "Smith");
		bob = StubClient.register("+447700900002", "Bob", "Jones");
	}

	private static List<Notification> notifications() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/** The app from its launcher to the inbox. */
	private ActivityController<MainNavigationActivity> openInbox() {
		Intent next = shadowOf(Robolectric.buildActivity(Main.class).setup().get()).getNextStartedActivity();
		Host.settle();
		ActivityController<MainNavigationActivity> main = Robolectric.buildActivity(MainNavigationActivity.class, next).setup();
		Host.settle();
		return main;
	}

	@Test
	public void explore() throws Exception {
		ActivityController<MainNavigationActivity> main = openInbox();
		bob.send("users/" + ann.id, "hi");
		Host.relayPushes(ann.id);
		for (int k = 0; k < 20 && notifications().isEmpty(); k++) Host.advance(250);
		for (Notification n : notifications()) {
			System.out.println("N " + shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText() + " " + n.contentIntent);
		}
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		System.out.println("TAP " + tap + " " + tap.getExtras());
		main.newIntent(tap);
		Host.settle();
		System.out.println("CHAT " + main.get().getChatFragment() + " " + Host.texts(main.get()));
		System.out.println("LEFT " + notifications().size());
	}

	@Test
	public void lockExplore() throws Exception {
		openInbox();
		shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		bob.send("users/" + ann.id, "hi");
		Host.relayPushes(ann.id);
		Host.waitFor(() -> false, 1500);
		Intent next = shadowOf(Host.app()).getNextStartedActivity();
		System.out.println("NEXT " + next);
		while (next != null && !next.getComponent().getClassName().contains("LockScreen")) next = shadowOf(Host.app()).getNextStartedActivity();
		Activity lock = Robolectric.buildActivity(LockScreenNotificationActivity.class, next).setup().get();
		Host.settle();
		System.out.println("TEXTS " + Host.texts(lock) + " flags " + Integer.toHexString(lock.getWindow().getAttributes().flags));
		InviNotification card = com.gallerex.android.chat.ChatTest.find(lock.getWindow().getDecorView(), InviNotification.class);
		System.out.println("CARD " + card + " " + card.getWidth());
		long t = android.os.SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
		for (int x = 20; x <= 300; x += 20) card.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 50, 0));
		Thread.sleep(300);
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 300, 50, 0));
		Host.advance(1000);
		System.out.println("FIN " + lock.isFinishing() + " flags " + Integer.toHexString(lock.getWindow().getAttributes().flags));
		System.out.println("NEXT2 " + shadowOf(Host.app()).getNextStartedActivity());
	}
}
