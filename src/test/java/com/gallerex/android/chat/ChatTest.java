package com.gallerex.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.ListView;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.IntentUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubClient;
import stubserver.StubServer;

/** J22–J31: the 1:1 chat between the device's user (Ann) and Bob. */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class ChatTest {
	private StubServer server;
	private StubClient ann, bob;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
		ann = Host.signIn("+447700900001", "Ann", "Smith");
		bob = StubClient.register("+447700900002", "Bob", "Jones");
	}

	/** The app started from its launcher, then the chat with the user opened as a notification or the inbox opens it. */
	private MainNavigationActivity openChat(String userId) {
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		UserDescriptor user = new UserDescriptor();
		user.username = userId;
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
				IntentUtils.getChatActivityIntent(Host.app(), user, null)).setup().get();
		Host.settle();
		return main;
	}

	private static void type(MainNavigationActivity main, String text) {
		((EditText) main.findViewById(R.id.user_input)).setText(text);
	}

	private static void send(MainNavigationActivity main, String text) {
		type(main, text);
		main.findViewById(R.id.send_button).performClick();
		Host.settle();
	}

	/** Bob's message to Ann, delivered to the device as its push. */
	private String bobSends(String text) throws Exception {
		String id = bob.send("users/" + ann.id, text);
		Host.relayPushes(ann.id);
		return id;
	}

	static List<String> rows(String sql, String... args) {
		List<String> out = new ArrayList<>();
		try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args)) {
			while (c.moveToNext()) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					b.append(i > 0 ? "|" : "").append(c.getString(i));
				}
				out.add(b.toString());
			}
		}
		return out;
	}

	static byte[] jpeg() throws Exception {
		java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", o);
		return o.toByteArray();
	}

	private boolean requested(String line) {
		return server.requests().stream().anyMatch(r -> r.startsWith(line));
	}

	@Test
	public void openPagesHistoryAndKeepsTheDraft() throws Exception {
		for (int i = 1; i <= 51; i++) {
			bob.send("users/" + ann.id, "m" + i);
		}
		Host.relayPushes(ann.id);
		assertTrue(Host.waitFor(() -> rows("SELECT _id FROM messages WHERE sender_username=?", bob.id).size() == 51, 20000));
		MainNavigationActivity main = openChat(bob.id);
		String shown = String.join("\n", Host.texts(main));
		System.out.println("SHOWN " + shown.replace('\n', ' '));
		ListView list = chatList(main);
		System.out.println("LIST " + list + " " + list.getCount());
		list.setSelection(0);
		Host.settle();
		Host.settle();
		shown = String.join("\n", Host.texts(main));
		System.out.println("SHOWN2 " + shown.replace('\n', ' ') + " " + list.getCount());
		type(main, "abc");
		main.onBackPressed();
		Host.settle();
		System.out.println("ROWS " + rows("SELECT draft, chat_title FROM threads"));
		openFromInbox(main, bob.id);
		System.out.println("INPUT " + ((EditText) main.findViewById(R.id.user_input)).getText());
	}

	private static ListView chatList(MainNavigationActivity main) {
		return find(main.findViewById(R.id.view_switcher), ListView.class);
	}

	public static <T> T find(android.view.View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	/** Taps the inbox row of the thread with that address. */
	static void openFromInbox(MainNavigationActivity main, String address) {
		ListView inbox = find(main.findViewById(R.id.fragment_container), ListView.class);
		for (int i = 0; i < inbox.getCount(); i++) {
			Object item = inbox.getItemAtPosition(i);
			if (item instanceof com.gallerex.android.model.descriptors.ThreadDescriptor
					&& address.equals(((com.gallerex.android.model.descriptors.ThreadDescriptor) item).getUniqueAddressId())) {
				android.view.View row = inbox.getChildAt(i - inbox.getFirstVisiblePosition());
				float y = row.getTop() + row.getHeight() / 2f;
				long t = android.os.SystemClock.uptimeMillis();
				inbox.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, y, 0));
				inbox.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 20, y, 0));
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no inbox row " + address);
	}

	@Test
	public void sendATextStoresItThenMarksItSentWithTheServersId() throws Exception {
		MainNavigationActivity main = openChat(bob.id);
		send(main, "hi");
		assertTrue(Host.waitFor(() -> !rows("SELECT _id FROM messages WHERE delivery_status='SENT'").isEmpty(), 5000));
		System.out.println("MSG " + server.messages());
		System.out.println("ROWS " + rows("SELECT delivery_status, message_external_id, message_type, thread_id FROM messages"));
		List<String> statuses = new ArrayList<>();
		for (Intent i : shadowOf(Host.app()).getBroadcastIntents()) {
			if (UIEvents.ACTION_MESSAGE_DELIVERY_STATUS_CHANGED.equals(i.getAction())) {
				statuses.add(i.getStringExtra(UIEvents.EXTRA_DELIVERY_STATUS));
			}
		}
		System.out.println("STATUSES " + statuses);
		System.out.println("TEXTS " + Host.texts(main));
	}

	@Test
	public void receiveTextPictureAndYouTubeLink() throws Exception {
		org.robolectric.shadows.ShadowLog.stream = System.out;
		MainNavigationActivity main = openChat(bob.id);
		bobSends("hello Ann");
		bob.sendPicture("users/" + ann.id, jpeg());
		Host.relayPushes(ann.id);
		bob.call("POST", StubClient.https("messages-api.chatapp.example") + "/v3/users/" + ann.id + "/messages", "{\"content\":\"dQw0aStub01\",\"type\":\"YOUTUBE_VIDEO\"}");
		Host.relayPushes(ann.id);
		Host.waitFor(() -> false, 3000);
		System.out.println("ROWS " + rows("SELECT delivery_status, message_external_id, message_type, sender_username, searchable_content FROM messages"));
		System.out.println("REQ " + server.requests());
		System.out.println("TEXTS " + Host.texts(main));
		System.out.println("BOB " + bob.pushes());
	}

	private String api(String path) {
		return StubClient.https("messages-api.chatapp.example") + "/v3/users/" + ann.id + path;
	}

	@Test
	public void ticksBothWays() throws Exception {
		String early = bobSends("yo");
		Host.waitFor(() -> false, 1500);
		System.out.println("ROWS0 " + rows("SELECT delivery_status, message_external_id FROM messages WHERE sender_username=?", bob.id));
		System.out.println("BOB0 " + bob.pushes());
		MainNavigationActivity main = openChat(bob.id);
		Host.waitFor(() -> false, 1500);
		System.out.println("ROWS1 " + rows("SELECT delivery_status, message_external_id FROM messages WHERE sender_username=?", bob.id));
		System.out.println("BOB1 " + bob.pushes());
		send(main, "hi");
		Host.waitFor(() -> !server.messages().stream().noneMatch(m -> m.contains("\"hi\"")), 5000);
		Host.waitFor(() -> false, 500);
		String id = rows("SELECT message_external_id FROM messages WHERE searchable_content='hi'").get(0);
		System.out.println("TEXTS0 " + Host.texts(main));
		System.out.println(bob.call("POST", StubClient.https("messages-api.chatapp.example") + "/v3/users/" + ann.id + "/messages/" + id + "/received", null));
		Host.relayPushes(ann.id);
		Host.waitFor(() -> false, 500);
		System.out.println("ROWS2 " + rows("SELECT delivery_status, message_external_id FROM messages WHERE searchable_content='hi'"));
		System.out.println("TEXTS1 " + Host.texts(main));
		System.out.println(bob.call("POST", StubClient.https("messages-api.chatapp.example") + "/v3/users/" + ann.id + "/messages/" + id + "/read", null));
		Host.relayPushes(ann.id);
		Host.waitFor(() -> false, 500);
		System.out.println("ROWS3 " + rows("SELECT delivery_status, message_external_id FROM messages WHERE searchable_content='hi'"));
		System.out.println("TEXTS2 " + Host.texts(main));
		Host.advance(1000);
		System.out.println("TEXTS3 " + Host.texts(main));
		for (int k = 0; k < main.getChatFragment().getChatAdapter().getCount(); k++) System.out.println("ITEM " + main.getChatFragment().getChatAdapter().getItem(k).getMessage().getDeliveryStatus());
	}

	@Test
	public void typingAndPresenceBothWays() throws Exception {
		MainNavigationActivity main = openChat(bob.id);
		Host.waitFor(() -> false, 500);
		System.out.println("BOB0 " + bob.pushes());
		type(main, "h");
		Host.waitFor(() -> false, 500);
		type(main, "");
		Host.waitFor(() -> false, 500);
		System.out.println("BOB1 " + bob.pushes());
		android.view.ViewGroup bar = (android.view.ViewGroup) ((android.view.ViewGroup) main.findViewById(R.id.group_status_bar)).getChildAt(0);
		System.out.println("BAR0 " + bar.getChildCount());
		System.out.println(bob.call("POST", api("/presence").replace("users/" + ann.id, "users/" + ann.id), "{\"writing\":true}"));
		Host.relayPushes(ann.id);
		Host.waitFor(() -> false, 500);
		System.out.println("BAR1 " + bar.getChildCount() + " " + ((android.view.ViewGroup) bar.getChildAt(0)).getChildAt(0).getAlpha());
		System.out.println(bob.call("DELETE", api("/presence"), null));
		Host.relayPushes(ann.id);
		Host.waitFor(() -> false, 500);
		System.out.println("BAR2 " + bar.getChildCount() + " " + ((android.view.ViewGroup) bar.getChildAt(0)).getChildAt(0).getAlpha());
		main.onBackPressed();
		Host.waitFor(() -> false, 500);
		System.out.println("BOB2 " + bob.pushes());
		System.out.println("REQ " + server.requests());
	}

	@Test
	public void emojiExplore() throws Exception {
		android.preference.PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("emojiDoubleTapEnabled", true).commit();
		bobSends("hi \uD83D\uDE00");
		MainNavigationActivity main = openChat(bob.id);
		EditText input = (EditText) main.findViewById(R.id.user_input);
		long t = android.os.SystemClock.uptimeMillis();
		for (int k = 0; k < 2; k++) {
			input.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100 * k, t + 100 * k, android.view.MotionEvent.ACTION_DOWN, 10, 10, 0));
			input.dispatchTouchEvent(android.view.MotionEvent.obtain(t + 100 * k, t + 100 * k + 30, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		}
		Host.settle();
		android.widget.PopupWindow popup = shadowOf(Host.app()).getLatestPopupWindow();
		System.out.println("POPUP " + popup + " " + (popup != null && popup.isShowing()));
		android.view.View b = findTag(popup.getContentView(), 0x1F600);
		System.out.println("BTN " + b);
		b.performClick();
		Host.settle();
		System.out.println("INPUT " + input.getText() + " " + java.util.Arrays.toString(input.getText().getSpans(0, input.length(), com.gallerex.textstyle.EmojiSpan.class)));
		main.findViewById(R.id.send_button).performClick();
		Host.waitFor(() -> false, 1500);
		System.out.println("MSG " + server.messages());
		for (android.widget.TextView tv : all(main.getWindow().getDecorView(), android.widget.TextView.class)) if (tv.getText() instanceof android.text.Spanned) System.out.println("TV " + tv.getText() + " " + ((android.text.Spanned) tv.getText()).getSpans(0, tv.getText().length(), com.gallerex.textstyle.EmojiSpan.class).length);
	}

	static android.view.View findTag(android.view.View v, Object tag) {
		if (tag.equals(v.getTag())) return v;
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) { android.view.View f = findTag(((android.view.ViewGroup) v).getChildAt(i), tag); if (f != null) return f; }
		return null;
	}

	static <T> List<T> all(android.view.View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(v)) out.add(type.cast(v));
		if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(all(((android.view.ViewGroup) v).getChildAt(i), type));
		return out;
	}

	@Test
	public void shareExplore() throws Exception {
		server.putPage("http://web.example/page", "<html><head><title>A page</title></head><body>x</body></html>");
		bobSends("look http://web.example/page");
		MainNavigationActivity main = openChat(bob.id);
		Host.waitFor(() -> false, 2000);
		Host.advance(1000);
		System.out.println("TEXTS " + Host.texts(main));
		List<com.gallerex.android.chat.model.previews.WebPagePreview> p = all(main.getWindow().getDecorView(), com.gallerex.android.chat.model.previews.WebPagePreview.class);
		System.out.println("PREVIEWS " + p);
		List<android.widget.ImageButton> bs = all(p.get(0), android.widget.ImageButton.class);
		bs.get(bs.size() - 1).performClick();
		Host.settle();
		System.out.println("BUTTONS " + all(p.get(0), android.widget.ImageButton.class).size());
		for (int id : new int[] {500, 502, 505}) {
			previewAction(main, id);
			Host.settle();
			Intent next = shadowOf(main).getNextStartedActivity();
			System.out.println("START " + id + " " + next + " " + next.getExtras() + " " + next.getData());
			if (next.hasExtra(Intent.EXTRA_INTENT)) { Intent in = next.getParcelableExtra(Intent.EXTRA_INTENT); System.out.println("  IN " + in + " " + in.getStringExtra(Intent.EXTRA_TEXT)); }
		}
		System.out.println("REQ " + server.requests());
	}

	@Test
	public void supportExplore() throws Exception {
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
				new Intent(Host.app(), MainNavigationActivity.class).putExtra(com.gallerex.android.model.IntentConsts.EXTRA_FROM_REGISTRATION, true)).setup().get();
		Host.waitFor(() -> false, 1500);
		System.out.println("TEXTS " + Host.texts(main));
		System.out.println("THREADS " + rows("SELECT _id, message_channel_type, message_channel_address, chat_title FROM threads"));
		openFromInbox(main, "support@chat.example");
		System.out.println("TEXTS2 " + Host.texts(main));
		int before = server.requests().size();
		send(main, "thanks");
		Host.waitFor(() -> false, 1000);
		System.out.println("TEXTS3 " + Host.texts(main));
		System.out.println("REQ " + server.requests().subList(before, server.requests().size()));
		System.out.println("ROWS " + rows("SELECT searchable_content, delivery_status FROM messages"));
	}

	/** Opens the web preview's action bar (its "more" button) and taps the action. */
	private static void previewAction(MainNavigationActivity main, int action) {
		com.gallerex.android.chat.model.previews.WebPagePreview preview = find(main.findViewById(R.id.view_switcher), com.gallerex.android.chat.model.previews.WebPagePreview.class);
		if (preview.findViewById(500 + action % 500) == null) {
			List<android.widget.ImageButton> buttons = all(preview, android.widget.ImageButton.class);
			buttons.get(buttons.size() - 1).performClick();
			Host.settle();
		}
		System.out.println("BAR " + preview.findViewById(500 + action % 500));
		preview.findViewById(500 + action % 500).performClick();
		Host.settle();
	}
}
