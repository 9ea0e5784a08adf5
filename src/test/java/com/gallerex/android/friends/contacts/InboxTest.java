/*
 * Robolectric tests of the inbox screen and the contact syncs behind it, run against a StubServer
 * that records each request as a "METHOD host path -> status" string. The device address book is
 * the static BOOK list, served by the AddressBook provider that setUp installs under the contacts
 * authority. Tests fill BOOK, run syncContacts, open the inbox with openInbox and drive it through
 * the helpers, which locate rows by adapter position and send real touch events. PhoneContacts
 * adds writable rows for the test of the app's own entries in the phone's Contacts.
 */
package com.gallerex.android.friends.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.RawContacts;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.chat.InviteFragment;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.service.InviService;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.utils.collections.sharedprefs.SharedPreferencesHashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import stubserver.StubClient;
import stubserver.StubServer;

/** The inbox, the address-book and photo syncs, opening rows, row actions, search, invites, the phone's Contacts. */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class InboxTest {
	/** The device's address book: contact id, name, number, e-mail (or null). */
	static final List<String[]> BOOK = new ArrayList<>();
	/**
	 * The server returned by Host.start; its request log is what count() and the sync tests
	 * search.
	 */
	StubServer server;
	StubClient me, bob;
	MainNavigationActivity main;
	/**
	 * The controller is kept so the search test can recreate the activity as a rotation does.
	 */
	ActivityController<MainNavigationActivity> hub;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
		// BOOK is static, so it is emptied before each test.
		BOOK.clear();
		// AddressBook answers every query on the contacts authority until a test registers
		// PhoneContacts there instead.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		me = Host.signIn("+447400100001", "Ann", "Smith");
		bob = StubClient.register("+447400100002", "Bob", "Jones");
	}

	@Test
	public void inboxListsChatsAndGroupsThenContactsAToZWithTheWelcomeMessages() throws Exception {
		BOOK.add(new String[] {"1", "Zoe Adams", "07400 100003", null});
		BOOK.add(new String[] {"2", "Bob Jones", "07400 100002", null});
		syncContacts();
		bob.send("users/" + me.id, "hi Ann");
		bob.createGroup("Hikers", me.id);
		Host.relayPushes(me.id);
		assertTrue(Host.waitFor(() -> Host.rows("SELECT _id FROM threads WHERE group_id > 0").size() == 1, 3000));
		openInbox();
		// groups are among the recent chats too
		assertEquals(List.of("CHAT", "App Team", "Bob Jones", "Hikers", "GROUP", "Hikers", "B", "Bob Jones", "Z", "Zoe Adams"), rows());
		// The welcome thread's channel address; the welcome text must appear in it once.
		String welcome = "SELECT searchable_content FROM messages WHERE channel_address = '28'";
		assertTrue(Host.waitFor(() -> Host.rows(welcome).contains("Welcome to invi!"), 5000));

		// the welcome messages come once
		main.finish();
		openInbox();
		// A wait whose condition never holds: it only lets 500 ms of work run before the count is
		// taken.
		Host.waitFor(() -> false, 500);
		assertEquals(1, java.util.Collections.frequency(Host.rows(welcome), "Welcome to invi!"));
	}

	@Test
	public void addressBookSyncUploadsTheNumbersAndMarksWhoUsesTheApp() throws Exception {
		BOOK.add(new String[] {"1", "Zoe Adams", "07400 100003", "zoe@mail.example"});
		BOOK.add(new String[] {"2", "Bob Jones", "07400 100002", null});
		syncContacts();
		// The first sync sends the whole book in one bulk request.
		assertTrue(server.requests().contains("POST contacts-api.example /v3/contacts/bulk -> 200"));
		// The book's local numbers are stored in the full international form without a plus. Bob
		// is registered, so he gets his user id; Zoe does not, so she stays null.
		assertEquals(List.of("447400100002 " + bob.id, "447400100003 null"), Host.rows("SELECT phone_number || ' ' || IFNULL(invi_uuid, 'null') FROM contacts ORDER BY phone_number"));
		// Only contacts with an e-mail address produce rows in contact_emails.
		assertEquals(List.of("zoe@mail.example"), Host.rows("SELECT email FROM contact_emails"));
		assertTrue(Host.started.contains(PhotoSyncService.class.getName()));
	}

	@Test
	public void laterSyncsSendOnlyNewNumbersAndAContactWhoJoinsIsMarked() throws Exception {
		BOOK.add(new String[] {"1", "Zoe Adams", "07400 100003", null});
		syncContacts();
		BOOK.add(new String[] {"3", "Carl Reed", "07400 100004", null});
		syncContacts();
		List<String> posts = new ArrayList<>(server.requests());
		// Only the requests to the contacts service are kept: the first sync uses the bulk
		// endpoint, and the second posts just the one new number.
		posts.removeIf(r -> !r.startsWith("POST contacts-api"));
		assertEquals(List.of("POST contacts-api.example /v3/contacts/bulk -> 200", "POST contacts-api.example /v3/contacts -> 200"), posts);

		StubClient zoe = StubClient.register("+447400100003", "Zoe", "Adams");
		Host.relayPushes(me.id);
		// A contact who registers later is matched to the stored number once the pushes are
		// relayed.
		assertEquals(List.of(zoe.id), Host.rows("SELECT invi_uuid FROM contacts WHERE phone_number = '447400100003'"));
	}

	@Test
	public void photoSyncFetchesAChangedPhotoByItsTagAndSkipsAnUnchangedOne() throws Exception {
		BOOK.add(new String[] {"2", "Bob Jones", "07400 100002", null});
		bob.upload(StubClient.https("account-api.service.example") + "/v3/account/coverPhoto", jpeg(0x336699));
		syncContacts();
		// The preference key under which the local file path of the user's photo is kept.
		String key = "U_" + bob.id + "_PHOTO";
		// Waits for the first ACTION_PHOTOS_SYNCED broadcast, which marks the end of a photo sync.
		assertTrue(Host.waitFor(() -> photosSynced() == 1, 5000));
		File first = new File(SharedPreferencesHashMap.instance.get(key));
		assertTrue(first.exists());
		assertEquals(1, count("GET covers.media-host.example /users/" + bob.id + ".jpg"));

		photoSync();
		// Each sync checks the photo with a HEAD, so two syncs give two; the GET count stays 1
		// because the unchanged photo is not fetched again.
		assertEquals(2, count("HEAD covers.media-host.example /users/" + bob.id + ".jpg"));
		assertEquals(1, count("GET covers.media-host.example /users/" + bob.id + ".jpg"));

		bob.upload(StubClient.https("account-api.service.example") + "/v3/account/coverPhoto", jpeg(0x993366));
		photoSync();
		// After a new upload the photo is fetched again, the old file is deleted and the key
		// points to a new file that exists.
		assertEquals(2, count("GET covers.media-host.example /users/" + bob.id + ".jpg"));
		assertFalse(first.exists());
		assertTrue(new File(SharedPreferencesHashMap.instance.get(key)).exists());
	}

	@Test
	public void tappingAThreadOpensItsChatAndAContactWithoutTheAppTheInvite() throws Exception {
		BOOK.add(new String[] {"1", "Zoe Adams", "07400 100003", null});
		syncContacts();
		bob.send("users/" + me.id, "hi Ann");
		Host.relayPushes(me.id);
		openInbox();
		// rows() indexes are converted to adapter positions inside tap(), so labels count but
		// spacing and search rows do not.
		tap(rows().indexOf("Bob Jones"));
		assertEquals(bob.id, main.getChatFragment().getThread().getUuid());

		main.onBackPressed();
		Host.settle();
		tap(rows().indexOf("Zoe Adams"));
		// A contact who does not use the app opens the invite screen instead of a chat.
		assertTrue(screen() instanceof InviteFragment);
	}

	@Test
	public void rowActionsCallMuteAndDeleteAThread() throws Exception {
		bob.send("users/" + me.id, "hi Ann");
		Host.relayPushes(me.id);
		openInbox();
		ContactListThread row = (ContactListThread) rowView(rows().indexOf("Bob Jones"));
		row.findViewById(R.id.btn_call).performClick();
		// The row's call button starts ACTION_CALL with the contact's number in full international
		// form.
		Intent call = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:447400100002", call.getDataString());

		row.findViewById(R.id.btn_mute).performClick();
		assertEquals(List.of("1"), Host.rows("SELECT is_muted FROM threads WHERE inbox_title = 'Bob Jones'"));
		NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Existing notifications are cleared, so the check below counts only what the new message
		// would post; a muted thread posts none.
		notifications.cancelAll();
		bob.send("users/" + me.id, "are you there?");
		Host.relayPushes(me.id);
		Host.waitFor(() -> false, 500);
		assertEquals(0, shadowOf(notifications).size());

		rowView(rows().indexOf("Bob Jones")).findViewById(R.id.btn_delete).performClick();
		Host.settle();
		assertEquals(List.of(), Host.rows("SELECT _id FROM threads WHERE inbox_title = 'Bob Jones'"));
		assertFalse(rows().contains("Bob Jones"));
	}

	@Test
	public void aMemberLeavesAGroupAndARefusalKeepsTheRow() throws Exception {
		int hikers = bob.createGroup("Hikers", me.id);
		int band = bob.createGroup("Band", me.id);
		Host.relayPushes(me.id);
		assertTrue(Host.waitFor(() -> Host.rows("SELECT _id FROM threads WHERE group_id > 0").size() == 2, 3000));
		openInbox();
		// the inbox's last row, swiped open: the list shrinks under its closing slide
		deleteGroupRow("Band");
		assertTrue(server.requests().contains("DELETE groups-api.messenger.example /v3/groups/" + band + "/members/me -> 200"));
		assertEquals(List.of("Hikers"), Host.rows("SELECT chat_title FROM threads WHERE group_id > 0"));

		// Bob deletes Hikers on the server, so leaving it fails: the server's error body is shown
		// in a toast and the row stays.
		bob.call("DELETE", StubClient.https("groups-api.service.example") + "/v3/groups/" + hikers, null);
		deleteGroupRow("Hikers");
		assertEquals(Host.app().getString(R.string.cant_leave_group_with_reason, "{\"error\":\"no such group\"}\n"), toast());
		assertEquals(List.of("Hikers"), Host.rows("SELECT chat_title FROM threads WHERE group_id > 0"));
	}

	@Test
	public void searchMatchesANamePrefixOrDigitsAndOffersATypedNumber() throws Exception {
		BOOK.add(new String[] {"1", "Joanna Anderson", "07400 100005", null});
		BOOK.add(new String[] {"2", "Bob Jones", "07400 100002", null});
		BOOK.add(new String[] {"3", "Annie Hall", "07400 100006", null});
		syncContacts();
		openInbox();
		// the screen built again, as a rotation does, searches with its own bar
		Host.advance(1000);
		main = hub.recreate().get();
		assertTrue(Host.waitFor(() -> rows().contains("App Team"), 5000));
		// "an" matches the start of any word of a name, so Annie Hall and Joanna Anderson match
		// and Bob Jones does not; the matches are listed alphabetically.
		search("an");
		assertEquals(List.of("Annie Hall", "Joanna Anderson"), people());
		search("100002");
		assertEquals(List.of("Bob Jones"), people());
		// Digits that match no contact are offered as a row of their own, labelled with the typed
		// text.
		search("5551234");
		assertEquals(List.of("5551234"), people());
		tap(rows().indexOf("5551234"));
		// the unknown-number screen asks the contacts service; no user has the number: its SMS chat opens
		assertTrue(Host.waitFor(() -> main.getChatFragment() != null, 3000));
		// Opening the typed number makes one lookup on the contacts service; with no user found,
		// the SMS chat for the number opens.
		assertEquals(1, count("POST contacts-api.example /v3/contacts -> 200"));
		assertEquals(MessageChannel.createSmsChannel("5551234", false), main.getChatFragment().getThread().getCurrentMessageChannel());

		// a user's number, not in the book, opens the user's chat
		main.onBackPressed();
		StubClient carl = StubClient.register("+447400100007", "Carl", "Reed");
		search("07400100007");
		tap(rows().indexOf("07400100007"));
		assertTrue(Host.waitFor(() -> main.getChatFragment() != null, 3000));
		assertEquals(carl.id, main.getChatFragment().getThread().getUuid());
		// The second typed number makes the second lookup and opens the registered user's chat.
		assertEquals(2, count("POST contacts-api.example /v3/contacts -> 200"));
	}

	@Test
	public void anInviteGoesBySmsOrEmail() throws Exception {
		BOOK.add(new String[] {"1", "Zoe Adams", "07400 100003", "zoe@mail.example"});
		syncContacts();
		openInbox();
		tap(rows().indexOf("Zoe Adams"));
		View invite = screen().getView();
		invite.findViewById(R.id.send_invite).performClick();
		// The SMS invite is a SENDTO intent to the contact's number with the invite text in
		// sms_body.
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:447400100003", sms.getDataString());
		assertEquals(Host.app().getString(R.string.invite_text), sms.getStringExtra("sms_body"));
		// the app's own compose screen takes it: the number's SMS chat opens with the invite typed, and Send sends it
		assertEquals(MainNavigationActivity.class.getName(), Host.app().getPackageManager().resolveActivity(sms, 0).activityInfo.name);
		// The SENDTO intent is given to the app's own screen, which opens the number's SMS chat
		// with the invite already typed.
		MainNavigationActivity compose = Robolectric.buildActivity(MainNavigationActivity.class, new Intent(sms).setClass(Host.app(), MainNavigationActivity.class)).setup().get();
		assertTrue(Host.waitFor(() -> compose.getChatFragment() != null, 5000));
		EditText input = (EditText) compose.findViewById(R.id.user_input);
		assertEquals(Host.app().getString(R.string.invite_text), input.getText().toString());
		// Nothing is sent until Send is clicked.
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		compose.findViewById(R.id.send_button).performClick();
		assertTrue(Host.waitFor(() -> shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams() != null, 5000));
		assertEquals("447400100003", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(Host.app().getString(R.string.invite_text), shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());

		((ViewGroup) invite.findViewById(R.id.invite_button_layout)).getChildAt(1).performClick();
		invite.findViewById(R.id.send_invite).performClick();
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("message/rfc822", mail.getType());
		assertEquals("zoe@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	@Test
	public void theAppsUsersGetAWriteAMessageRowInThePhonesContactsThatOpensTheirChat() throws Exception {
		// PhoneContacts replaces the plain address book on the contacts authority, so the sync's
		// inserts can be read back.
		PhoneContacts contacts = Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
		BOOK.add(new String[] {"1", "Zoe Adams", "07400 100003", null});
		BOOK.add(new String[] {"2", "Bob Jones", "07400 100002", null});
		Robolectric.buildActivity(Main.class).setup();
		Host.settle();
		// Android asks the contacts sync adapter that the manifest declares for the account to sync
		PackageManager pm = Host.app().getPackageManager();
		// The sync adapter service is found as Android finds it, through the manifest; its
		// meta-data must declare the contacts structure.
		ServiceInfo sync = pm.resolveService(new Intent("android.content.SyncAdapter").setPackage(Host.app().getPackageName()), PackageManager.GET_META_DATA).serviceInfo;
		assertTrue(sync.metaData.containsKey("android.provider.CONTACTS_STRUCTURE"));
		// The sync is started with the binder's calling uid set to the system's, as when Android
		// calls it, and the uid is reset afterwards.
		ShadowBinder.setCallingUid(Process.SYSTEM_UID);
		ISyncAdapter.Stub.asInterface(Robolectric.setupService(Class.forName(sync.name).asSubclass(Service.class)).onBind(new Intent("android.content.SyncAdapter")))
				.startSync(null, ContactsContract.AUTHORITY, new Account(me.id, Host.ACCOUNT_TYPE), new Bundle());
		ShadowBinder.reset();
		assertTrue(Host.waitFor(() -> Host.started.contains(SyncContactsService.class.getName()), 3000));
		StubClient zoe = StubClient.register("+447400100003", "Zoe", "Adams");
		Host.relayPushes(me.id);
		String account = Host.ACCOUNT_TYPE + " " + me.id + " ";
		// One app row per user of the app in the book, each with the account, the user id, the
		// number and the "Write a message" detail; Zoe's row appears only after she registers.
		assertEquals(List.of(account + bob.id + " 447400100002 Write a message", account + zoe.id + " 447400100003 Write a message"), contacts.appRows());

		// a tap on Zoe's row
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(contacts.appRowOf(zoe.id), "vnd.android.cursor.item/com.gallerex");
		// A VIEW of a data row with the app's MIME type resolves to the main screen, which opens
		// that user's chat.
		assertEquals(MainNavigationActivity.class.getName(), pm.resolveActivity(view, 0).activityInfo.name);
		main = Robolectric.buildActivity(MainNavigationActivity.class, view.setClass(Host.app(), MainNavigationActivity.class)).setup().get();
		Host.settle();
		assertEquals(zoe.id, main.getChatFragment().getThread().getUuid());

		// a row gone from Contacts opens nothing; a number the app has no contact for opens as a typed number
		main = Robolectric.buildActivity(MainNavigationActivity.class, new Intent(view).setData(Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "99"))).setup().get();
		Host.settle();
		assertEquals(null, main.getChatFragment());
		ContentValues unknown = new ContentValues();
		unknown.put(ContactsContract.Data.DATA1, "447400100009");
		// A data row that holds only a number the app has no contact for opens that number's SMS
		// chat.
		main = Robolectric.buildActivity(MainNavigationActivity.class, new Intent(view).setData(contacts.insert(ContactsContract.Data.CONTENT_URI, unknown))).setup().get();
		assertTrue(Host.waitFor(() -> main.getChatFragment() != null, 3000));
		assertEquals(MessageChannel.createSmsChannel("447400100009", false), main.getChatFragment().getThread().getCurrentMessageChannel());
	}

	// ---------------------------------------------------------------- helpers

	/** The address-book sync registration starts. */
	private void syncContacts() {
		// The sync is started with its action and then settled, so the upload and the contacts
		// table are done when this returns.
		Host.app().startService(new Intent(Host.app(), SyncContactsService.class).setAction(IntentConsts.ACTION_SYNC_CONTACTS));
		Host.settle();
	}

	/** The daily photo sync, run to its end. */
	private void photoSync() {
		// The count is read before starting, so the wait below needs a new ACTION_PHOTOS_SYNCED
		// broadcast, not one from an earlier sync.
		long done = photosSynced();
		Host.app().startService(new Intent(Host.app(), PhotoSyncService.class));
		assertTrue(Host.waitFor(() -> photosSynced() > done, 5000));
	}

	private static long photosSynced() {
		// Counts every ACTION_PHOTOS_SYNCED broadcast recorded by the host since the test began.
		return Host.broadcasts().stream().filter(i -> IntentConsts.ACTION_PHOTOS_SYNCED.equals(i.getAction())).count();
	}

	/** The inbox as the launcher opens it, loaded (the welcome thread is in). */
	private void openInbox() {
		// The service is started first so that the inbox loads; the wait for the App Team row is
		// the sign that the welcome thread is in.
		InviService.start(Host.app());
		Host.settle();
		hub = Robolectric.buildActivity(MainNavigationActivity.class).setup();
		main = hub.get();
		assertTrue(Host.waitFor(() -> rows().contains("App Team"), 5000));
	}

	private ContactsAdapter adapter() {
		// Reads the list fragment in R.id.fragment_container; it throws if another fragment is
		// shown there.
		return ((ContactListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getAdapter();
	}

	private ListView list() {
		return ((ContactListFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getContactList().getWrappedList();
	}

	/** The inbox rows: labels, threads, groups, contacts (spacing and search rows left out). */
	private List<String> rows() {
		List<String> rows = new ArrayList<>();
		ContactsAdapter adapter = adapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			int type = adapter.getItemViewType(i);
			if (type == ContactsAdapter.TYPE_CONTACT || type == ContactsAdapter.TYPE_NUMBER) {
				rows.add(((UserDescriptor) item).getDisplayName());
			} else if (type == ContactsAdapter.TYPE_THREAD || type == ContactsAdapter.TYPE_GROUP_CONTACT) {
				ThreadDescriptor thread = (ThreadDescriptor) item;
				// A thread is labelled by its inbox title, or by its chat title when the inbox
				// title is blank.
				rows.add(org.apache.commons.lang3.StringUtils.isNotBlank(thread.getInboxTitle()) ? thread.getInboxTitle() : thread.getChatTitle());
			} else if (type == ContactsAdapter.TYPE_HEADER || type == ContactsAdapter.TYPE_HEADER_THUMB) {
				rows.add(String.valueOf(item));
			}
		}
		// A null label becomes an empty string, so indexOf and equality checks never meet null.
		rows.replaceAll(r -> r == null ? "" : r);
		return rows;
	}

	/** The contact and number rows. */
	private List<String> people() {
		List<String> people = new ArrayList<>();
		for (int i = 0; i < adapter().getCount(); i++) {
			if (adapter().getItem(i) instanceof UserDescriptor) {
				people.add(((UserDescriptor) adapter().getItem(i)).getDisplayName());
			}
		}
		return people;
	}

	/** Adapter position of the n-th row that rows() lists. */
	private int position(int row) {
		ContactsAdapter adapter = adapter();
		// n starts at -1, so the first counted item is row 0. Every item type except spacing
		// headers and the search bar is counted, which keeps this numbering in step with rows() as
		// long as the adapter has no other type that rows() leaves out.
		for (int i = 0, n = -1; i < adapter.getCount(); i++) {
			int type = adapter.getItemViewType(i);
			if (type != ContactsAdapter.TYPE_SPACING_HEADER && type != ContactsAdapter.TYPE_SEARCHBAR && ++n == row) {
				return i;
			}
		}
		throw new AssertionError("no row " + row + " in " + rows());
	}

	/** The laid-out view of the n-th row. */
	private View rowView(int row) {
		ListView list = list();
		int position = position(row);
		// The list is scrolled to the row and then measured and laid out at 480 by 800, so the row
		// has a child view with real bounds.
		list.setSelection(position);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		// Child views are indexed from the first visible position, not from the adapter's start.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** A finger's tap on the n-th row. */
	private void tap(int row) {
		View view = rowView(row);
		// The touch lands at x 100 and the vertical middle of the row; the up follows the down 50
		// ms later, short enough to count as a tap.
		float y = view.getTop() + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, y, 0));
		Host.settle();
	}

	private android.support.v4.app.Fragment screen() {
		return main.getSupportFragmentManager().findFragmentById(R.id.chat_container);
	}

	/** The group's row in the GROUP section, swiped open by a finger; its delete, confirmed. */
	private void deleteGroupRow(String name) {
		View row = rowView(rows().lastIndexOf(name));
		float y = row.getTop() + row.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A drag from x 50 to x 400 over 30 ms swipes the row open, and the 500 ms advance lets it
		// settle before its delete button is clicked.
		list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 400, y, 0));
		list().dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 400, y, 0));
		Host.advance(500);
		row.findViewById(R.id.btn_delete).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// no frame runs until the answer and the list's reload are in: the data changes under the slide,
		// whose next frame is its last (animations off, as a phone's developer settings allow)
		ValueAnimator.setDurationScale(0);
		ShadowChoreographer.setPaused(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The wait ends when the row has gone or a toast has appeared, so a failed leave also
		// returns.
		Host.waitFor(() -> !rows().contains(name) || ShadowToast.getLatestToast() != null, 3000);
		ShadowChoreographer.setPaused(false);
		// The choreographer is resumed and the clock moved on, so the slide's last frame runs
		// against the reloaded list.
		Host.advance(500);
	}

	private void search(String text) {
		// The search bar is reached through its static "instance" field, so it is the one the
		// current screen set there.
		SearchBar bar = ReflectionHelpers.getStaticField(SearchBar.class, "instance");
		((EditText) bar.findViewById(R.id.search_edittext)).setText(text);
		// The clock moves 400 ms and 300 ms of real time pass, so the filtered list is in before
		// the caller reads it.
		Host.advance(400);
		Host.waitFor(() -> false, 300);
	}

	/** The text of the last toast (the app's toasts are views). */
	private static String toast() {
		return ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	private long count(String request) {
		// Requests are matched by prefix, so a pattern that ends with "-> 200" counts only
		// requests with that status.
		return server.requests().stream().filter(r -> r.startsWith(request)).count();
	}

	private static byte[] jpeg(int rgb) throws Exception {
		// An 8 by 8 image with only pixel (0,0) set, so two colours give two different uploads.
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, rgb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "jpg", out);
		return out.toByteArray();
	}

	/** The contacts provider: its phone rows and e-mail rows, from BOOK. */
	public static class AddressBook extends Host.Provider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Any URI containing "email" asks for e-mail rows: only contacts with an address are
			// listed, and the address is put in the Phone.NUMBER column.
			boolean email = uri.toString().contains("email");
			for (String[] contact : BOOK) {
				if (!email || contact[3] != null) {
					Object[] row = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						switch (projection[i]) {
							case ContactsContract.Data.CONTACT_ID: row[i] = contact[0]; break;
							// The lookup key is made from the contact id, so each contact's key is
							// unique.
							case ContactsContract.Data.LOOKUP_KEY: row[i] = "lookup" + contact[0]; break;
							case ContactsContract.Data.DISPLAY_NAME: row[i] = contact[1]; break;
							case ContactsContract.CommonDataKinds.Phone.NUMBER: row[i] = email ? contact[3] : contact[2]; break;
							// Any other requested column is null, so the cursor always matches the
							// caller's projection.
							default: row[i] = null;
						}
					}
					c.addRow(row);
				}
			}
			return c;
		}
	}

	/** The contacts provider with the raw contacts and data rows written to it, which answer its queries. */
	public static class PhoneContacts extends AddressBook {
		/**
		 * Every written row in insertion order, keyed by the URI returned from insert; both the
		 * queries and the test's readers use it.
		 */
		final Map<Uri, ContentValues> written = new LinkedHashMap<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids come from the size of the whole map, so they run 1, 2, 3 across all tables and
			// no two written URIs collide.
			Uri row = ContentUris.withAppendedId(uri, written.size() + 1);
			written.put(row, values);
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Paths other than /raw_contacts and /data/<id>, when not a written row, are answered
			// from BOOK by the parent.
			if (!uri.getPath().matches("/raw_contacts|/data/\\d+") && !written.containsKey(uri)) {
				return super.query(uri, projection, selection, args, order);
			}
			// a data row or a written row, or the account's raw contacts of a user (sync2 = ?)
			MatrixCursor c = new MatrixCursor(projection);
			written.forEach((row, values) -> {
				// A /raw_contacts query needs selection args whose first value is the user id and
				// an account_type query parameter; it returns the written raw contacts that match
				// both. Any other path returns only the written row whose URI equals it.
				if (!uri.getPath().equals("/raw_contacts") ? row.equals(uri) : row.getPath().startsWith("/raw_contacts/") && args[0].equals(values.get(RawContacts.SYNC2))
						&& uri.getQueryParameter(RawContacts.ACCOUNT_TYPE).equals(values.get(RawContacts.ACCOUNT_TYPE))) {
					Object[] columns = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						// _ID is taken from the row's URI; every other column comes from the
						// written values, or null when it was not written.
						columns[i] = projection[i].equals(RawContacts._ID) ? ContentUris.parseId(row) : values.get(projection[i]);
					}
					c.addRow(columns);
				}
			});
			return c;
		}

		/** The app's data rows: the raw contact's account type, account name and user id, the number and the detail. */
		List<String> appRows() {
			List<String> rows = new ArrayList<>();
			for (Uri row : appRowUris()) {
				// Each data row is paired with its raw contact through RAW_CONTACT_ID.
				ContentValues data = written.get(row), raw = rawContactOf(data);
				rows.add(String.join(" ", raw.getAsString(RawContacts.ACCOUNT_TYPE), raw.getAsString(RawContacts.ACCOUNT_NAME), raw.getAsString(RawContacts.SYNC2),
						data.getAsString(ContactsContract.Data.DATA1), data.getAsString(ContactsContract.Data.DATA3)));
			}
			return rows;
		}

		/** The uri of the app's data row for the user. */
		Uri appRowOf(String userId) {
			// Throws NoSuchElementException when no app row belongs to that user.
			return appRowUris().stream().filter(row -> userId.equals(rawContactOf(written.get(row)).get(RawContacts.SYNC2))).findFirst().get();
		}

		private List<Uri> appRowUris() {
			List<Uri> rows = new ArrayList<>(written.keySet());
			// Only data rows with the app's own MIME type count as the app's rows.
			rows.removeIf(row -> !"vnd.android.cursor.item/com.gallerex".equals(written.get(row).get(ContactsContract.Data.MIMETYPE)));
			return rows;
		}

		private ContentValues rawContactOf(ContentValues data) {
			// Finds the raw contact by appending RAW_CONTACT_ID to RawContacts.CONTENT_URI, which
			// works when the raw contact was inserted under that URI.
			return written.get(ContentUris.withAppendedId(RawContacts.CONTENT_URI, data.getAsLong(ContactsContract.Data.RAW_CONTACT_ID)));
		}
	}
}
