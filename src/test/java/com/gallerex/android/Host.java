/*
 * Static helpers that play the device side of app tests under Robolectric. start resets shared
 * state and installs fake system packages and services, and signIn registers a user on the stub
 * server and stores the account. settle, idle, advance and waitFor drive the main looper and run
 * the services the app started. relayPushes and relaySms turn the server's queues into broadcasts,
 * and texts, find, all, tapInboxRow and rows let a test look at and touch the app. The nested
 * shadows, enabled through @Config, change how Robolectric delivers broadcasts. Call start first;
 * all state is static and shared within a test.
 */
package com.gallerex.android;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SubscriptionManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallerex.android.activities.MainNavigationActivity;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.ThreadDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import stubserver.StubClient;
import stubserver.StubServer;

/**
 * The host's part in tests: the stub server, the device apps (Play services, the push service), the
 * services the app starts, and the pushes and SMS the server queues, relayed as Android would.
 */
public final class Host {
	/**
	 * signIn uses this both as the account type and as the auth token type.
	 */
	public static final String ACCOUNT_TYPE = "com.gallerex.android.account";
	/**
	 * One controller per service class, created once by service() and then reused, so the same
	 * instance gets every start and bind.
	 */
	private static final Map<Class<?>, ServiceController<?>> sServices = new HashMap<>();
	/**
	 * Start ids passed to onStartCommand, increasing across all services.
	 */
	private static int sStartId;
	/** The class names of the services the app started, in order. */
	public static final List<String> started = new ArrayList<>();

