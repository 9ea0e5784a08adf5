/*
 * Robolectric tests of the one-to-one chat screen against a stub server. setUp starts the server,
 * signs in the device user and registers a second stub client, and openChat opens the chat the way
 * a notification would. Whatever the other client sends or calls reaches the device only when
 * Host.relayPushes forwards the device user's pushes, so each incoming step pairs a send or call
 * with a relay. Results are read from the messages table, the log of delivery-status broadcasts
 * and the text of the views. These are polled with until or Host.waitFor, because loads and
 * redraws are posted on the main looper.
 */
package com.gallerex.android.chat;

import static com.gallerex.android.Host.all;
import static com.gallerex.android.Host.find;
import static com.gallerex.android.Host.rows;
import static com.gallerex.android.Host.tapInboxRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.model.messagetypes.text.view.TextMessageView;
import com.gallerex.android.chat.model.previews.WebPagePreview;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.IntentUtils;
import com.gallerex.textstyle.EmojiSpan;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubClient;
import stubserver.StubServer;

/** The 1:1 chat between the device's user (Ann) and Bob. */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class ChatTest {
	private StubServer server;
	private StubClient ann, bob;
	/**
	 * Kept from openChat so tests can later pause and stop the main screen or hand it a new
	 * intent.
	 */
	private ActivityController<MainNavigationActivity> hub;

	@Before
	public void setUp() throws Exception {
		// The server comes up first, so both accounts exist on it before any screen opens.
		server = Host.start();
		ann = Host.signIn("+447700900001", "Ann", "Smith");
		bob = StubClient.register("+447700900002", "Bob", "Jones");
	}

	/** The app from its launcher, then the main screen with the user's chat, as a notification opens it. */
	private MainNavigationActivity openChat(String userId) {
		// The launcher activity runs and settles before the chat intent is built, so the app's
		// startup work is done when the main screen opens.
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		UserDescriptor user = new UserDescriptor();
		user.username = userId;
		// Only the username is set on the descriptor; the chat intent is built from it the way a
		// notification's would be.
		hub = Robolectric.buildActivity(MainNavigationActivity.class, IntentUtils.getChatActivityIntent(Host.app(), user, null)).setup();
		Host.settle();
		return hub.get();
	}

	private static EditText input(MainNavigationActivity main) {
		return (EditText) main.findViewById(R.id.user_input);
	}

	private static void send(MainNavigationActivity main, String text) {
		input(main).setText(text);
		// The text is set before the click, and settling afterwards lets the send work run before
		// the caller asserts.
		main.findViewById(R.id.send_button).performClick();
		Host.settle();
	}

	private String bobSends(String text) throws Exception {
		// The message only reaches the server here; the relay then hands the device user's queued
		// pushes to the app. The returned id is the server's id for the message.
		String id = bob.send("users/" + ann.id, text);
		Host.relayPushes(ann.id);
		return id;
	}

	/** Bob's call on his side of the chat with Ann, e.g. "/presence" or "/messages/7/read". */
	private void bobCalls(String method, String path, String body) throws Exception {
		// The path is on the other user's side with the device user's id in it; any code but 200
		// fails the test before anything is relayed.
		assertEquals(200, bob.call(method, StubClient.https("messages-api.chatapp.example") + "/v3/users/" + ann.id + path, body).code);
		Host.relayPushes(ann.id);
	}

	private static List<String> statuses() {
		List<String> statuses = new ArrayList<>();
		// Broadcasts are scanned in the order they were sent, so a text sent without trouble
		// yields NOT_SENT then SENT.
		for (Intent i : Host.broadcasts()) {
			if (UIEvents.ACTION_MESSAGE_DELIVERY_STATUS_CHANGED.equals(i.getAction())) {
				statuses.add(i.getStringExtra(UIEvents.EXTRA_DELIVERY_STATUS));
			}
		}
		return statuses;
	}

	private static String status(String text) {
		List<String> r = rows("SELECT delivery_status FROM messages WHERE searchable_content=?", text);
		// Returns null when no row has that text, and only the first row's status when several do.
		return r.isEmpty() ? null : r.get(0);
	}

	/** Waits with the main looper's clock moving (image loads and list redraws are posted with delays). */
	public static boolean until(BooleanSupplier condition, long ms) {
		// The wait is bounded by the wall clock, while each round moves the looper clock 100 ms so
		// delayed posts run. The condition is first checked after an advance, and the method
		// returns false once ms of real time have passed.
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			Host.advance(100);
			if (condition.getAsBoolean()) {
				return true;
			}
		}
		return false;
	}

	private static String shown(MainNavigationActivity main) {
		// Each shown text becomes one line, so endsWith("m50\nm51") checks the last two lines on
		// screen.
		return String.join("\n", Host.texts(main));
	}

	private List<String> bobsPushes(String type) {
		List<String> out = new ArrayList<>();
		for (StubServer.Push p : bob.pushes()) {
			// Only pushes whose type matches exactly are kept, each as its JSON.
			if (p.type.equals(type)) {
				out.add(p.json());
			}
		}
		return out;
	}

	/** Taps the inbox row of the thread with that address. */
	private static TextMessageView row(MainNavigationActivity main, String text) {
		// Returns the first text message view under the view switcher whose text views contain the
		// text, or null, so tests can poll it inside until for a row to appear.
		for (TextMessageView v : all(main.findViewById(R.id.view_switcher), TextMessageView.class)) {
			if (shownIn(v).contains(text)) {
				return v;
			}
		}
		return null;
	}

	private static String shownIn(View v) {
		StringBuilder b = new StringBuilder();
		for (TextView t : all(v, TextView.class)) {
			// A newline after each view's text keeps a match inside a single view's text.
			b.append(t.getText()).append('\n');
		}
		return b.toString();
	}

	@Test
	public void openPagesHistoryAndKeepsTheDraft() throws Exception {
		// Fifty-one messages are more than the first page shows, so reaching m1 needs the older
		// page to be fetched.
		for (int i = 1; i <= 51; i++) {
			bob.send("users/" + ann.id, "m" + i);
		}
		Host.relayPushes(ann.id);
		// The chat opens only once all 51 rows are stored, so the first page is built from the
		// full history.
		assertTrue(Host.waitFor(() -> rows("SELECT _id FROM messages WHERE sender_username=?", bob.id).size() == 51, 20000));
		MainNavigationActivity main = openChat(bob.id);
		// the newest page shows at the bottom; drawing its loader row at the top, which the first
		// layout may do too, fetches the older page
		assertTrue(until(() -> shown(main).endsWith("m50\nm51"), 3000));
		// Selecting position 0 brings the top of the list, where the loader row is drawn, into
		// view.
		find(main.findViewById(R.id.view_switcher), ListView.class).setSelection(0);
		assertTrue(until(() -> shown(main).contains("Bob Jones: m1\n"), 3000));
		// Bob's texts share one row, and each is still found at it once the older page is in
		String m51 = rows("SELECT message_uuid FROM messages WHERE searchable_content='m51'").get(0);
		// The newest message is looked up by its uuid after the older page merged in, to check it
		// still maps to an item.
		assertTrue(main.getChatFragment().getChatAdapter().getItem(m51) != null);

		input(main).setText("abc");
		// Back closes the chat, so the fragment is gone; reopening from the inbox must restore the
		// typed text as the draft.
		main.onBackPressed();
		Host.settle();
		assertEquals(null, main.getChatFragment());
		tapInboxRow(main, bob.id);
		assertTrue(until(() -> main.getChatFragment() != null && "abc".equals(input(main).getText().toString()), 3000));
	}

	@Test
	public void sendATextStoresItUnsentThenSentWithTheServersId() throws Exception {
		MainNavigationActivity main = openChat(bob.id);
		send(main, "hi");
		// Waiting for both the stored status and two broadcasts means the order check that follows
		// sees the whole sequence.
		assertTrue(until(() -> "SENT".equals(status("hi")) && statuses().size() == 2, 5000));
		assertEquals(Arrays.asList("NOT_SENT", "SENT"), statuses());
		assertEquals(1, server.messages().size());
		// The server-assigned id is cut out of the stored JSON by regex, so the full JSON can be
		// compared exactly and the id matched against message_external_id.
		String id = server.messages().get(0).replaceAll(".*\"id\":\"(\\d+)\".*", "$1");
		assertEquals("{\"by\":\"" + ann.id + "\",\"id\":\"" + id + "\",\"content\":\"hi\",\"to\":\"" + bob.id + "\"}", server.messages().get(0));
		assertEquals(Arrays.asList(id), rows("SELECT message_external_id FROM messages WHERE searchable_content='hi'"));
		assertEquals("", input(main).getText().toString());
		assertTrue(shown(main).endsWith("Me: hi\nSent"));
	}

	@Test
	public void noNetworkOrAirplaneModeBlocksSendingAndKeepsTheText() throws Exception {
		MainNavigationActivity main = openChat(bob.id);
		// With no active network info the device looks offline, so the first send shows the
		// no-internet dialog.
		shadowOf((android.net.ConnectivityManager) Host.app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		send(main, "hi");
		assertEquals(Host.app().getString(R.string.validation_no_internet), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// With airplane mode on, the second send shows the airplane-mode dialog instead.
		Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
		send(main, "hi");
		assertEquals(Host.app().getString(R.string.validation_airplane_mode), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("hi", input(main).getText().toString());
		// A fixed 500 ms pause, so a late store or upload would show up before the checks that
		// nothing was stored or sent.
		Host.waitFor(() -> false, 500);
		assertEquals(null, status("hi"));
		assertTrue(server.messages().isEmpty());
	}

	@Test
	@Config(qualifiers = "h1200dp")
	public void receiveTextPictureAndYouTubeLink() throws Exception {
		MainNavigationActivity main = openChat(bob.id);
		String text = bobSends("hello Ann");
		String picture = bob.sendPicture("users/" + ann.id, jpeg());
		Host.relayPushes(ann.id);
		bobCalls("POST", "/messages", "{\"content\":\"dQw0aStub01\",\"type\":\"youtube\"}");
		assertTrue(until(() -> rows("SELECT _id FROM messages WHERE sender_username=?", bob.id).size() == 3
				&& shown(main).contains("Sunset timelapse over the bay"), 10000));
		// Ordering by external id gives the order the server took the messages in; the picture has
		// no searchable content, so it reads null.
		assertEquals(Arrays.asList("TEXT|hello Ann", "PICTURE|null", "TEXT|http://youtu.be/dQw0aStub01"),
				rows("SELECT message_type, searchable_content FROM messages WHERE sender_username=? ORDER BY message_external_id", bob.id));
		assertTrue(shown(main), shown(main).contains("Bob Jones: hello Ann"));
		// the name asked of the server once; each message acknowledged to Bob
		assertEquals(1, server.requests().stream().filter(r -> r.startsWith("GET contacts-api.chatapp.example /v3/users/" + bob.id + " ")).count());
		List<String> delivered = new ArrayList<>();
		// Pushes are gathered across polls until three delivery acknowledgements are in; only the
		// text and picture ids are checked, since bobCalls returns no id.
		assertTrue(until(() -> {
			delivered.addAll(bobsPushes("DeliveredOneToOneMessage"));
			return delivered.size() == 3;
		}, 5000));
		for (String id : new String[] {text, picture}) {
			assertTrue(delivered.toString().contains("\"id\":\"" + id + "\""));
		}
		// At least one blob request to the media host shows the picture's data was fetched.
		assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("GET pics.media-host.example /_blob/")));
	}

	static byte[] jpeg() throws Exception {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A blank 40 by 30 RGB image encoded as JPEG by ImageIO gives a real picture payload.
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", o);
		return o.toByteArray();
	}

	@Test
	public void ticksBothWays() throws Exception {
		String yo = bobSends("yo");
		// A message that arrives with no chat open is stored as RECEIVED; opening the chat then
		// marks it READ and sends a read receipt with the reader's and the message's ids.
		assertTrue(Host.waitFor(() -> "RECEIVED".equals(status("yo")), 5000));
		MainNavigationActivity main = openChat(bob.id);
		assertTrue(Host.waitFor(() -> "READ".equals(status("yo")), 5000));
		assertTrue(bobsPushes("ReadOneToOneMessage").contains("{\"by\":\"" + ann.id + "\",\"id\":\"" + yo + "\"}"));

		send(main, "hi");
		assertTrue(until(() -> "SENT".equals(status("hi")) && shown(main).endsWith("Sent"), 5000));
		String hi = rows("SELECT message_external_id FROM messages WHERE searchable_content='hi'").get(0);
		// The receipts for the sent message come in order, received then read, and both the stored
		// status and the last shown line follow each one.
		bobCalls("POST", "/messages/" + hi + "/received", null);
		assertTrue(until(() -> "DELIVERED".equals(status("hi")) && shown(main).endsWith("Delivered"), 5000));
		bobCalls("POST", "/messages/" + hi + "/read", null);
		assertTrue(until(() -> "READ".equals(status("hi")) && shown(main).endsWith("Read"), 5000));
	}

	@Test
	public void receiptsOnlyMoveAMessageForward() throws Exception {
		bobSends("yo");
		MainNavigationActivity main = openChat(bob.id);
		send(main, "hi");
		assertTrue(until(() -> "SENT".equals(status("hi")), 5000));
		String hi = rows("SELECT message_external_id FROM messages WHERE searchable_content='hi'").get(0);
		// The read receipt comes first; the received receipt that follows must not move the status
		// back, which the pause and the check below show.
		bobCalls("POST", "/messages/" + hi + "/read", null);
		assertTrue(until(() -> "READ".equals(status("hi")), 5000));
		bobCalls("POST", "/messages/" + hi + "/received", null);
		Host.waitFor(() -> false, 500);
		assertEquals("READ", status("hi"));
	}

	@Test
	public void typingAndPresenceBothWays() throws Exception {
		bobSends("yo");
		MainNavigationActivity main = openChat(bob.id);
		// Opening the chat announces presence with no writing flag; one typed character sends
		// writing true, and clearing the input sends writing false.
		assertTrue(Host.waitFor(() -> bobsPushes("Presence").contains("{\"by\":\"" + ann.id + "\"}"), 3000));
		input(main).setText("h");
		assertTrue(Host.waitFor(() -> bobsPushes("Presence").contains("{\"by\":\"" + ann.id + "\",\"writing\":true}"), 3000));
		input(main).setText("");
		assertTrue(Host.waitFor(() -> bobsPushes("Presence").contains("{\"by\":\"" + ann.id + "\",\"writing\":false}"), 3000));

		// The first child of the status bar group holds the peer's photo, and a typing sign is
		// added as a second child while the peer writes.
		ViewGroup bar = (ViewGroup) ((ViewGroup) main.findViewById(R.id.group_status_bar)).getChildAt(0);
		bobCalls("POST", "/presence", "{\"writing\":true}");
		assertTrue(Host.waitFor(() -> bar.getChildCount() == 2, 3000)); // Bob's photo and the typing sign
		assertEquals(1f, ((ViewGroup) bar.getChildAt(0)).getChildAt(0).getAlpha(), 0f);
		bobCalls("DELETE", "/presence", null);
		assertTrue(Host.waitFor(() -> bar.getChildCount() == 1, 3000));
		// Once the peer's presence is deleted the typing sign goes and the photo fades to 0.4
		// alpha.
		assertEquals(0.4f, ((ViewGroup) bar.getChildAt(0)).getChildAt(0).getAlpha(), 0.01f);

		// Pausing and stopping the main screen sends the end of presence.
		hub.pause().stop();
		assertTrue(Host.waitFor(() -> bobsPushes("PresenceEnd").contains("{\"by\":\"" + ann.id + "\"}"), 3000));
	}

	@Test
	public void resendAMessageTheServerRefused() throws Exception {
		// the next user to register; until then the server refuses messages to it
		String cat = String.valueOf(Integer.parseInt(bob.id) + 1);
		MainNavigationActivity main = openChat(cat);
		send(main, "hi");
		// The send is tried three times against the unknown user before the message is marked
		// SEND_FAILED, which can take up to 30 seconds.
		assertTrue(until(() -> "SEND_FAILED".equals(status("hi")), 30000));
		assertEquals(3, server.requests().stream().filter(r -> r.startsWith("POST messages-api.chatapp.example /v3/users/" + cat + "/messages ")).count());
		assertTrue(until(() -> row(main, "Me: hi").findViewById(R.id.error_sending).getVisibility() == View.VISIBLE, 3000));
		assertEquals(cat, StubClient.register("+447700900003", "Cat", "Brown").id);

		// Tapping the like button on the failed row resends it; the message keeps its single row
		// and now goes to the newly registered user.
		row(main, "Me: hi").findViewById(R.id.like_button).performClick();
		assertTrue(until(() -> "SENT".equals(status("hi")), 5000));
		assertEquals(1, rows("SELECT _id FROM messages WHERE searchable_content='hi'").size());
		assertTrue(server.messages().get(0).contains("\"content\":\"hi\",\"to\":\"" + cat + "\""));
	}

	@Test
	public void deleteAMessage() throws Exception {
		MainNavigationActivity main = openChat(bob.id);
		bobSends("bye");
		assertTrue(until(() -> row(main, "Bob Jones: bye") != null, 5000));
		row(main, "Bob Jones: bye").findViewById(R.id.delete_button).performClick();
		// Half a second on the looper lets the delete run before the row and the view are checked.
		Host.advance(500);
		assertEquals(null, status("bye"));
		assertFalse(shown(main).contains("bye"));

		// after two deletes, a web preview's delete takes its own row off the list
		server.putPage("http://web.example/rye", "<html><head><title>Rye bread at home</title></head><body>x</body></html>");
		bobSends("one");
		bobSends("two");
		bobSends("bake http://web.example/rye");
		assertTrue(until(() -> row(main, "Bob Jones: two") != null && shown(main).contains("Rye bread at home"), 5000));
		// With two text rows deleted first, the preview's delete action, index 3, must still
		// remove the link message and its preview row.
		row(main, "Bob Jones: one").findViewById(R.id.delete_button).performClick();
		Host.advance(500);
		row(main, "Bob Jones: two").findViewById(R.id.delete_button).performClick();
		Host.advance(500);
		previewAction(main, 3);
		Host.advance(500);
		assertEquals(null, status("bake http://web.example/rye"));
		assertFalse(shown(main).contains("Rye bread at home"));
	}

	@Test
	public void emojiInTheInputAndInMessages() throws Exception {
		// The double-tap preference is set before the chat opens so the input picks it up.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("emojiDoubleTapEnabled", true).commit();
		bobSends("hi \uD83D\uDE00");
		MainNavigationActivity main = openChat(bob.id);
		EditText input = input(main);
		long t = SystemClock.uptimeMillis();
		for (int k = 0; k < 2; k++) {
			// Two touches 100 ms apart, each a down then an up 30 ms later, make the double tap
			// that opens the emoji popup.
			input.dispatchTouchEvent(MotionEvent.obtain(t + 100 * k, t + 100 * k, MotionEvent.ACTION_DOWN, 10, 10, 0));
			input.dispatchTouchEvent(MotionEvent.obtain(t + 100 * k, t + 100 * k + 30, MotionEvent.ACTION_UP, 10, 10, 0));
		}
		Host.settle();
		PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		for (ImageButton b : all(popup.getContentView(), ImageButton.class)) {
			// The popup's buttons carry their code point as a tag, and only the one for U+1F600 is
			// clicked.
			if (Integer.valueOf(0x1F600).equals(b.getTag())) {
				b.performClick();
			}
		}
		// The emoji is a surrogate pair, two chars, and picking it also gives it an EmojiSpan and
		// closes the popup.
		assertEquals("\uD83D\uDE00", input.getText().toString());
		assertTrue(input.getText().getSpans(0, 2, EmojiSpan.class).length > 0);
		assertFalse(popup.isShowing());

		main.findViewById(R.id.send_button).performClick();
		assertTrue(until(() -> "SENT".equals(status("\uD83D\uDE00")), 5000));
		assertTrue(server.messages().toString().contains("\"content\":\"\uD83D\uDE00\",\"to\":\"" + bob.id + "\""));
		// The incoming message's first text view shows its emoji through exactly one EmojiSpan.
		TextView incoming = find(row(main, "Bob Jones: hi"), TextView.class);
		assertEquals(1, ((Spanned) incoming.getText()).getSpans(0, incoming.length(), EmojiSpan.class).length);
	}

	/** Opens the web preview's action bar with its "more" button and taps the action. */
	private static void previewAction(MainNavigationActivity main, int action) {
		WebPagePreview preview = find(main.findViewById(R.id.view_switcher), WebPagePreview.class);
		// Action buttons have ids 500 plus their index, so action 3 is id 503; when it isn't shown
		// yet, the preview's last image button, its more button, is clicked to reveal the action
		// bar.
		if (preview.findViewById(500 + action) == null) {
			List<ImageButton> buttons = all(preview, ImageButton.class);
			buttons.get(buttons.size() - 1).performClick();
			Host.settle();
		}
		preview.findViewById(500 + action).performClick();
		Host.settle();
	}

	@Test
	public void shareForwardAndOpenALink() throws Exception {
		server.putPage("http://web.example/page", "<html><head><title>A page</title></head><body>x</body></html>");
		bobSends("look http://web.example/page");
		MainNavigationActivity main = openChat(bob.id);
		assertTrue(until(() -> shown(main).contains("A page"), 5000));

		// Action 0 starts a chooser wrapping a send intent with the whole message text.
		previewAction(main, 0);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("look http://web.example/page", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

		// Action 5 opens the link itself with a view intent.
		previewAction(main, 5);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://web.example/page", view.getDataString());

		// Action 2 forwards, starting the main screen again with the message.
		previewAction(main, 2);
		Intent forward = shadowOf(main).getNextStartedActivity();
		assertEquals(MainNavigationActivity.class.getName(), forward.getComponent().getClassName());
		// the main screen keeps the message until a chat is picked, then sends it there
		hub.newIntent(forward);
		main.onBackPressed();
		Host.settle();
		tapInboxRow(main, bob.id);
		assertTrue(until(() -> server.messages().stream().anyMatch(m -> m.contains("\"by\":\"" + ann.id + "\",\"id\"")
				&& m.contains("\"content\":\"look http://web.example/page\"")), 5000));
	}

	@Test
	public void theSupportChannelShowsItsMessagesAndSendsNothing() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		// registration opens the main screen so; the SMS import adds the support channel's welcome
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
				new Intent(Host.app(), MainNavigationActivity.class).putExtra(IntentConsts.EXTRA_FROM_REGISTRATION, true)).setup().get();
		Host.settle();
		tapInboxRow(main, "support@chat.example");
		assertTrue(shown(main).contains(Host.app().getString(R.string.invi_welcome_message)));
		// The request count is noted so only requests made after the send are checked.
		int before = server.requests().size();
		send(main, "thanks");
		Host.waitFor(() -> false, 500);
		assertEquals(null, status("thanks"));
		// No request after the send may be a POST to a messages endpoint.
		assertFalse(server.requests().subList(before, server.requests().size()).stream().anyMatch(r -> r.matches("POST \\S+ /v3/\\S+/messages -> .*")));
	}
}
