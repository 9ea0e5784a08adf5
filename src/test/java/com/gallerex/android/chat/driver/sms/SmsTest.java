/*
 * Robolectric tests that drive the app's SMS paths end to end: inbound broadcasts into the
 * messages table and notifications, and replies out through the shadowed SmsManager, whose sent
 * and delivery intents the tests fire by hand. They also cover the respond-via-message service,
 * the manifest entries for the default SMS app, the MMS APN settings, the import of the phone's
 * SMS and the gv: channel. Every test starts signed in through setUp and then reads its results
 * from three places: database rows via Host.rows, the ShadowSmsManager's last sent parameters, and
 * the shadow NotificationManager. The helpers settle the main looper after each UI step so queued
 * work has run before anything is asserted.
 */
package com.gallerex.android.chat.driver.sms;

import static com.gallerex.android.Host.find;
import static com.gallerex.android.Host.rows;
import static com.gallerex.android.Host.tapInboxRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Parcel;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Telephony;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.gallerex.android.Host;
import com.gallerex.android.InviApplication;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor.MessageChannelType;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.service.InviService;
import com.gallerex.android.service.RespondService;
import com.gallerex.android.service.SmsImportService;
import com.gallerex.android.settings.compat.SettingsActivityCompat;
import com.gallerex.android.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubClient;
import stubserver.StubServer;

