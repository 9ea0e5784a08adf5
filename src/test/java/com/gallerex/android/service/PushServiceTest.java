/*
 * Robolectric tests of push registration and delivery. Starting InviService stores the push id in
 * Settings and, when an account exists, uploads it with a PUT to the sessions API. A failed upload
 * instead leaves the id pending and schedules a retry alarm with a growing backoff. Pushes are
 * sent as GCM RECEIVE broadcasts with a type and Base64 JSON, and their effect is read back from
 * the messages table. Other tests cover resending stored unsent messages and the offline banner
 * driven by connectivity broadcasts.
 */
package com.gallerex.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.push.gcm.UpdateServerRegistrationIdIntentService;
import com.gallerex.android.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubClient;
import stubserver.StubServer;

/** The push token, push dispatch, the background service, connectivity. */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class PushServiceTest {
	/** The id the device's push service hands this app (see Host). */
	static final String PUSH_ID = "push-com.gallerex.android-YOUR_GCM_SENDER_ID";
	/**
	 * Server requests are logged as the method, host and path followed by " -> " and the status
	 * code, so this prefix picks out token uploads.
	 */
	static final String TOKEN_UPLOAD = "PUT sessions-api.example /v3/session/";
	StubServer server;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
	}

	@Test
	public void theServiceRegistersForPushAndTheTokenReachesTheServerOnce() throws Exception {
		Host.signIn("+447400100001", "Ann", "Smith");
		InviService.start(Host.app());
		Host.settle();
		// Exactly one upload answered 200; the id then counts as registered and nothing is left
		// pending.
		assertEquals(List.of(TOKEN_UPLOAD + " -> 200"), requests(TOKEN_UPLOAD));
		assertEquals(PUSH_ID, Settings.getGCMRegistrationId());
		assertNull(Settings.getPendingUploadDeviceRegistrationId());

		// the next start of the service knows the id is on the server
		Robolectric.buildService(InviService.class).create();
		Host.settle();
		assertEquals(1, requests(TOKEN_UPLOAD).size());
	}

	@Test
	public void withoutAnAccountTheIdOnlyStaysOnTheDevice() {
		InviService.start(Host.app());
		Host.settle();
		assertEquals(PUSH_ID, Settings.getGCMRegistrationId());
		// With no account the id is stored but never uploaded.
		assertEquals(List.of(), requests(TOKEN_UPLOAD));
	}

	@Test
	public void aFailedUploadIsRetriedWithADoublingDelay() throws Exception {
		Host.signIn("+447400100001", "Ann", "Smith");
		// With the server stopped the upload fails; the finally block restarts it so later tests
		// have a server.
		StubServer.stop();
		try {
			InviService.start(Host.app());
			Host.settle();
			// After the failure the id is held as pending rather than registered, and the retry
			// alarm carries a 6000 ms backoff.
			assertEquals(PUSH_ID, Settings.getPendingUploadDeviceRegistrationId());
			assertNull(Settings.getGCMRegistrationId());
			Intent retry = retry();
			assertEquals(6000, retry.getIntExtra(UpdateServerRegistrationIdIntentService.EXTRA_EXPONENTIAL_BACKOFF, 0));

			// the retry fails too: the next one waits twice as long
			Host.app().startService(retry);
			Host.settle();
			assertEquals(12000, retry().getIntExtra(UpdateServerRegistrationIdIntentService.EXTRA_EXPONENTIAL_BACKOFF, 0));
		} finally {
			StubServer.start();
		}
	}

	@Test
	public void aPushIsDecodedAndHandedToTheService() throws Exception {
		StubClient me = Host.signIn("+447400100001", "Ann", "Smith");
		StubClient bob = StubClient.register("+447400100002", "Bob", "Jones");
		InviService.start(Host.app());
		Host.settle();
		bob.send("users/" + me.id, "hi Ann");
		// The relay returns how many pushes it forwarded, here the single new message.
		assertEquals(1, Host.relayPushes(me.id));
		assertTrue(Host.waitFor(() -> Host.rows("SELECT searchable_content FROM messages WHERE channel_address = '" + bob.id + "'").contains("hi Ann"), 3000));
	}

	@Test
	public void aPushBeforeSignInOrOfAnUnknownTypeOrUnreadableIsDropped() throws Exception {
		// Before sign-in this push must not start the service, and its message is never stored.
		push("com.example.push.NewMessage", "{\"by\":\"101\",\"content\":\"early\",\"id\":\"5\"}");
		assertFalse(Host.started.contains(InviService.class.getName()));

		StubClient me = Host.signIn("+447400100001", "Ann", "Smith");
		StubClient bob = StubClient.register("+447400100002", "Bob", "Jones");
		InviService.start(Host.app());
		Host.settle();
		// A push of an unknown type and one whose content isn't Base64 are both dropped; the real
		// message sent afterwards is the only row for the channel.
		push("com.example.push.Teleport", "{\"by\":\"" + bob.id + "\"}");
		Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Host.app().getPackageName())
				.putExtra("type", "NewMessage").putExtra("content", "not base64 json"));
		Host.settle();
		bob.send("users/" + me.id, "still here");
		Host.relayPushes(me.id);
		assertTrue(Host.waitFor(() -> Host.rows("SELECT searchable_content FROM messages WHERE channel_address = '" + bob.id + "'").equals(List.of("still here")), 3000));
		assertTrue(Host.rows("SELECT searchable_content FROM messages WHERE searchable_content = 'early'").isEmpty());
	}

	@Test
	public void theServiceResendsAMessageLeftUnsent() throws Exception {
		Host.signIn("+447400100001", "Ann", "Smith");
		StubClient bob = StubClient.register("+447400100002", "Bob", "Jones");
		MessageDescriptor message = MessageFactory.newTextMessage("are you there?", MessageChannel.create(bob.id));
		// The message is saved as NOT_SENT before the service starts, so only the service's
		// startup can send it and mark it SENT.
		message.setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.NOT_SENT);
		DatabaseHelper.getInstance().saveMessage(message);

		InviService.start(Host.app());
		assertTrue(Host.waitFor(() -> server.messages().stream().anyMatch(m -> m.contains("are you there?")), 5000));
		assertTrue(Host.waitFor(() -> Host.rows("SELECT delivery_status FROM messages").equals(List.of("SENT")), 3000));
	}

	@Test
	public void offlineShowsTheBannerAndHoldsMessagesUntilTheNetworkIsBack() throws Exception {
		Host.signIn("+447400100001", "Ann", "Smith");
		StubClient bob = StubClient.register("+447400100002", "Bob", "Jones");
		UserDescriptor user = new UserDescriptor();
		user.username = bob.id;
		user.displayName = "Bob Jones";
		InviService.start(Host.app());
		Host.settle();
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, IntentUtils.getChatActivityIntent(Host.app(), user, null)).setup().get();
		Host.settle();

		network(false);
		// The connectivity banner shows while offline, and a message sent then is held back from
		// the server.
		assertEquals(View.VISIBLE, main.findViewById(R.id.connectivity_banner_text).getVisibility());
		((EditText) main.findViewById(R.id.user_input)).setText("hi Bob");
		main.findViewById(R.id.send_button).performClick();
		Host.waitFor(() -> false, 1000);
		assertEquals(List.of(), server.messages());

		network(true);
		// Once the network is back the banner view is gone from the layout and the held message
		// goes out.
		assertNull(main.findViewById(R.id.connectivity_banner_text));
		assertTrue(Host.waitFor(() -> server.messages().stream().anyMatch(m -> m.contains("hi Bob")), 5000));
	}

	private static void network(boolean connected) {
		// The no-connectivity extra is the inverse of connected; the 400 ms advance lets the app
		// react to the broadcast.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !connected));
		Host.advance(400);
	}

	/** A push as GCM delivers it: the type and the Base64 of the JSON content. */
	private static void push(String type, String json) {
		// The package is set so only this app receives the broadcast; NO_WRAP keeps the Base64 on
		// one line.
		Host.app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Host.app().getPackageName())
				.putExtra("type", type).putExtra("content", Base64.encodeToString(json.getBytes(), Base64.NO_WRAP)));
		Host.settle();
	}

	/** The token upload's retry the app left with the alarm manager. */
	private static Intent retry() {
		// Scans the scheduled alarms for the one whose saved intent targets the registration
		// update service, and fails the test if none does.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (UpdateServerRegistrationIdIntentService.class.getName().equals(intent.getComponent().getClassName())) {
				return intent;
			}
		}
		throw new AssertionError("no retry scheduled");
	}

	private List<String> requests(String prefix) {
		// Filters a copy, so the server's own request list is left as it was.
		List<String> list = new ArrayList<>(server.requests());
		list.removeIf(r -> !r.startsWith(prefix));
		return list;
	}
}