	/** The stub server, emptied, and a device with the Play services and push service apps. */
	public static StubServer start() throws Exception {
		// Static state outlives a test, so it is all cleared first.
		sServices.clear();
		started.clear();
		SerialOrderedBroadcasts.sQueue.clear();
		// each test is a new process: no hub left running by an earlier one
		MainNavigationActivity.running = false;
		StubServer server = StubServer.start();
		server.reset();
		// Only package records are installed; no code of those apps runs.
		for (String pkg : new String[] {"com.google.android.gms", "com.google.android.gsf"}) {
			PackageInfo info = new PackageInfo();
			info.packageName = pkg;
			shadowOf(app().getPackageManager()).installPackage(info);
		}
		// a device has an id (the app reads it once and keeps it)
		android.provider.Settings.Secure.putString(app().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "5c1d0e7a9b3f4a26");
		// the phone's SMS service: SmsManager asks it for the SIM a text goes by before splitting the text
		ShadowServiceManager.addBinderService("isms", com.android.internal.telephony.ISms.class, new IInterface() {
			@Override
			public IBinder asBinder() {
				return null;
			}

			// Answers with the default SMS subscription id.
			public int getPreferredSmsSubscription() {
				return SubscriptionManager.getDefaultSmsSubscriptionId();
			}
		});
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the device's user on the server and stores the account as registration does. */
	public static StubClient signIn(String phone, String firstName, String lastName) throws Exception {
		// Registers on the stub server first, so user.id and user.token exist before anything is
		// stored.
		StubClient user = StubClient.register(phone, firstName, lastName);
		Account account = new Account(user.id, ACCOUNT_TYPE);
		AccountManager am = AccountManager.get(app());
		// stored first: Android tells the app of the new account later, Robolectric at once
		Settings.setUserName(user.id);
		Settings.setUserId(user.id);
		Settings.setUserFirstName(firstName);
		Settings.setUserLocale(com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().getRegionCodeForNumber(
				com.google.i18n.phonenumbers.PhoneNumberUtil.getInstance().parse(phone, "")));
		// The account and then its token are added in two steps, which is why the token check
		// follows.
		am.addAccountExplicitly(account, null, null);
		am.setAuthToken(account, ACCOUNT_TYPE, user.token);
		// Lets the app react to the new account before its token is checked.
		settle();
		// the app may have read the token between the two calls: tell it again, as Android would after both
		if (!waitFor(() -> user.token.equals(com.gallerex.android.model.AppModel.authToken), 1000)) {
			// Calls each registered accounts listener directly with the current accounts,
			// repeating the update.
			shadowOf(am).getListeners().keySet().forEach(l -> l.onAccountsUpdated(am.getAccounts()));
			waitFor(() -> user.token.equals(com.gallerex.android.model.AppModel.authToken), 1000);
		}
		return user;
	}

	/** Runs what is pending: main-looper tasks, the services the app started, background results. */
	public static void settle() {
		// At most 20 rounds, so services that keep starting each other cannot hang a test.
		for (int i = 0; i < 20; i++) {
			idle();
			// Returns only when a round runs no service and, after a 20 ms pause for background
			// threads and another idle, still none is started.
			if (!runStartedServices()) {
				sleep(20);
				idle();
				if (!runStartedServices()) {
					return;
				}
			}
		}
	}

	/**
	 * Runs the main looper's due tasks, at most 2000: a list scrolling to a row it can't reach posts
	 * animation frames for ever, and each frame moves the clock on.
	 */
	static void idle() {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Example: a list posting a new frame on every frame stops after 2000 tasks and leaves the
		// rest queued.
		for (int i = 0; i < 2000 && !main.isIdle(); i++) {
			main.runOneTask();
		}
	}

	/** The broadcasts sent so far, copied under the log's lock: the app's threads add to it meanwhile. */
	public static List<Intent> broadcasts() {
		return List.copyOf(shadowOf(app()).getBroadcastIntents());
	}

	/** Settles until the condition holds; false after the timeout. */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		// Wall-clock time, not the looper clock, so the timeout bounds how long the test waits for
		// background threads.
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			settle();
			if (condition.getAsBoolean()) {
				return true;
			}
			// Gives background threads 50 ms between checks.
			sleep(50);
		}
		return false;
	}

	/** Moves the main looper's clock on, running what falls due, at most 2000 tasks as idle does. */
	public static void advance(long ms) {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// end is counted from the current uptime, and tasks due by then run in order.
		long end = SystemClock.uptimeMillis() + ms;
		// A zero next-task time marks an empty queue. The loop stops there, at the first task due
		// after end, or after 2000 tasks.
		for (int i = 0; i < 2000 && !main.getNextScheduledTaskTime().isZero() && main.getNextScheduledTaskTime().toMillis() <= end; i++) {
			main.runOneTask();
		}
		// The clock moves to end even when no task was due, so timers due later see the elapsed
		// time.
		SystemClock.setCurrentTimeMillis(end);
		settle();
	}

	/** Delivers the pushes the server queued for the user, as GCM's RECEIVE broadcast. */
	public static int relayPushes(String userId) {
		// Drained: each push is delivered once, and a second call for the same pushes returns 0.
		List<StubServer.Push> pushes = StubServer.get().drainPushes(userId);
		for (StubServer.Push push : pushes) {
			app().sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app().getPackageName())
					.putExtra("type", push.type).putExtra("content", push.content));
			// Settling after each push makes the app handle one before the next arrives.
			settle();
		}
		return pushes.size();
	}

	/** Delivers the SMS the carrier holds for the phone, as SMS_RECEIVED with a real PDU. */
	public static int relaySms(String phone) {
		// Drained like the pushes, so each SMS is delivered once.
		List<StubServer.Sms> messages = StubServer.get().drainSms(phone);
		for (StubServer.Sms sms : messages) {
			deliverSms(sms.sender, sms.text);
		}
		return messages.size();
	}

	public static void deliverSms(String sender, String text) {
		// Sent as an ordered broadcast, so it goes through SerialOrderedBroadcasts when that
		// shadow is configured; the format extra names the PDU encoding.
		app().sendOrderedBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {StubServer.smsPdu(sender, text)}).putExtra("format", "3gpp"), null);
		settle();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	public static <T extends Service> T service(Class<T> cls) {
		// A class seen before returns its existing instance; otherwise the service is built,
		// created and bound.
		ServiceController controller = sServices.get(cls);
		if (controller == null) {
			// created, and below started, by direct calls: the controller's would idle the looper with no bound
			controller = Robolectric.buildService((Class) cls);
			((Service) controller.get()).onCreate();
			sServices.put(cls, controller);
			// per intent: the one default binding would go to the last service created
			shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(new Intent(app(), cls), new ComponentName(app(), cls),
					((Service) controller.get()).onBind(new Intent(app(), cls)));
		}
		return (T) controller.get();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	private static boolean runStartedServices() {
		boolean ran = false;
		Intent intent;
		// Drains every start the app requested, including starts made while an earlier one ran.
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			ran = true;
			// The push registration request is answered here instead of being run as a service,
			// and it is not recorded in started.
			if ("com.google.android.c2dm.intent.REGISTER".equals(intent.getAction())) {
				answerPushRegistration(intent);
				continue;
			}
			started.add(intent.getComponent().getClassName());
			try {
				Class<? extends Service> cls = (Class) Class.forName(intent.getComponent().getClassName());
				if (IntentService.class.isAssignableFrom(cls)) {
					// Each start gets a new IntentService instance, whose onHandleIntent runs on
					// this thread before the instance is destroyed.
					IntentService service = (IntentService) Robolectric.buildIntentService((Class) cls, intent).get();
					service.onCreate();
					// Runs what onCreate posted before the intent is handled.
					idle();
					ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ClassParameter.from(Intent.class, intent));
					service.onDestroy();
				} else {
					// Other services are created once and receive each start as onStartCommand.
					service(cls).onStartCommand(intent, 0, ++sStartId);
				}
			} catch (ClassNotFoundException e) {
				// A started class missing from the test classpath fails the test.
				throw new IllegalStateException(e);
			}
			idle();
		}
		return ran;
	}

	/** The push service's answer to the app's REGISTER request: a registration id for this app. */
	private static void answerPushRegistration(Intent request) {
		PendingIntent app = request.getParcelableExtra("app");
		// The registration id is built from the requesting package and the sender, so it is the
		// same for the same app and sender.
		app().sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app().getPackageName())
				.putExtra("registration_id", "push-" + app.getCreatorPackage() + "-" + request.getStringExtra("sender")));
	}

	/** The texts shown by the activity's views, in layout order. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE hides its whole subtree, whether GONE or INVISIBLE.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Depth-first with parents before children, so the order follows the view tree.
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * The first match in depth-first order, the root included; null when there is none.
	 */
	public static <T> T find(View v, Class<T> type) {
		List<T> found = all(v, type);
		return found.isEmpty() ? null : found.get(0);
	}

	public static <T> List<T> all(View v, Class<T> type) {
		List<T> out = new ArrayList<>();
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		// The loop re-checks for ViewGroup on each pass, so a plain view adds only itself.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(all(((ViewGroup) v).getChildAt(i), type));
		}
		return out;
	}

	/** A finger's tap on the inbox row of the thread with that address. */
	public static void tapInboxRow(MainNavigationActivity main, String address) {
		// The first ListView under the fragment container is taken as the inbox.
		ListView inbox = find(main.findViewById(R.id.fragment_container), ListView.class);
		for (int i = 0; i < inbox.getCount(); i++) {
			Object item = inbox.getItemAtPosition(i);
			if (item instanceof ThreadDescriptor && address.equals(((ThreadDescriptor) item).getUniqueAddressId())) {
				// The row must be on screen, since only visible rows have child views.
				View row = inbox.getChildAt(i - inbox.getFirstVisiblePosition());
				float y = row.getTop() + row.getHeight() / 2f;
				long t = SystemClock.uptimeMillis();
				// Down and up at x 20 on the row's vertical middle, with one down time and 50 ms
				// apart, form a tap.
				inbox.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
				inbox.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 20, y, 0));
				Host.settle();
				return;
			}
		}
		throw new AssertionError("no inbox row " + address);
	}

	/** The rows the app's database gives, each as its columns joined by "|". */
	public static List<String> rows(String sql, String... args) {
		List<String> out = new ArrayList<>();
		// try-with-resources closes the cursor even if reading fails.
		try (Cursor c = DatabaseHelper.getInstance().getReadableDatabase().rawQuery(sql, args)) {
			while (c.moveToNext()) {
				StringBuilder b = new StringBuilder();
				for (int i = 0; i < c.getColumnCount(); i++) {
					// Each column is read as a string. SQL NULL gives null, which StringBuilder
					// appends as the text null.
					b.append(i > 0 ? "|" : "").append(c.getString(i));
				}
				out.add(b.toString());
			}
		}
		return out;
	}

	/** A read-only content provider: each test's provider answers query and nothing else. */
	public abstract static class Provider extends ContentProvider {
		/**
		 * Returning true reports the provider as created.
		 */
		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/**
	 * Android drops a broadcast for a receiver that was unregistered after it was sent; Robolectric
	 * still delivers it (a chat closed while its user's photo sync ran got the "photo changed" one).
	 * One that a thread of the test before sent while the next test's device is made, with no
	 * application yet, reaches no receiver either.
	 */
	@Implements(BroadcastReceiver.class)
	public static class UnregisteredReceivers extends ShadowBroadcastReceiver {
		@RealObject
		private BroadcastReceiver mReceiver;

		@Override
		public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
			// Delivered only when an application exists and the receiver is either getting an
			// ordered broadcast or still registered, matched by identity.
			if (app() != null && (mReceiver.isOrderedBroadcast()
					|| shadowOf(app()).getRegisteredReceivers().stream().anyMatch(w -> w.broadcastReceiver == mReceiver))) {
				super.onReceive(context, intent, abort);
			}
		}
	}

	/**
	 * Android delivers ordered broadcasts one at a time; Robolectric sets a receiver's pending result
	 * when the broadcast is sent, so two in flight to one receiver (the app sends them from its queue
	 * threads) finish one result twice. With @Config(shadows = Host.SerialOrderedBroadcasts.class)
	 * each is delivered on the main looper to its end before the next is sent.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class SerialOrderedBroadcasts extends ShadowContextImpl {
		/**
		 * Pending sends, guarded by their own lock because app threads add to the queue; start
		 * clears it.
		 */
		static final ArrayDeque<Runnable> sQueue = new ArrayDeque<>();
		/**
		 * Touched only on the main looper. It stops a nested call from draining the queue again: a
		 * receiver's own ordered send is posted, idle runs it, it returns at once, and the outer
		 * loop picks up the new item.
		 */
		private static boolean sSending;

		@Implementation
		@Override
		protected void sendOrderedBroadcast(Intent intent, String permission) {
			synchronized (sQueue) {
				// a queue thread of the test before may post one while the next test's device is made
				sQueue.add(() -> {
					// With no activity thread there is no application, so the send is dropped.
					if (RuntimeEnvironment.getActivityThread() != null) {
						super.sendOrderedBroadcast(intent, permission);
					}
				});
			}
			// Posted instead of run, so the send happens on the main looper whatever thread
			// called.
			new android.os.Handler(Looper.getMainLooper()).post(SerialOrderedBroadcasts::sendQueued);
		}

		private static void sendQueued() {
			if (sSending) {
				return;
			}
			sSending = true;
			try {
				Runnable send;
				while ((send = next()) != null) {
					send.run();
					// idle runs the receivers' work, so each broadcast completes before the next
					// is sent.
					idle();
				}
			} finally {
				// Reset in finally so that a failing receiver cannot leave sending stuck on.
				sSending = false;
			}
		}

		private static Runnable next() {
			synchronized (sQueue) {
				return sQueue.poll();
			}
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag so that callers can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
