/*
 * Exercises group chats end to end under Robolectric: each test signs Ann in on the emulated
 * phone, registers Bob, Cat and Eve as stub clients, and syncs a fake address book. The tests then
 * either drive the UI (inbox, new group screen, chat settings) or act as the other members through
 * the stub server's HTTP calls. Pushes meant for Ann only reach the app when Host.relayPushes is
 * called, so each test relays after acting as another member and then polls with Host.waitFor.
 * Results are checked in three places: rows in the app's database, requests recorded by the stub
 * server, and pushes delivered to the other clients.
 */
package com.gallerex.android.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.gallerex.android.Host;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.activities.SetGroupCoverPhotoActivity;
import com.gallerex.android.chat.views.status.GroupStatusBar;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.friends.contacts.SyncContactsService;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.ThreadDescriptor;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.IntentUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import stubserver.StubClient;
import stubserver.StubServer;

/** Group chat. The device's user is Ann; Bob, Cat and Eve use the app, Dan and Fay don't. */
@RunWith(InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class GroupChatTest {
	/**
	 * Base address of the stub groups API; tests append a group id and a sub-path, such as
	 * "members/me", when acting as another member.
	 */
	private static final String GROUPS = StubClient.https("groups-api.service.example") + "/v3/groups/";
	/**
	 * Started afresh in every setUp; its request log is what requested() searches.
	 */
	private StubServer server;
	/**
	 * Ann is the account signed in on the emulated phone; Bob, Cat and Eve exist only as stub
	 * clients that call the server and collect their own pushes.
	 */
	private StubClient ann, bob, cat, eve;

	@Before
	public void setUp() throws Exception {
		// The server must be running before anyone signs in or registers, since all of them talk
		// to it.
		server = Host.start();
		// The address book provider has to be installed before the sync service below reads
		// contacts.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		ann = Host.signIn("+447700900001", "Ann", "Smith");
		// Set right after sign-in so that the synced phone numbers are read with GB as the home
		// region.
		Settings.setUserLocale("GB");
		// Phone numbers match the AddressBook rows for Bob, Cat and Eve, so those contacts resolve
		// to app users; Dan and Fay's numbers are never registered.
		bob = StubClient.register("+447700900002", "Bob", "Jones");
		cat = StubClient.register("+447700900003", "Cat", "Brown");
		eve = StubClient.register("+447700900005", "Eve", "Green");
		// the address book is read in as registration does
		Host.app().startService(new Intent(Host.app(), SyncContactsService.class).setAction(IntentConsts.ACTION_SYNC_CONTACTS));
		// Waits for the sync to finish so every test starts with contacts already matched to
		// users.
		Host.settle();
	}

	/** The device's address book. */
	public static class AddressBook extends Host.Provider {
		/**
		 * Only the phone data URI yields rows; any other URI gets an empty cursor with the
		 * caller's projection.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection, and addRow needs exactly as many values as
			// columns, so the five values below assume a five-column projection in the caller's
			// order.
			MatrixCursor c = new MatrixCursor(projection);
			String[] names = {"Bob Jones", "Cat Brown", "Dan White", "Eve Green", "Fay Black"};
			// Row i gets phone "+44770090000" + (i + 2): i = 0 gives +447700900002 (Bob), i = 2
			// gives +447700900004 (Dan) and i = 4 gives +447700900006 (Fay), which lines up each
			// contact with the numbers registered in setUp.
			for (int i = 0; uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && i < names.length; i++) {
				c.addRow(new Object[] {"k" + i, names[i], "+44770090000" + (i + 2), null, "" + i});
			}
			return c;
		}
	}

	/** The inbox, as the launcher opens it. */
	private static MainNavigationActivity inbox() {
		// The launcher activity only forwards; the intent it starts is captured and used to build
		// the real navigation activity, just as the system would.
		Intent next = shadowOf(Robolectric.buildActivity(Main.class).setup().get()).getNextStartedActivity();
		Host.settle();
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, next).setup().get();
		Host.settle();
		return main;
	}

	/** Me → New group → Bob, Cat, Dan and Fay, named "Trip", ready to start. */
	private static MainNavigationActivity newTrip() {
		MainNavigationActivity main = inbox();
		// Opens a menu item of the navigation activity, after which the new group button is on
		// screen.
		shadowOf(main).clickMenuItem(1);
		main.findViewById(R.id.new_group_button).performClick();
		Host.settle();
		// Picking Dan and Fay makes members who have no account, which is what later tests expect
		// to see stored by phone number.
		for (String name : new String[] {"Bob Jones", "Cat Brown", "Dan White", "Fay Black"}) {
			pick(main, name);
		}
		((EditText) main.findViewById(R.id.et_name)).setText("Trip");
		// The group is not started yet, so callers can still change the server's behaviour before
		// pressing start.
		return main;
	}

	/** Trip, started: its chat open. */
	private static MainNavigationActivity trip() {
		MainNavigationActivity main = newTrip();
		main.findViewById(R.id.start_group_button).performClick();
		// Id -1 means the thread has not been stored yet; the wait ends only once the chat is open
		// on a thread the database has saved.
		assertTrue(Host.waitFor(() -> main.getChatFragment() != null && main.getChatFragment().getThread().getId() != -1, 5000));
		return main;
	}

	/** Bob's group Party with Ann, Cat and Eve invited; Ann's phone has joined it. */
	private int party() throws Exception {
		// Bob's stub client creates the group on the server; Ann only learns of it from the
		// invitation push relayed next.
		int gid = bob.createGroup("Party", ann.id, cat.id, eve.id);
		Host.relayPushes(ann.id);
		// A stored group thread is the sign that Ann's phone acted on the invitation.
		assertTrue(Host.waitFor(() -> groups().size() == 1, 5000));
		return gid;
	}

	/** The group's chat, as a notification opens it. */
	private static MainNavigationActivity openChat() {
		// Opens the first stored group, so it assumes exactly one group exists, as party()
		// ensures.
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class,
				IntentUtils.getChatActivityIntent(Host.app(), groups().get(0), null)).setup().get();
		Host.settle();
		return main;
	}

	private static void pick(MainNavigationActivity main, String name) {
		StickyListHeadersListView list = (StickyListHeadersListView) main.findViewById(R.id.stickylist_view);
		// The list fills asynchronously; the name is the assertion message, so a timeout shows who
		// never appeared.
		assertTrue(name, Host.waitFor(() -> position(list, name) >= 0, 3000));
		// Clicks through the wrapped list with a null view, using the adapter position found by
		// display name.
		list.getWrappedList().performItemClick(null, position(list, name), 0);
		Host.settle();
	}

	/**
	 * Linear search on displayName; returns -1 when the name is absent, which keeps pick()
	 * waiting.
	 */
	private static int position(StickyListHeadersListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((UserDescriptor) list.getAdapter().getItem(i)).displayName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Presses the positive button of the most recent alert dialog, so it must run right after the
	 * action that opens it.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	private static List<ThreadDescriptor> groups() {
		// Every group thread stored on the device, read afresh on each call so it can be polled
		// inside waitFor.
		return DatabaseHelper.getInstance().loadAllGroupThreads();
	}

	/** The group's members as stored: user id, or phone number for those without the app. */
	private static List<String> members(int gid) {
		List<String> list = new ArrayList<>();
		// IFNULL returns the user id when the member has an account and the phone number
		// otherwise; ORDER BY _id keeps insertion order, which the list assertions depend on.
		try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(
				"SELECT IFNULL(invi_uid, phone_number) FROM group_members WHERE group_id = ? ORDER BY _id", new String[] {"" + gid})) {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		}
		return list;
	}

	private boolean requested(String method, String path) {
		// Only a logged request whose method and path match and that ended "-> 200" counts, so a
		// refused request never satisfies an assertion.
		return server.requests().stream().anyMatch(r -> r.startsWith(method + " ") && r.endsWith(" " + path + " -> 200"));
	}

	/** Waits for a push to the user whose type and content hold the text. */
	private static boolean pushed(StubClient user, String text) {
		// Each poll appends the user's current pushes to seen, and the search runs over everything
		// appended so far.
		StringBuilder seen = new StringBuilder();
		return Host.waitFor(() -> seen.append(user.pushes()).indexOf(text) >= 0, 3000);
	}

	private static String title(Activity main) {
		return ((TextView) main.findViewById(R.id.chat_details).findViewById(R.id.text)).getText().toString();
	}

	private static String string(int id, Object... args) {
		return Host.app().getString(id, args);
	}

	/**
	 * Starting Trip must create the group with one POST, invite only the two members with
	 * accounts, and store everyone else by phone number.
	 */
	@Test
	public void aNewGroupIsCreatedOnTheServerInvitedStoredAndOpened() {
		MainNavigationActivity main = trip();
		ThreadDescriptor trip = groups().get(0);
		assertTrue(requested("POST", "/v3/groups"));
		assertTrue(pushed(bob, "GroupInvitation {\"groupId\":" + trip.getGroupId() + ","));
		assertTrue(pushed(cat, "GroupInvitation {\"groupId\":" + trip.getGroupId() + ","));
		// None of the invitation paths may carry a null id, as happens when a member without an
		// account is invited by id.
		assertFalse(server.requests().toString().contains("invitations/null"));
		// Bob and Cat are stored by user id; Dan and Fay, who have no account, are stored by
		// number without the leading plus. Ann, the creator, is not in this list.
		assertEquals(List.of(bob.id, cat.id, "447700900004", "447700900006"), members(trip.getGroupId()));
		assertEquals("Trip", trip.getChatTitle());
		assertEquals(Integer.valueOf(ann.id), trip.getGroupOwner());
		assertTrue(main.getChatFragment() instanceof GroupChatFragment);
		assertEquals("Trip", title(main));
	}

	@Test
	public void messagesGoToTheMembersAndComeBackAndThoseWithoutTheAppGetAnInvite() throws Exception {
		MainNavigationActivity main = trip();
		int gid = groups().get(0).getGroupId();
		// Bob accepts the invitation through the API; without joining he would not get the message
		// push checked below.
		bob.call("POST", GROUPS + gid + "/members/me", null);
		ChatFragment chat = main.getChatFragment();
		((EditText) chat.getView().findViewById(R.id.user_input)).setText("hello all");
		chat.getView().findViewById(R.id.send_button).performClick();
		assertTrue(pushed(bob, "\"content\":\"hello all\",\"groupId\":" + gid + "}"));

		// Bob's reply travels through the server and only reaches Ann's phone when her pushes are
		// relayed.
		bob.send("groups/" + gid, "yo");
		Host.relayPushes(ann.id);
		assertTrue(Host.waitFor(() -> Host.texts(main).contains("Bob Jones: yo"), 3000));

		// The invite banner names the first member without the app and counts the remaining one
		// (Fay), which gives the arguments "Dan White", 1 and "".
		assertTrue(Host.texts(main).contains(string(R.string.group_invite_multiple_users, "Dan White", 1, "")));
		chat.getView().findViewById(R.id.btn_invite_sms).performClick();
		Intent sms = shadowOf(main).getNextStartedActivity();
		// Both numbers go to one SMS intent, separated by a semicolon.
		assertEquals(Uri.parse("smsto:447700900004;447700900006"), sms.getData());
		assertEquals(string(R.string.invite_text), sms.getStringExtra("sms_body"));
		// The invite button is removed once the SMS has been sent.
		assertNull(chat.getView().findViewById(R.id.btn_invite_sms));
	}

	@Test
	public void anInvitationJoinsTheGroupAndStoresItsThread() throws Exception {
		int gid = party();
		ThreadDescriptor party = groups().get(0);
		assertEquals("Party", party.getChatTitle());
		assertEquals(Integer.valueOf(bob.id), party.getGroupOwner());
		// The stored members are everyone invited except the device's own user, in invitation
		// order.
		assertEquals(List.of(bob.id, cat.id, eve.id), members(gid));
		// Joining reports back to the owner, and the push names Ann as the member who joined.
		assertTrue(pushed(bob, "GroupMemberJoining {\"groupId\":" + gid + ",\"by\":{\"userId\":\"" + ann.id));
	}

	@Test
	public void joinsLeavesRemovalsRenamesAndTheEndShowInTheChat() throws Exception {
		int gid = party();
		MainNavigationActivity main = openChat();
		// Cat and Eve join, Cat renames, Eve leaves and Bob removes Cat, all before one relay, so
		// the app must handle a batch of group events in order.
		cat.call("POST", GROUPS + gid + "/members/me", null);
		eve.call("POST", GROUPS + gid + "/members/me", null);
		cat.call("PUT", GROUPS + gid, "{\"name\":\"Fest\"}");
		eve.call("DELETE", GROUPS + gid + "/members/me", null);
		bob.call("DELETE", GROUPS + gid + "/members/" + cat.id, null);
		Host.relayPushes(ann.id);
		// Bob's removal is the last event sent, so once it is shown the earlier events have been
		// handled as well.
		assertTrue(Host.waitFor(() -> Host.texts(main).contains("Bob Jones removed Cat Brown"), 3000));
		assertTrue(Host.texts(main).containsAll(List.of("You joined the group", "Cat Brown joined the group", "Eve Green left the group")));
		assertEquals("Fest", groups().get(0).getChatTitle());
		assertEquals("Fest", title(main));
		// Cat was removed and Eve left, so Bob is the only member left stored.
		assertEquals(List.of(bob.id), members(gid));

		bob.call("DELETE", GROUPS + gid, null);
		Host.relayPushes(ann.id);
		assertTrue(Host.waitFor(() -> Host.texts(main).contains("Bob Jones deleted the group"), 3000));
	}

	@Test
	public void theOwnerInvitesRemovesChangesTheCoverAndRenames() throws Exception {
		MainNavigationActivity main = trip();
		int gid = groups().get(0).getGroupId();
		// The settings screen shows the same contact list as group creation, so pick() works on
		// it.
		main.findViewById(R.id.btn_chat_settings).performClick();
		Host.settle();
		pick(main, "Eve Green");
		// Picking Bob, who is already a member, marks him for removal, and that removal needs the
		// dialog confirmed next.
		pick(main, "Bob Jones");
		confirm();
		main.findViewById(R.id.cover_photo_wrapper).performClick();
		ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(SetGroupCoverPhotoActivity.class.getName(), picker.intent.getComponent().getClassName());
		File jpeg = new File(Host.app().getCacheDir(), "cover.jpg");
		// A real 8 by 8 JPEG on disk stands in for the cropper's output; its file URI goes back as
		// the picker's result.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(jpeg));
		shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putExtra(IntentConsts.EXTRA_URI, "file://" + jpeg));
		((EditText) main.findViewById(R.id.et_name)).setText("Road trip ");
		// Back leaves settings, which is when the pending rename, invitation, removal and cover
		// change are sent.
		main.onBackPressed();

		assertTrue(Host.waitFor(() -> "Road trip".equals(groups().get(0).getChatTitle()), 3000));
		assertTrue(requested("PUT", "/v3/groups/" + gid));
		assertTrue(pushed(eve, "GroupInvitation {\"groupId\":" + gid + ","));
		assertTrue(pushed(bob, "GroupMemberRemoval {\"groupId\":" + gid + ","));
		// the owner's phone keeps its own removal, which the group's pushes bring
		Host.relayPushes(ann.id);
		// Bob is gone after the relay; Eve is not in this list even though she was invited.
		assertTrue(Host.waitFor(() -> members(gid).equals(List.of(cat.id, "447700900004", "447700900006")), 3000));
		assertEquals(jpeg.getPath(), groups().get(0).getCoverPhotoUri());
		// the cover is uploaded as the group's photo
		StubClient anyone = new StubClient("0");
		// code() turns checked exceptions into unchecked ones so the GET can be polled inside a
		// lambda.
		assertTrue(Host.waitFor(() -> code(anyone, "http://covers.media-host.example/groups/" + gid + ".jpg") == 200, 3000));
	}

	@Test
	public void typingGoesOutAndMembersPresenceAndTypingShowInTheStatusBar() throws Exception {
		MainNavigationActivity main = trip();
		int gid = groups().get(0).getGroupId();
		bob.call("POST", GROUPS + gid + "/members/me", null);
		Host.relayPushes(ann.id);
		ChatFragment chat = main.getChatFragment();
		((EditText) chat.getView().findViewById(R.id.user_input)).setText("on my way");
		// Typing into the input alone, without sending, pushes a writing presence to the members
		// who have joined.
		assertTrue(pushed(bob, "GroupPresence {\"by\":\"" + ann.id + "\",\"writing\":true,\"groupId\":" + gid + "}"));

		GroupStatusBar bar = (GroupStatusBar) chat.getView().findViewById(R.id.group_status_bar);
		ViewGroup photos = (ViewGroup) bar.getChildAt(0);
		// The number of photos before anyone types; a writing member adds one child on top of it.
		int members = photos.getChildCount();
		bob.call("POST", StubClient.https("messages-api.chatapp.example") + "/v3/groups/" + gid + "/presence", "{\"writing\":true}");
		Host.relayPushes(ann.id);
		// Bob's writing presence adds one child to the photo row.
		assertTrue(Host.waitFor(() -> photos.getChildCount() == members + 1, 3000));
		// A writing member's photo is fully opaque.
		assertEquals(1f, bar.getUserIdToImageViewMap().get(bob.id).getImageView().getAlpha(), 0);
		bob.call("DELETE", StubClient.https("messages-api.chatapp.example") + "/v3/groups/" + gid + "/presence", null);
		Host.relayPushes(ann.id);
		// When the presence is deleted the extra child goes away; Bob's photo stays at alpha 0.4,
		// the not-writing look.
		assertTrue(Host.waitFor(() -> photos.getChildCount() == members, 3000));
		assertEquals(0.4f, bar.getUserIdToImageViewMap().get(bob.id).getImageView().getAlpha(), 0);
	}

	@Test
	public void creatingWhenTheServerRefusesShowsAnErrorAndStoresNothing() {
		MainNavigationActivity main = newTrip();
		// The reset runs after the group is set up but before start, so only the create call meets
		// the refusing server.
		server.reset();
		main.findViewById(R.id.start_group_button).performClick();
		// Waits for the generic error toast by reading the toast view's text field.
		assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null && string(R.string.something_went_wrong_try_again)
				.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()), 3000));
		assertNull(main.getChatFragment());
		// A refused creation must leave no member rows at all.
		assertEquals(0, DatabaseUtils.queryNumEntries(DatabaseHelper.getInstance().getReadableDatabase(), "group_members"));
	}

	@Test
	public void aMemberMayNotRemoveOthersNorChangeTheCoverButMayLeave() throws Exception {
		int gid = party();
		MainNavigationActivity main = openChat();
		main.findViewById(R.id.btn_chat_settings).performClick();
		Host.settle();
		// Picking a member as a non-owner must only toast and must change nothing.
		pick(main, "Bob Jones");
		assertEquals(string(R.string.not_group_owner_invite), ShadowToast.getTextOfLatestToast());
		main.findViewById(R.id.cover_photo_wrapper).performClick();
		assertEquals(string(R.string.not_group_owner_photo), ShadowToast.getTextOfLatestToast());
		// a blank name is no rename
		((EditText) main.findViewById(R.id.et_name)).setText(" ");
		main.findViewById(R.id.leave_group_button).performClick();
		confirm();
		// Leaving notifies the owner by push and removes Ann's membership on the server, and the
		// thread is then deleted locally.
		assertTrue(pushed(bob, "GroupMemberLeaving {\"groupId\":" + gid + ","));
		assertTrue(requested("DELETE", "/v3/groups/" + gid + "/members/me"));
		assertTrue(Host.waitFor(() -> groups().isEmpty(), 3000));
		// The chat fragment is removed once the group is gone.
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.chat_container));
		assertFalse(Host.waitFor(() -> requested("PUT", "/v3/groups/" + gid), 500));
	}

	@Test
	public void theOwnerDeletesTheGroup() {
		MainNavigationActivity main = trip();
		int gid = groups().get(0).getGroupId();
		main.findViewById(R.id.btn_chat_settings).performClick();
		Host.settle();
		// The same leave button, pressed by the owner, deletes the whole group (DELETE on the
		// group rather than on members/me).
		main.findViewById(R.id.leave_group_button).performClick();
		confirm();
		assertTrue(Host.waitFor(() -> groups().isEmpty(), 3000));
		assertTrue(requested("DELETE", "/v3/groups/" + gid));
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.chat_container));
	}

	@Test
	public void anInvitationThatArrivesOfflineIsJoinedOnceTheNetworkIsBack() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Takes the emulated device offline and broadcasts the change so the app sees no
		// connectivity.
		shadowOf(cm).clearAllNetworks();
		shadowOf(cm).setActiveNetworkInfo(null);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		bob.createGroup("Party", ann.id);
		Host.relayPushes(ann.id);
		// Offline, the relayed invitation must not produce a stored group within half a second.
		assertFalse(Host.waitFor(() -> !groups().isEmpty(), 500));

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// Restoring a connected Wi-Fi network and broadcasting again must make the app act on the
		// invitation it was holding.
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertTrue(Host.waitFor(() -> !groups().isEmpty(), 3000));
		assertEquals("Party", groups().get(0).getChatTitle());
	}

	/**
	 * Returns the HTTP status of a GET; any exception is rethrown wrapped in IllegalStateException
	 * so callers inside lambdas need no throws clause.
	 */
	private static int code(StubClient client, String url) {
		try {
			return client.call("GET", url, null).code;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
