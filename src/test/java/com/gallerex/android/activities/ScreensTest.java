/*
 * Exercises the screens around the chat with Robolectric, against a stub server that setUp starts
 * fresh for each test: the settings panel, the splash and about screens, the share entry point,
 * the inbox widget, first-run lessons and log-tag telemetry. Tests that need an account call
 * signIn first, because sender and the panel's assertions read `ann` and the stored number. open
 * then runs the launcher activity and starts MainNavigationActivity with either the given intent
 * or the one the launcher started. UI changes are posted, so each action is followed by
 * Host.settle or Host.advance before anything is asserted.
 */
package com.gallerex.android.activities;

import static com.gallerex.android.Host.tapInboxRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;
import android.webkit.WebView;

import com.gallerex.android.Host;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.appwidget.InboxWidgetProvider;
import com.gallerex.android.appwidget.InboxWidgetService;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.friends.contacts.CreateGroupFragment;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.settings.fragments.ChangeLogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import stubserver.StubClient;
import stubserver.StubServer;

/** The "Me" panel, the about and splash screens, sharing, the widget, lessons, telemetry. */
@RunWith(com.gallerex.android.InviTestRunner.class)
@Config(shadows = Host.SerialOrderedBroadcasts.class)
public class ScreensTest {
	private StubServer server;
	/**
	 * Null until signIn runs; sender builds its address from ann.id, so it must only be called
	 * after signIn.
	 */
	private StubClient ann;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
	}

	private void signIn() throws Exception {
		ann = Host.signIn("+447700900001", "Ann", "Smith");
		// Stored without the leading plus; the panel test expects exactly this form on screen.
		Settings.setUserNormalizedPhoneNumber("447700900001");
	}

	/** A registered user's app from its launcher, the hub opened with the given intent (or the launcher's). */
	private static MainNavigationActivity open(Intent intent) {
		// The launcher's next started intent is what a normal launch would open; open(null) falls
		// back to it.
		Intent next = shadowOf(Robolectric.buildActivity(Main.class).setup().get()).getNextStartedActivity();
		Host.settle();
		// The ternary lets share and widget tests reuse the launcher's registration flow while
		// entering the hub through their own intent.
		MainNavigationActivity main = Robolectric.buildActivity(MainNavigationActivity.class, intent != null ? intent : next).setup().get();
		Host.settle();
		return main;
	}

	/** Another user who sent Ann a message, delivered to the device. */
	private StubClient sender(String phone, String name) throws Exception {
		StubClient user = StubClient.register(phone, name, "Jones");
		// The message goes to the signed-in user's address, so that user's inbox gains a thread
		// keyed by this user's id.
		user.send("users/" + ann.id, "hi from " + name);
		Host.relayPushes(ann.id);
		// Polls up to 5 s for a local thread whose unique address is the sender's id; without it,
		// inbox and widget rows may not exist yet when the caller looks.
		assertTrue(Host.waitFor(() -> DatabaseHelper.getInstance().loadAllThreads().stream().anyMatch(t -> user.id.equals(t.getUniqueAddressId())), 5000));
		return user;
	}

	@Test
	public void mePanelShowsTheUserAndOpensTheStoreAndANewGroup() throws Exception {
		signIn();
		MainNavigationActivity main = open(null);
		// Menu item 1 is what puts the panel into chat_container in these tests.
		shadowOf(main).clickMenuItem(1);
		Host.settle();
		List<String> texts = Host.texts(main);
		// The collected texts are the failure message, so a miss shows everything that was on
		// screen.
		assertTrue(texts.toString(), texts.contains("Ann") && texts.contains("447700900001") && texts.contains("Version 1.0"));
		main.findViewById(R.id.rate_us_button).performClick();
		// getNextStartedActivity takes intents off a queue, so each click's intent is read right
		// after that click.
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("market://details?id=com.gallerex.android"), rate.getData());
		main.findViewById(R.id.contact_us_button).performClick();
		// Contact us starts a chooser, and the mail intent sits inside it under EXTRA_INTENT.
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("support@mail.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		main.findViewById(R.id.new_group_button).performClick();
		Host.settle();
		assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.chat_container) instanceof CreateGroupFragment);
	}

	@Test
	public void mePanelSwipesAwayAndRatesOnTheWebWithoutAStore() throws Exception {
		signIn();
		MainNavigationActivity main = open(null);
		shadowOf(main).clickMenuItem(1);
		Host.settle();
		// The panel's own view receives the swipe, so the gesture is handled by the panel rather
		// than by the list behind it.
		View panel = main.getSupportFragmentManager().findFragmentById(R.id.chat_container).getView();
		long t = SystemClock.uptimeMillis();
		// A horizontal drag at y 100 from x 10 through 200 to 400, each event 10 ms after the
		// last.
		for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
			panel.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, step[0], step[1], 100, 0));
		}
		// One second of simulated time lets the dismissal finish, after which no fragment is left
		// in the container.
		Host.advance(1000);
		assertNull(main.getSupportFragmentManager().findFragmentById(R.id.chat_container));

		shadowOf(main).clickMenuItem(1);
		Host.settle();
		// With checking on, starting an intent that no activity resolves fails, so the market link
		// has no handler here.
		shadowOf(Host.app()).checkActivities(true);
		ComponentName browser = new ComponentName("com.example.browser", "Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		// Only a browser for http VIEW is registered, which makes the rate button fall back to the
		// web store address.
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(browser, web);
		main.findViewById(R.id.rate_us_button).performClick();
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.gallerex.android"), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void aboutSplashAndChangeLog() throws Exception {
		// (Robolectric plays the phone animation through, moving the clock past the splash's 7.5 s)
		assertTrue(Robolectric.buildActivity(SplashActivity.class).setup().get().isFinishing());

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// Ten seconds pass without a tap and the about screen stays open, unlike the splash above.
		Host.advance(10000);
		assertFalse(about.isFinishing());
		about.getSupportFragmentManager().findFragmentById(R.id.splash_fragment).getView().performClick();
		// A tap on the splash fragment followed by 1.6 s finishes the about screen.
		Host.advance(1600);
		assertTrue(about.isFinishing());

		// A bare FragmentActivity hosts the change-log fragment alone, so nothing else in the app
		// is involved.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ChangeLogFragment()).commitNow();
		WebView log = (WebView) host.findViewById(R.id.change_log_web_view);
		assertEquals("file:///android_asset/html/change_log.html", shadowOf(log).getLastLoadedUrl());
		// Opening the asset throws if the file is missing, so this checks that the loaded URL
		// points at a real file.
		host.getAssets().open("html/change_log.html").close();
	}

	@Test
	public void sharedPictureIsSentToTheChatPicked() throws Exception {
		signIn();
		StubClient bob = sender("+447700900002", "Bob");
		File picture = new File(Const.Folders.TEMP, "shared.jpg");
		// A 40×30 JPEG written into the app's temp folder gives the share a real file URI.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", picture);
		Intent next = share(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
		// SharingActivity passes the file on as a string extra; the hub keeps it until a chat is
		// picked.
		assertEquals(Uri.fromFile(picture).toString(), next.getStringExtra(IntentConsts.EXTRA_SHARE_URI));
		MainNavigationActivity main = open(next);
		tapInboxRow(main, bob.id);
		// Polls up to 10 s for a server-side message from the signed-in user that carries
		// image/jpeg.
		assertTrue(Host.waitFor(() -> server.messages().stream().anyMatch(m -> m.contains("\"by\":\"" + ann.id) && m.contains("image/jpeg")), 10000));
	}

	private static Intent share(Intent intent) {
		// Returns the intent SharingActivity started, which is how each share case is judged.
		return shadowOf(Robolectric.buildActivity(SharingActivity.class, intent).setup().get()).getNextStartedActivity();
	}

	@Test
	public void sharingNeedsAnAccountAndALink() throws Exception {
		// Before signIn no account exists, and sharing leads to InviSplashActivity instead.
		assertEquals(InviSplashActivity.class.getName(), share(new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_TEXT, "http://example.com/a")).getComponent().getClassName());
		signIn();
		Intent link = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/a"));
		// A text that is a link travels as a parcelable Uri extra.
		assertEquals(Uri.parse("http://example.com/a"), link.getParcelableExtra(IntentConsts.EXTRA_SHARE_WEB_URI));
		Intent text = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "just words"));
		assertEquals(MainNavigationActivity.class.getName(), text.getComponent().getClassName());
		// Plain words are not forwarded at all: the hub opens with no extras.
		assertNull(text.getExtras());
	}

	@Test
	public void widgetListsTheLatestThreadsAndATapOpensTheChat() throws Exception {
		signIn();
		StubClient bob = sender("+447700900002", "Bob");
		sender("+447700900003", "Carl");
		AppWidgetManager widgets = AppWidgetManager.getInstance(Host.app());
		// The shadow inflates the widget layout; the list inside it has no rows until an adapter
		// is set.
		int id = shadowOf(widgets).createWidget(InboxWidgetProvider.class, R.layout.inbox_widget);
		ListView list = (ListView) shadowOf(widgets).getViewFor(id);
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(InboxWidgetService.class).create().get()
				.onGetViewFactory(new Intent(Host.app(), InboxWidgetService.class));
		// The factory must be created and asked to load its data before getCount and getViewAt
		// return rows.
		rows.onCreate();
		rows.onDataSetChanged();
		// the home screen's part: the factory's rows in the widget's list, as collection items
		list.setAdapter(new BaseAdapter() {
			public int getCount() {
				return rows.getCount();
			}

			public Object getItem(int i) {
				return null;
			}

			public long getItemId(int i) {
				return rows.getItemId(i);
			}

			public View getView(int i, View old, ViewGroup parent) {
				RemoteViews row = rows.getViewAt(i);
				// Without this flag, fill-in click intents on a row are not applied, and the tap
				// below would start nothing.
				row.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
				FrameLayout frame = new FrameLayout(parent.getContext());
				frame.addView(row.apply(parent.getContext(), frame));
				return frame;
			}
		});
		// Measuring and laying out at 480×800 makes the list build child views for its rows.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		assertEquals(2, list.getChildCount());
		// The newest thread comes first: Carl's message was sent after Bob's.
		assertEquals("Carl Jones", text(list.getChildAt(0), R.id.name));
		assertEquals("Bob Jones", text(list.getChildAt(1), R.id.name));
		assertEquals("hi from Bob", text(list.getChildAt(1), R.id.snippet));

		// Position 1 is Bob's row, so the started intent must open Bob's chat.
		list.performItemClick(list.getChildAt(1), 1, 0);
		Intent tap = shadowOf(Host.app()).getNextStartedActivity();
		MainNavigationActivity main = open(tap);
		assertEquals(bob.id, main.getChatFragment().getThread().getUniqueAddressId());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void lessonsShowOnceOnAFreshInstall() throws Exception {
		signIn();
		StubClient bob = sender("+447700900002", "Bob");
		sender("+447700900003", "Carl");
		sender("+447700900004", "Dan");
		MainNavigationActivity main = open(null);
		// The lessons appear after a delay, so 600 ms pass before visibility is checked.
		Host.advance(600);
		View pointer = main.findViewById(R.id.fragment_container).findViewById(R.id.education_pointer);
		assertEquals(View.VISIBLE, pointer.getVisibility());
		// Showing the lesson clears its first-time flag; the second open below depends on that.
		assertFalse(Settings.isFirstTimeOpeningInboxView());

		tapInboxRow(main, bob.id);
		Host.advance(600);
		assertEquals(View.VISIBLE, main.findViewById(R.id.education_view_container).getVisibility());
		assertFalse(Settings.isFirstTimeOpeningChatView());

		main.findViewById(R.id.add_button).performClick();
		Host.advance(1000);
		// Opening the web media picker from the add menu shows the media viewer's lesson after 1.5
		// s.
		main.findViewById(R.id.media_web_button).performClick();
		Host.advance(1500);
		assertEquals(View.VISIBLE, main.findViewById(R.id.education_wrapper).getVisibility());
		assertFalse(Settings.isFirstTimeOpeningMediaViewer());

		// A second hub on the same install finds the flag cleared, so the pointer stays gone.
		MainNavigationActivity again = open(null);
		Host.advance(600);
		assertEquals(View.GONE, again.findViewById(R.id.fragment_container).findViewById(R.id.education_pointer).getVisibility());
	}

	@Test
	public void telemetryReachesItsStandIns() throws Exception {
		InviSplashActivity splash = Robolectric.buildActivity(InviSplashActivity.class).setup().get();
		// The splash stays for the duration set in resources and finishes once that much time has
		// passed.
		Host.advance(Host.app().getResources().getInteger(R.integer.splash_display_duration_milliseconds));
		assertTrue(splash.isFinishing());
		assertEquals("start com.gallerex.android", ShadowLog.getLogsForTag("Crashlytics").get(0).msg);
		signIn();
		MainNavigationActivity main = open(null);
		shadowOf(main).clickMenuItem(1);
		Host.settle();
		main.findViewById(R.id.rate_us_button).performClick();
		List<String> events = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			events.add(item.msg);
		}
		// containsAll ignores order and any other logged events; only these five must appear.
		assertTrue(events.toString(), events.containsAll(Arrays.asList("onCreate com.gallerex.android",
				"activityStart InviSplashActivity", "activityResume MainNavigationActivity", "screen screen_settings", "track settings_pressed_rate_us")));
	}
}
