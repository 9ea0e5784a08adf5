package com.gallerex.android.chat.driver.sms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.gallerex.android.Host;
import com.gallerex.android.Main;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.activities.MainNavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

@RunWith(com.gallerex.android.InviTestRunner.class)
@org.robolectric.annotation.Config(shadows = Host.SerialOrderedBroadcasts.class)
public class SmsTest {

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.signIn("+447700900001", "Ann", "Smith");
	}

	@Test
	public void conn() throws Exception {
		ShadowLog.stream = System.out;
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		try { System.out.println("START " + cm.startUsingNetworkFeature(0, "enableHIPRI")); } catch (Throwable t) { t.printStackTrace(System.out); }
		try { System.out.println("INFO " + cm.getNetworkInfo(5)); } catch (Throwable t) { t.printStackTrace(System.out); }
		try { System.out.println("ROUTE " + cm.requestRouteToHost(5, 0x0100007f)); } catch (Throwable t) { t.printStackTrace(System.out); }
		try { System.out.println("STOP " + cm.stopUsingNetworkFeature(0, "enableHIPRI")); } catch (Throwable t) { t.printStackTrace(System.out); }
	}

	static com.squareup.picasso.Target sT;
	@Test
	public void picasso() throws Exception {
		final boolean[] done = new boolean[1];
		sT = new com.squareup.picasso.Target() {
			public void onBitmapLoaded(android.graphics.Bitmap b, com.squareup.picasso.Picasso.LoadedFrom f) { System.out.println("LOADED"); done[0] = true; }
			public void onBitmapFailed(android.graphics.drawable.Drawable d) { System.out.println("FAILED"); done[0] = true; }
			public void onPrepareLoad(android.graphics.drawable.Drawable d) { System.out.println("PREPARE"); }
		};
		com.gallerex.android.utils.InviPicasso.get().load(android.net.Uri.parse("http://pics.appdomain.example/users/x.jpg")).into(sT);
		System.out.println("PWAIT " + Host.waitFor(() -> done[0], 1000));
		for (int i = 0; i < 20 && !done[0]; i++) { Host.advance(300); Thread.sleep(50); }
		System.out.println("PDONE " + done[0]);
	}

	@Test
	public void explore() throws Exception {
		ShadowLog.stream = System.out;
		android.app.Activity main = Robolectric.buildActivity(Main.class).setup().get();
		Host.settle();
		Intent next = shadowOf(main).getNextStartedActivity();
		MainNavigationActivity nav = Robolectric.buildActivity(MainNavigationActivity.class, next).setup().get();
		Host.settle();
		Host.deliverSms("+15551234567", "hello there");
		NotificationManager nm = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 30 && !String.valueOf(shadowOf(nm).getAllNotifications().stream().map(n -> n.extras.get("android.text")).toList()).contains("hello"); i++) { Host.advance(300); Thread.sleep(50); }
		System.out.println("TEXTS " + Host.texts(nav));
		for (android.app.Notification n : shadowOf(nm).getAllNotifications()) System.out.println("NOTE " + n.extras);
		System.out.println("STARTED " + Host.started);
		for (com.gallerex.android.model.descriptors.ThreadDescriptor t : DatabaseHelper.getInstance().loadAllThreads()) System.out.println("THREAD " + t);
	}
}
