/*
 * Drives the app under Robolectric against a stub server to check its notifications. Ann is signed
 * in on the device, while other users, registered only with the server, send her messages;
 * Host.relayPushes then delivers the resulting pushes to the app. Each test opens the app through
 * its launcher activity and then reads the posted notifications through the shadow
 * NotificationManager, or follows their content intents back into MainNavigationActivity. With the
 * screen marked non-interactive, tests instead catch the lock-screen popups the app starts and
 * touch their cards. Checks wait with ChatTest.until, and Host.settle follows each step that
 * starts work.
 */
package com.gallerex.android.control.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.LockScreenNotificationActivity;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.ChatTest;
import com.gallerex.android.friends.contacts.SyncContactsService;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubClient;
import stubserver.StubServer;

/** Message notifications, the lock-screen popup, send-failure and contact-joined notifications. */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class NotificationsTest {
	/**
	 * Kept so the last test can inspect the messages and requests the server received.
	 */
	private StubServer server;
	private StubClient ann, bob;

	@Before
	public void setUp() throws Exception {
		// numbers valid in their region: the app keeps the address book only with the user's region
		server = Host.start();
		// Ann is the user signed in on the device; Bob is only registered with the server, so he
		// can message her but the app never signs in as him.
		ann = Host.signIn("+447400123401", "Ann", "Smith");
		bob = StubClient.register("+447400123402", "Bob", "Jones");
	}

	/** The posted notifications, as "title | text". */
	private static List<String> posted() {
		List<String> out = new ArrayList<>();
		for (Notification n : manager().getAllNotifications()) {
			out.add(shadowOf(n).getContentTitle() + " | " + shadowOf(n).getContentText());
		}
		return out;
	}

	private static org.robolectric.shadows.ShadowNotificationManager manager() {
		return shadowOf((NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Returns the intent saved in the content PendingIntent of the first notification with exactly
	 * this title, which is what tapping it would deliver. If there is none, the failure message
	 * lists everything posted.
	 */
	private static Intent tap(String title) {
		for (Notification n : manager().getAllNotifications()) {
			if (title.equals(String.valueOf(shadowOf(n).getContentTitle()))) {
				return shadowOf(n.contentIntent).getSavedIntent();
			}
		}
		throw new AssertionError("no notification " + title + " in " + posted());
	}

	/** The app from its launcher to the main screen, started with the intent given (or the launcher's). */
	private static ActivityController<MainNavigationActivity> openMain(Intent intent) {
		// Setting up the launcher activity Main records the activity it starts next. That intent
		// is used for the main screen unless a caller passes its own, so a test can enter straight
		// into a chat.
		Intent next = shadowOf(Robolectric.buildActivity(Main.class).setup().get()).getNextStartedActivity();
		Host.settle();
		ActivityController<MainNavigationActivity> main = Robolectric.buildActivity(MainNavigationActivity.class, intent != null ? intent : next).setup();
		Host.settle();
		return main;
	}

	private void bobSends(String text) throws Exception {
		bobSends(bob, text);
	}

	private void bobSends(StubClient sender, String text) throws Exception {
		// The message goes through the server to Ann's id; relayPushes then hands the app the
		// pushes queued for Ann.
		sender.send("users/" + ann.id, text);
		Host.relayPushes(ann.id);
	}

	@Test
	public void aMessageForAChatNotOpenIsNotifiedAndItsTapOpensThatChat() throws Exception {
		ActivityController<MainNavigationActivity> main = openMain(null);
		bobSends("hi");
		assertTrue(ChatTest.until(() -> posted().contains("Bob Jones | hi"), 5000));
		// Delivering the saved intent with newIntent acts as a tap on the notification while the
		// app is already running.
		main.newIntent(tap("Bob Jones"));
		Host.settle();
		assertEquals(bob.id, main.get().getChatFragment().getThread().getUniqueAddressId());
		// Once the chat is shown, its notification is expected to be withdrawn, so the test waits
		// for it to leave the posted list.
		assertTrue(ChatTest.until(() -> !posted().contains("Bob Jones | hi"), 3000));
	}

	@Test
	public void theOpenChatTakesItsMessagesAndAPausedOneDoesNot() throws Exception {
		UserDescriptor user = new UserDescriptor();
		user.username = bob.id;
		// The app starts directly in Bob's chat, built from a descriptor that carries only his
		// username.
		ActivityController<MainNavigationActivity> main = openMain(IntentUtils.getChatActivityIntent(Host.app(), user, null));
		bobSends("one");
		// A condition that is never true makes until wait its full 1500 ms, which gives the
		// message time to arrive before checking that nothing was posted for it.
		ChatTest.until(() -> false, 1500);
		assertTrue(posted().toString(), posted().stream().noneMatch(p -> p.startsWith("Bob Jones")));
		// Once paused, the chat no longer counts as being on screen, so the next message must
		// produce a notification.
		main.pause();
		bobSends("two");
		assertTrue(ChatTest.until(() -> posted().contains("Bob Jones | two"), 5000));
	}

	/** Hands each popup the app starts to the one lock-screen activity, until one with the sender's message. */
	private static ActivityController<LockScreenNotificationActivity> popups(ActivityController<LockScreenNotificationActivity> lock, StubClient sender) {
		// Polls for up to ten seconds of wall time, settling before each look at the next started
		// activity. Every started activity must be the lock-screen one. The first popup builds
		// that activity, and later ones are handed to it with newIntent, so a single activity
		// accumulates the cards. Popups from other senders are absorbed until one carries this
		// sender's message.
		for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; ) {
			Host.settle();
			Intent popup = shadowOf(Host.app()).getNextStartedActivity();
			if (popup != null) {
				assertEquals(LockScreenNotificationActivity.class.getName(), popup.getComponent().getClassName());
				lock = lock == null ? Robolectric.buildActivity(LockScreenNotificationActivity.class, popup).setup() : lock.newIntent(popup);
				if (sender.id.equals(popup.<MessageDescriptor>getParcelableExtra("message").getSenderUsername())) {
					return lock;
				}
			}
		}
		throw new AssertionError("no popup from " + sender.id);
	}

	private static List<InviNotification> cards(Activity lock) {
		return Host.all(lock.findViewById(R.id.notification_stack), InviNotification.class);
	}

	@Test
	public void withTheScreenOffAPopupShowsAndSwipingItRepliesPastTheLock() throws Exception {
		// A non-interactive PowerManager stands for a screen that is off, which is the state these
		// popup tests need.
		shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		openMain(null);
		bobSends("hi");
		Activity lock = popups(null, bob).get();
		// The popup's window must ask to turn the screen on.
		assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) != 0);
		InviNotification card = cards(lock).stream().filter(c -> c.getMessage().getSenderUsername().equals(bob.id)).findFirst().get();
		assertTrue(Host.texts(lock).containsAll(Arrays.asList("Bob Jones", "hi")));

		// The swipe is a down at x 10, moves every 20 px up to x 300 with event times matching
		// their x offset, and an up at 400 ms. All events share y 50, so the motion is purely
		// horizontal.
		long t = SystemClock.uptimeMillis();
		card.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 50, 0));
		for (int x = 20; x <= 300; x += 20) {
			card.dispatchTouchEvent(MotionEvent.obtain(t, t + x, MotionEvent.ACTION_MOVE, x, 50, 0));
		}
		Thread.sleep(300); // longer than a tap
		card.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 300, 50, 0));
		// Time is advanced so the card's handling of the finished swipe can complete before the
		// activity is checked.
		Host.advance(1000);
		assertTrue(lock.isFinishing());
		// The keyguard-dismiss flag is expected once the swipe has been handled, because the reply
		// opens the chat past the lock.
		assertTrue((lock.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) != 0);
		// The swipe's result must be the main screen started on Bob's thread.
		Intent chat = shadowOf(Host.app()).getNextStartedActivity();
		assertEquals(MainNavigationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(bob.id, chat.<ThreadDescriptor>getParcelableExtra(IntentConsts.EXTRA_THREAD).getUniqueAddressId());
	}

	@Test
	public void theLockScreenKeepsOneCardPerThreadAndAtMostFour() throws Exception {
		shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		openMain(null);
		// Bob sends twice, then User 3 to User 6 (numbers ending 403 to 406) send once each: six
		// messages from five senders. Bob's two messages share one card, and with at most four
		// cards the oldest thread, Bob's, is dropped. That leaves users 3 to 6 in arrival order.
		List<StubClient> senders = new ArrayList<>(Arrays.asList(bob, bob));
		for (int i = 3; i <= 6; i++) {
			senders.add(StubClient.register("+44740012340" + i, "User", String.valueOf(i)));
		}
		ActivityController<LockScreenNotificationActivity> lock = null;
		for (StubClient sender : senders) {
			bobSends(sender, "hi");
			// Passing the previous controller back in keeps one lock-screen activity across all
			// senders, so its cards build up.
			lock = popups(lock, sender);
			Host.advance(500);
		}
		List<String> shown = new ArrayList<>();
		for (InviNotification card : cards(lock.get())) {
			shown.add(card.getMessage().getSenderDisplayName().trim());
		}
		assertEquals(Arrays.asList("User 3", "User 4", "User 5", "User 6"), shown);
	}

	/** The device's address book: Cat and Dan, who have no account yet. */
	public static class AddressBook extends Host.Provider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				c.addRow(new Object[] {"k3", "Cat Brown", "+447400123403", null, "3"});
				c.addRow(new Object[] {"k4", "Dan Green", "+447400123404", null, "4"});
			}
			return c;
		}
	}

	@Test
	public void aContactWhoJoinsAndAFailedSendAreNotifiedAndTheirTapsOpenChatsThatSend() throws Exception {
		// Registered under the contacts authority, so the app's address-book queries reach
		// AddressBook.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// registration uploads the address book
		Host.app().startService(new Intent(Host.app(), SyncContactsService.class).setAction(IntentConsts.ACTION_SYNC_CONTACTS));
		ActivityController<MainNavigationActivity> main = openMain(null);
		// Cat registers with the number the address book holds for her, and relaying Ann's pushes
		// lets the app learn of it.
		StubClient.register("+447400123403", "Cat", "Brown");
		Host.relayPushes(ann.id);
		// Both the title and the text are formatted with her name as the address book gives it,
		// Cat Brown.
		String catJoined = Host.app().getString(R.string.new_user_notification_title, "Cat Brown");
		assertTrue(posted().toString(), ChatTest.until(() -> posted().contains(catJoined + " | " + Host.app().getString(R.string.new_user_notification_text, "Cat Brown")), 5000));
		// Dan's notification takes the place of Cat's, and its tap opens Dan's chat
		StubClient dan = StubClient.register("+447400123404", "Dan", "Green");
		Host.relayPushes(ann.id);
		String joined = Host.app().getString(R.string.new_user_notification_title, "Dan Green");
		assertTrue(posted().toString(), ChatTest.until(() -> posted().contains(joined + " | " + Host.app().getString(R.string.new_user_notification_text, "Dan Green")), 5000));
		main.newIntent(tap(joined));
		Host.settle();
		send(main.get(), "hello Dan");
		// The server must have stored the text addressed to Dan's id, which shows the tapped
		// notification opened Dan's chat.
		assertTrue(ChatTest.until(() -> server.messages().toString().contains("\"content\":\"hello Dan\",\"to\":\"" + dan.id + "\""), 5000));

		// a message to a user the server doesn't know, left behind in the inbox while it is tried
		String nobody = String.valueOf(Integer.parseInt(dan.id) + 1);
		UserDescriptor user = new UserDescriptor();
		user.username = nobody;
		main.newIntent(IntentUtils.getChatActivityIntent(Host.app(), user, null));
		Host.settle();
		send(main.get(), "lost");
		// Leaving the chat means the failure can only be seen through its notification. The wait
		// allows 30 seconds because the notification comes only after the send has been tried.
		main.get().onBackPressed();
		String failed = Host.app().getString(R.string.sending_message_failure_notification_title);
		assertTrue(ChatTest.until(() -> posted().contains(failed + " | " + Host.app().getString(R.string.sending_message_failure_notification_text)), 30000));
		main.newIntent(tap(failed));
		Host.settle();
		assertEquals(nobody, main.get().getChatFragment().getThread().getUniqueAddressId());
		// Only requests recorded after this index are searched, so the earlier attempts to the
		// same address cannot satisfy the check.
		int before = server.requests().size();
		send(main.get(), "again");
		// Recorded requests begin with method, host and path; the trailing space limits the match
		// to exactly this path.
		assertTrue(ChatTest.until(() -> server.requests().subList(before, server.requests().size()).stream()
				.anyMatch(r -> r.startsWith("POST messages-api.chatapp.example /v3/users/" + nobody + "/messages ")), 5000));
	}

	/**
	 * Types into the chat input, clicks send and settles, as a user sends from the open chat.
	 */
	private static void send(MainNavigationActivity main, String text) {
		((EditText) main.findViewById(R.id.user_input)).setText(text);
		main.findViewById(R.id.send_button).performClick();
		Host.settle();
	}
}
