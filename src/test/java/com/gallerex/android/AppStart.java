/*
 * A Robolectric test run as a launcher. It starts the host, signs a user in when the app.phone
 * property is given, binds InviService, and builds Main. It then follows started activities for up
 * to five hops, each time advancing the clock 3 s and relaying pushes. Finally it reads the
 * visible texts until two reads match and prints the last activity's class and its texts.
 */
package com.gallerex.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.gallerex.android.service.InviService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.List;

import stubserver.StubClient;

/**
 * The start command (see README): starts the app as Android would (the manifest's Application,
 * then the launcher activity and each activity it opens) against the stub server, relays the
 * pushes the server queues, and prints the screen it reaches once the app has settled. With
 * -Dapp.phone=NUMBER the device's user is registered with that number first.
 */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Host.start();
		String phone = System.getProperty("app.phone");
		// An empty property counts as absent, so no user is registered and no pushes are relayed.
		StubClient user = phone == null || phone.isEmpty() ? null : Host.signIn(phone, "Ann", "Smith");
		// on a phone, the first bind creates the service: the app's activities bind InviService
		Host.service(InviService.class);
		Activity activity = Robolectric.buildActivity(Main.class).setup().get();
		// At most five hops, so two activities that open each other cannot loop forever.
		for (int hop = 0; hop < 5; hop++) {
			Host.advance(3000);
			if (user != null) {
				Host.relayPushes(user.id);
			}
			Intent next = shadowOf(activity).getNextStartedActivity();
			// An intent with no component names no class to build, so it ends the chain.
			if (next == null || next.getComponent() == null) {
				break;
			}
			activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
		// settled: the pushes relayed and the screen unchanged for two seconds (half a minute at most)
		List<String> shown = null;
		// shown starts as null, so the first pass always runs. The loop ends when a read matches
		// the previous one, and 15 passes of about 2 s bound it.
		for (int i = 0; i < 15 && !Host.texts(activity).equals(shown); i++) {
			shown = Host.texts(activity);
			if (user != null) {
				Host.relayPushes(user.id);
			}
			// With a condition that is never true, waitFor is a 2 s loop of settling and sleeping.
			Host.waitFor(() -> false, 2000);
		}
		System.out.println("SCREEN " + activity.getClass().getName());
		for (String text : Host.texts(activity)) {
			System.out.println("  " + text);
		}
	}
}