/** SMS in and out, the MMS APN, the default app, the import, Google Voice. */
@RunWith(com.gallerex.android.InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class SmsTest {
	/**
	 * The full form of the number; respond() is given the ten local digits, and the tests expect
	 * the sent and mirrored addresses to come back in this full form.
	 */
	static final String BOB = "+15551234567";

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every test begins with the host started and the same user
		// signed in.
		Host.start();
		Host.signIn("+447700900001", "Ann", "Smith");
	}

	/** The app from its launcher to the inbox. */
	static MainNavigationActivity inbox() {
		// Robolectric does not follow startActivity, so the intent that the launcher activity
		// started is taken from its shadow and used to build the inbox by hand.
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		Host.settle();
		MainNavigationActivity inbox = Robolectric.buildActivity(MainNavigationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Host.settle();
		return inbox;
	}

	/** Settles with the clock moving on (image loads post their results late), eight seconds at most. */
	static boolean until(BooleanSupplier condition) throws InterruptedException {
		// Each pass moves the scheduler 300 ms and sleeps 20 ms of real time so background threads
		// can post. With an 8000 ms wall-clock deadline there are at most about 400 passes, which
		// is up to roughly 120 s of scheduler time.
		long end = System.currentTimeMillis() + 8000;
		while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
			Host.advance(300);
			Thread.sleep(20);
		}
		// Checked once more so the result reflects the state after the last advance, even when the
		// deadline ran out.
		return condition.getAsBoolean();
	}

	static String status(String text) {
		// Rows come back as strings; the first row returned is used, and null means no message has
		// exactly this searchable content, which is how the tests assert that a message was
		// dropped.
		List<String> s = rows("SELECT delivery_status FROM messages WHERE searchable_content=?", text);
		return s.isEmpty() ? null : s.get(0);
	}

	static ShadowSmsManager sms() {
		// The shadow of the default manager records only the last single-part and last multipart
		// sends, so each check sees the most recent one.
		return shadowOf(SmsManager.getDefault());
	}

	static NotificationManager notifications() {
		return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static void send(MainNavigationActivity chat, String text) {
		((EditText) chat.findViewById(R.id.user_input)).setText(text);
		chat.findViewById(R.id.send_button).performClick();
		Host.settle();
	}

	/** The settings screen, which the hub's Settings item opens. */
	static PreferenceActivity settings() {
		// A fresh settings screen is built on every call, so preference summaries are read from
		// that new instance.
		return Robolectric.buildActivity(SettingsActivityCompat.class).setup().get();
	}

	/** Taps the preference as the screen's list does. */
	static void tap(PreferenceActivity screen, String key) {
		// The plain variant settles afterwards; tapUnsettled leaves queued work pending so the
		// caller can take a started service intent before it runs.
		tapUnsettled(screen, key);
		Host.settle();
	}

	static void tapUnsettled(PreferenceActivity screen, String key) {
		PreferenceScreen root = screen.getPreferenceScreen();
		// The position is found by identity against findPreference, so only preferences listed
		// directly in the root screen's adapter can be tapped. A key not found there throws an
		// AssertionError that names the key.
		for (int i = 0; i < root.getRootAdapter().getCount(); i++) {
			if (root.getRootAdapter().getItem(i) == screen.findPreference(key)) {
				root.onItemClick(null, null, i, 0);
				return;
			}
		}
		throw new AssertionError(key);
	}

	/** Picks an entry of the open list dialog, or types into the open text dialog and confirms. */
	static void answer(Object choice) {
		// An Integer picks that list position; any other value is cast to String, typed into the
		// first EditText in the dialog and confirmed with the positive button.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (choice instanceof Integer) {
			dialog.getListView().performItemClick(null, (Integer) choice, 0);
		} else {
			find(dialog.getWindow().getDecorView(), EditText.class).setText((String) choice);
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		Host.settle();
	}

	/** What the phone's telephony app sends for "respond via message"; the reply leaves from the app's sending queue's thread. */
	static void respond(String number, String text) {
		// The number travels in the smsto: URI and the text in EXTRA_TEXT; the intent names
		// RespondService directly.
		Host.app().startService(new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:" + number))
				.setClass(Host.app(), RespondService.class).putExtra(Intent.EXTRA_TEXT, text));
		// Waits up to 2000 ms for a single-part send with this text, or a multipart send whose
		// joined parts equal it. The wait's result is not checked, so when nothing is sent (as
		// with the "unknown" number) the call returns after the full timeout.
		Host.waitFor(() -> sms().getLastSentTextMessageParams() != null && text.equals(sms().getLastSentTextMessageParams().getText())
				|| sms().getLastSentMultipartTextMessageParams() != null && text.equals(String.join("", sms().getLastSentMultipartTextMessageParams().getParts())), 2000);
	}

	@Test
	public void receivedSmsIsAnInboxThreadWithANotificationThatOpensItsChat() throws Exception {
		Settings.setLoadedContacts(); // a returning user: no welcome messages
		MainNavigationActivity inbox = inbox();
		Host.deliverSms(BOB, "hello there");
		// The notification is looked up by the tag "sms:" plus the number and the id 1; until() is
		// needed because it is posted late.
		assertTrue(until(() -> shadowOf(notifications()).getNotification("sms:" + BOB, 1) != null));
		assertTrue(Host.texts(inbox).containsAll(List.of(BOB, "hello there")));
		// Host.rows joins the selected columns with "|", so this expects one row with status
		// RECEIVED and the sender's number as its username.
		assertEquals(List.of("RECEIVED|" + BOB), rows("SELECT delivery_status, sender_username FROM messages WHERE channel_address=?", "sms:" + BOB));

		Notification note = shadowOf(notifications()).getNotification("sms:" + BOB, 1);
		assertEquals(BOB, note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello there", note.extras.getString(Notification.EXTRA_TEXT));
		// The notification's PendingIntent is not fired; its saved intent is used to build the
		// chat screen, which must show the received line.
		MainNavigationActivity chat = Robolectric.buildActivity(MainNavigationActivity.class, shadowOf(note.contentIntent).getSavedIntent()).setup().get();
		Host.settle();
		assertTrue(Host.texts(chat).contains(BOB + ": hello there"));
	}

	@Test
	public void replyInAnSmsThreadGoesOutBySmsAndIsMarkedSent() throws Exception {
		MainNavigationActivity main = inbox();
		Host.deliverSms(BOB, "hello there");
		assertTrue(Host.waitFor(() -> Host.texts(main).contains(BOB), 3000));
		tapInboxRow(main, "sms:" + BOB);
		send(main, "hi back");
		assertTrue(Host.waitFor(() -> sms().getLastSentTextMessageParams() != null, 3000));
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals(BOB, sent.getDestinationAddress());
		assertEquals("hi back", sent.getText());
		// Delivery reports are not turned on in this test, and the send attaches no delivery
		// intent.
		assertNull(sent.getDeliveryIntent());
		// The row stays NOT_SENT until the sent intent reports back, and the stub server gets
		// nothing, so an SMS thread's reply does not go through the server.
		assertEquals("NOT_SENT", status("hi back"));
		assertTrue(StubServer.get().messages().isEmpty());

		// Fires the sent PendingIntent with RESULT_OK, as the radio would after sending.
		sent.getSentIntent().send(Host.app(), Activity.RESULT_OK, null);
		Host.settle();
		assertEquals("SENT", status("hi back"));
	}

	@Test
	public void receiverJoinsPartsPerSenderSkipsEmptyOnesAndHonoursTheSettings() throws Exception {
		// Four PDUs in one broadcast: BOB's "Hel", another sender's "Other", an empty part from
		// BOB and BOB's "lo". The expected rows are "Hello" for BOB and "Other" for the second
		// sender, so parts are joined per sender in order and the empty one adds nothing.
		Intent parts = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("format", "3gpp").putExtra("pdus", new Object[] {
				StubServer.smsPdu(BOB, "Hel"), StubServer.smsPdu("+15550000002", "Other"), StubServer.smsPdu(BOB, ""), StubServer.smsPdu(BOB, "lo")});
		// Ordered, so receivers run one after another under the SerialOrderedBroadcasts shadow
		// named in @Config.
		Host.app().sendOrderedBroadcast(parts, null);
		Host.settle();
		assertEquals(List.of("Hello|" + BOB, "Other|+15550000002"), rows("SELECT searchable_content, sender_username FROM messages WHERE channel_address LIKE 'sms:%' ORDER BY _id"));

		// With receiving turned off, a delivered SMS leaves no row at all.
		AppModel.receiveSmsMessages = false;
		Host.deliverSms(BOB, "ignored");
		assertNull(status("ignored"));

		// Prevent duplicates: the broadcast stops here, and with mirroring the SMS goes to the phone's inbox.
		AppModel.receiveSmsMessages = true;
		AppModel.preventDuplicateSmsNotifications = true;
		AppModel.mirrorSmsMessagesToNative = true;
		// A receiver at priority 0 records whether the ordered broadcast got past the app's
		// receiver; the test expects it never to be called.
		List<Intent> lower = new ArrayList<>();
		IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		filter.setPriority(0);
		Host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				lower.add(intent);
			}
		}, filter);
		Host.deliverSms(BOB, "once");
		assertTrue(Host.waitFor(() -> "RECEIVED".equals(status("once")), 3000));
		assertTrue(lower.isEmpty());
		// The first insert recorded by the shadow resolver is the mirror into the phone's inbox,
		// carrying the message body.
		ShadowContentResolver.InsertStatement mirrored = shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0);
		assertEquals(Telephony.Sms.Inbox.CONTENT_URI, mirrored.getUri());
		assertEquals("once", mirrored.getContentValues().getAsString(Telephony.Sms.BODY));
	}

	@Test
	public void sentAndDeliveryReportsSetTheStatusAndMirrorIntoThePhonesSentBox() throws Exception {
		AppModel.smsDeliveryReportsEnabled = true;
		AppModel.mirrorSmsMessagesToNative = true;
		respond("5551234567", "on my way");
		// respond() has already waited for the send, so these are this message's parameters.
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		sent.getSentIntent().send(Host.app(), Activity.RESULT_OK, null);
		Host.settle();
		assertEquals("SENT", status("on my way"));
		// The mirror into the phone's store is the first insert in this test; the expected address
		// is BOB even though respond() was given the local digits.
		ContentValues mirrored = shadowOf(Host.app().getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(BOB + "|on my way", mirrored.getAsString(Telephony.Sms.ADDRESS) + "|" + mirrored.getAsString(Telephony.Sms.BODY));
		sent.getDeliveryIntent().send(Host.app(), Activity.RESULT_OK, null);
		Host.settle();
		assertEquals("DELIVERED", status("on my way"));
		// A text that needs two SMS goes in parts, the reports with the last.
		String longText = "word ".repeat(40);
		respond("5551234567", longText);
		ShadowSmsManager.TextMultipartParams parts = sms().getLastSentMultipartTextMessageParams();
		assertEquals(List.of(2, longText), List.of(parts.getParts().size(), String.join("", parts.getParts())));
		// Only the last part's sent and delivery intents are fired, and the status still reaches
		// DELIVERED, so the status follows the final part.
		parts.getSentIntents().get(1).send(Host.app(), Activity.RESULT_OK, null);
		parts.getDeliveryIntents().get(1).send(Host.app(), Activity.RESULT_OK, null);
		Host.settle();
		assertEquals("DELIVERED", status(longText));

		respond("5551234567", "no signal");
		// A RESULT_ERROR_NO_SERVICE result marks the message SEND_FAILED and, later, posts a
		// failure notification whose title the test checks.
		sms().getLastSentTextMessageParams().getSentIntent().send(Host.app(), SmsManager.RESULT_ERROR_NO_SERVICE, null);
		Host.settle();
		assertEquals("SEND_FAILED", status("no signal"));
		assertTrue(until(() -> !shadowOf(notifications()).getAllNotifications().isEmpty()));
		assertEquals(Host.app().getString(R.string.sending_message_failure_notification_title),
				shadowOf(notifications()).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
	}

	@Test
	public void channelsKeepTheirKindThroughParcelsAndTheDatabase() {
		for (MessageChannel channel : new MessageChannel[] {MessageChannel.createSmsChannel("(555) 123-4567", true),
				MessageChannel.createGoogleVoiceChannel("555-1234"), MessageChannel.create("42")}) {
			// Each channel is written to a Parcel, rewound with setDataPosition(0) and read back
			// through CREATOR. The result must be equal and keep the phone number.
			Parcel parcel = Parcel.obtain();
			channel.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			MessageChannel back = MessageChannel.CREATOR.createFromParcel(parcel);
			assertEquals(channel, back);
			assertEquals(channel.getPhoneNumber(), back.getPhoneNumber());
		}
		// The kind comes from the address alone: an "sms:" prefix gives SMS, a "gv:" prefix gives
		// the voice type, and a plain group id gives INVI.
		assertEquals(MessageChannelType.SMS, MessageChannel.create("sms:" + BOB).getType());
		assertEquals(MessageChannelType.GOOGLE_VOICE, MessageChannel.create("gv:5551234").getType());
		assertEquals(MessageChannelType.INVI, MessageChannel.create("group_7").getType());
	}

	@Test
	public void settingsAskToBecomeTheDefaultSmsAppAndRespondViaMessageSendsAnSms() throws Exception {
		PreferenceActivity settings = settings();
		// While the app is not the default, the tap starts ACTION_CHANGE_DEFAULT naming this
		// package.
		tap(settings, "setAsDefaultApplication");
		Intent ask = shadowOf(settings).getNextStartedActivity();
		assertEquals(Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT, ask.getAction());
		assertEquals(Host.app().getPackageName(), ask.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
		// What Android looks for before it lists the app: receivers only the system may send to, and the compose screen for SENDTO.
		PackageManager pm = Host.app().getPackageManager();
		ActivityInfo deliver = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0).get(0).activityInfo;
		assertEquals("com.gallerex.android.receivers.SmsReceiverLegacy|android.permission.BROADCAST_SMS", deliver.name + "|" + deliver.permission);
		deliver = pm.queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message"), 0).get(0).activityInfo;
		assertEquals("com.gallerex.android.receivers.MmsReceiverLegacy|android.permission.BROADCAST_WAP_PUSH", deliver.name + "|" + deliver.permission);
		for (String scheme : new String[] {"sms", "smsto", "mms", "mmsto"}) {
			assertEquals(MainNavigationActivity.class.getName(), pm.resolveActivity(new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, BOB, null)), 0).activityInfo.name);
		}
		// Once the app is the default SMS package, the same tap starts no activity.
		ShadowTelephony.ShadowSms.setDefaultSmsPackage(Host.app().getPackageName());
		tap(settings, "setAsDefaultApplication");
		assertNull(shadowOf(settings).getNextStartedActivity());

		respond("5551234567", "Can't talk now");
		ShadowSmsManager.TextSmsParams sent = sms().getLastSentTextMessageParams();
		assertEquals(BOB + "|Can't talk now", sent.getDestinationAddress() + "|" + sent.getText());
		assertEquals("NOT_SENT", status("Can't talk now"));
		// Cleared so that the null checks below can only see sends made after this point.
		sms().clearLastSentTextMessageParams();
		// ACTION_SEND instead of the respond-via-message action is sent to the same service, and
		// nothing goes out.
		Host.app().startService(new Intent(Intent.ACTION_SEND, Uri.parse("smsto:5551234567")).setClass(Host.app(), RespondService.class)
				.putExtra(Intent.EXTRA_TEXT, "not a reply"));
		Host.settle();
		assertNull(sms().getLastSentTextMessageParams());
		// A number that can't be parsed: the request is dropped.
		respond("unknown", "not sent");
		assertNull(sms().getLastSentTextMessageParams());

		// The default app gets SMS_DELIVER, then SMS_RECEIVED as every app does: the message is kept once.
		Host.app().sendOrderedBroadcast(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).putExtra("format", "3gpp")
				.putExtra("pdus", new Object[] {StubServer.smsPdu(BOB, "as default")}), null);
		Host.deliverSms(BOB, "as default");
		assertEquals(List.of("RECEIVED"), rows("SELECT delivery_status FROM messages WHERE searchable_content='as default'"));

		// A text to compose, left before its chat opens, is not typed into the next chat.
		MainNavigationActivity main = inbox();
		// onNewIntent is called by reflection with a SENDTO intent carrying an sms_body. Backing
		// out before its chat opens, then opening another user's chat, must leave that chat's
		// input empty.
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class,
				new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", BOB, null)).putExtra("sms_body", "see you")));
		main.onBackPressed();
		UserDescriptor carl = new UserDescriptor();
		carl.username = StubClient.register("+447700900003", "Carl", "Reed").id;
		ReflectionHelpers.callInstanceMethod(main, "onNewIntent", ClassParameter.from(Intent.class, IntentUtils.getChatActivityIntent(Host.app(), carl, null)));
		assertTrue(until(() -> main.getChatFragment() != null));
		assertEquals("", ((EditText) main.findViewById(R.id.user_input)).getText().toString());
	}

	@Test
	public void carrierPresetAndApnItemsSetTheMmsApn() throws Exception {
		// The operator name set here shows in the MMS title and, at start-up, picks the preset.
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Vodafone");
		PreferenceActivity settings = settings();
		assertEquals("MMS settings (Vodafone)", settings.findPreference("basicMmsSettings").getTitle());
		tap(settings, "carrierPreset");
		// Chooses entry 3 of the carrier preset list; the assertions below give the MMSC, proxy
		// and port it stores.
		answer(3);
		assertEquals("http://mms.vodafone.co.uk/servlets/mms|212.183.137.12|8799", AppModel.mmsApn.mmsc + "|" + AppModel.mmsApn.proxy + "|" + AppModel.mmsApn.port);
		assertEquals("8799", ((EditTextPreference) settings.findPreference("apnProxyPort")).getText());
		assertEquals("GB - Vodafone (UK)", settings.findPreference("carrierPreset").getSummary());

		tap(settings, "apnMMSC");
		answer("http://localhost/mms");
		assertEquals("http://localhost/mms|212.183.137.12", AppModel.mmsApn.mmsc + "|" + AppModel.mmsApn.proxy);
		assertEquals("http://localhost/mms", settings.findPreference("apnMMSC").getSummary());
		tap(settings, "apnProxy");
		// An empty proxy is stored as an empty string and leaves the MMSC in place.
		answer("");
		assertEquals("http://localhost/mms|", AppModel.mmsApn.mmsc + "|" + AppModel.mmsApn.proxy);
		tap(settings, "apnMMSC");
		// Clearing the MMSC removes the whole APN, so mmsApn becomes null.
		answer("");
		assertNull(AppModel.mmsApn);

		// At start, with no MMSC stored, the operator's name picks the preset.
		AppModel.init((InviApplication) Host.app());
		assertEquals("http://mms.vodafone.co.uk/servlets/mms", AppModel.mmsApn.mmsc);
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().clear().commit();
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("O");
		AppModel.init((InviApplication) Host.app());
		assertNull(AppModel.mmsApn);
	}

	/** The phone's SMS store (the telephony provider, which no host here has): one thread per row of THREADS. */
	public static class PhoneSmsStore extends Host.Provider {
		static final Object[][] THREADS = {{1L, "3", 3000L}, {2L, "4 5", 2000L}, {3L, "4", 1000L}};
		static final Object[][] MESSAGES = {{1L, 1L, "+15550000001", "see you", 3000L, 1}, {1L, 2L, "+15550000001", "ok", 2500L, 2},
				{1L, 3L, "+15550000001", "", 2400L, 1}, {2L, 4L, "+15550000002", "group", 2000L, 1}, {3L, 5L, "+15550000003", "hi", 1000L, 1}};

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(projection);
			// A one-segment path asks for the thread list; otherwise the last segment is the
			// thread id, and that thread's messages are returned.
			if (uri.getPathSegments().size() == 1) {
				for (Object[] thread : THREADS) {
					cursor.addRow(new Object[] {thread[0], thread[1], thread[2]});
				}
			} else {
				for (Object[] m : MESSAGES) {
					if (m[0].equals(Long.valueOf(uri.getLastPathSegment()))) {
						// MatrixCursor.addRow requires the row length to match the projection, so
						// the importer's message query must ask for nine columns. In the expected
						// import, the row whose last value is 2 becomes DELIVERED, the empty body
						// is skipped, and thread 2 (two recipients) brings no messages.
						cursor.addRow(new Object[] {m[1], m[2], m[3], m[4], null, null, 0, null, m[5]});
					}
				}
			}
			return cursor;
		}
	}

	@Test
	public void phoneSmsAreImportedOnceAfterRegistrationAndAgainFromSettingsWithProgress() throws Exception {
		// The phone's store is installed before the service starts, so the import finds these
		// threads.
		ShadowContentResolver.registerProviderInternal("mms-sms", new PhoneSmsStore());
		InviService.start(Host.app());
		Host.settle();
		// The app's own row 1: the provider's ids (from 1 too) are not the app's.
		Host.deliverSms(BOB, "first");
		// EXTRA_FROM_REGISTRATION marks a launch just after registration, which the test expects
		// to start SmsImportService.
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
				new Intent(Host.app(), MainNavigationActivity.class).putExtra(IntentConsts.EXTRA_FROM_REGISTRATION, true)).setup().get();
		Host.settle();
		assertTrue(Host.started.contains(SmsImportService.class.getName()));
		String imported = "SELECT channel_address, searchable_content, delivery_status FROM messages WHERE channel_address LIKE 'sms:%' ORDER BY _id";
		// The app's own message keeps the first id, ahead of the imported ones, in the order the
		// store lists them.
		List<String> expected = List.of("sms:" + BOB + "|first|RECEIVED", "sms:+15550000001|see you|RECEIVED", "sms:+15550000001|ok|DELIVERED", "sms:+15550000003|hi|RECEIVED");
		assertEquals(expected, rows(imported));
		// Messages with no external id get none: one made from the clock collides when two are saved in one millisecond.
		assertEquals(List.of("null", "null", "null", "null"), rows("SELECT message_external_id FROM messages WHERE channel_address='support@chat.example'"));
		// One SMS thread per sender, titled with the number.
		assertEquals(List.of(BOB, "+15550000001", "+15550000003"), rows("SELECT inbox_title FROM threads WHERE message_channel_address LIKE 'sms:%' ORDER BY _id"));
		assertTrue(Host.waitFor(() -> Host.texts(main).contains("see you"), 3000));
		Host.started.clear();
		// A second launch with the same registration intent must not start the import again.
		Robolectric.buildActivity(MainNavigationActivity.class, main.getIntent()).setup();
		Host.settle();
		assertFalse(Host.started.contains(SmsImportService.class.getName()));

		// The screen registers for progress, and the tap starts an import; the service that took the first stops
		// once it is handled, and the import runs in a new one.
		PreferenceActivity settings = settings();
		// The service intent that the settings screen started for progress is taken and handled by
		// a first service, which is then destroyed.
		Intent register = shadowOf(Host.app()).getNextStartedService();
		IntentServiceController<SmsImportService> first = Robolectric.buildIntentService(SmsImportService.class, register).create();
		first.get().onStartCommand(register, 0, 1);
		first.destroy();
		// Unsettled, so the import intent started by the tap is still pending and can be handed to
		// a new service and handled directly.
		tapUnsettled(settings, "smsImportNow");
		Robolectric.buildIntentService(SmsImportService.class, shadowOf(Host.app()).getNextStartedService()).create().handleIntent();
		Host.settle();
		// At the end the summary reads 100%, the item is enabled again, and the rows are
		// unchanged, so a second import adds no duplicates.
		assertEquals("100%", settings.findPreference("smsImportNow").getSummary());
		assertTrue(settings.findPreference("smsImportNow").isEnabled());
		assertEquals(expected, rows(imported));
	}

	@Test
	public void googleVoiceGoesAsFarAsTheCodeDoes() throws Exception {
		PreferenceActivity settings = settings();
		tap(settings, "googleVoiceOutgoingMessages");
		// Entry 0 of the outgoing-messages list turns on sending every SMS through the voice
		// channel.
		answer(0);
		assertTrue(AppModel.sendAllSmsMessagesViaGoogleVoice);
		tap(settings, "googleVoiceReceiveEnabled");
		assertTrue(AppModel.googleVoiceReceiveEnabled);
		tap(settings, "setupGoogleVoice");
		assertNull(shadowOf(settings).getNextStartedActivity());

		// The Google Voice app's broadcast is received and not handled.
		Host.app().sendOrderedBroadcast(new Intent("com.google.android.apps.googlevoice.SMS_RECEIVED").putExtra("pdus",
				new Object[] {StubServer.smsPdu(BOB, "via voice")}).putExtra("format", "3gpp"), null);
		Host.settle();
		assertNull(status("via voice"));

		// A message on a Google Voice channel goes to the SMS driver and out through SmsManager.
		Host.app().startService(new Intent(Host.app(), InviService.class).putExtra(InviService.EXTRA_COMMAND, InviService.COMMAND_SEND_MESSAGE)
				.putExtra(InviService.EXTRA_MESSAGE, MessageFactory.newTextMessage("by gv", MessageChannel.createGoogleVoiceChannel("555-123-4567"))));
		assertTrue(Host.waitFor(() -> sms().getLastSentTextMessageParams() != null, 3000));
		assertEquals("5551234567|by gv", sms().getLastSentTextMessageParams().getDestinationAddress() + "|" + sms().getLastSentTextMessageParams().getText());
		assertEquals(List.of("gv:5551234567"), rows("SELECT channel_address FROM messages WHERE searchable_content='by gv'"));
		MainNavigationActivity main = inbox();
		// The inbox row for the gv: address opens a chat whose thread keeps that address.
		tapInboxRow(main, "gv:5551234567");
		assertEquals("gv:5551234567", main.getChatFragment().getThread().getUniqueAddressId());
	}
}
