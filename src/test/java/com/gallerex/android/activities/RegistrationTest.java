/*
 * Exercises registration from the launcher to a stored account, against the stub server. openForm,
 * fill and confirm drive the form to the confirmation screen. finishConfirmation waits for the
 * server to register the number and then passes the confirmation result back to the form. The
 * helpers share reg, conf and confIntent, which must be set in that order: openForm sets reg, fill
 * sets conf and confIntent, and finishConfirmation needs all three. openConfirmation sets only
 * conf, for tests that start on the confirmation screen. The assertions read AccountManager,
 * Settings, the services started and the server's recorded requests, whose strings can end in "->
 * status".
 */
package com.gallerex.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.gallerex.android.Host;
import com.gallerex.android.InviApplication;
import com.gallerex.android.InviTestRunner;
import com.gallerex.android.Main;
import com.gallerex.android.R;
import com.gallerex.android.chat.model.channels.MessageChannel;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.db.DatabaseHelper;
import com.gallerex.android.friends.contacts.SyncContactsService;
import com.gallerex.android.model.AppModel;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.MessageDescriptor;
import com.gallerex.android.model.descriptors.MessageFactory;
import com.gallerex.android.service.InviService;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.syncadapter.InviAccountAuthenticatorService;
import com.gallerex.android.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubClient;
import stubserver.StubServer;

/** Registration, the confirmation code, the account and its checks, upgrades and the obsolete gate. */
@RunWith(InviTestRunner.class)
public class RegistrationTest {
	/**
	 * Its recorded requests and received SMS are what most assertions check.
	 */
	private StubServer server;
	private RegistrationActivity reg;
	/**
	 * Set by fill or openConfirmation.
	 */
	private RegistrationConfirmationActivity conf;
	/**
	 * The intent the form used to start the confirmation screen. It is kept so receiveResult can
	 * hand the confirmation result back under the form's own request code.
	 */
	private Intent confIntent;

	@Before
	public void setUp() throws Exception {
		server = Host.start();
		// Registers an empty address book, so any contacts query during registration or the
		// contact sync gets no rows instead of failing.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
	}

	/** The device's address book, empty. */
	public static class AddressBook extends Host.Provider {
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Echoes the requested columns so readers can find them by name; a null projection
			// yields a cursor with no columns.
			return new MatrixCursor(projection == null ? new String[0] : projection);
		}
	}

	@Test
	public void theFormTakesTheSimCountryValidatesTheNumberAndShowsItToConfirm() {
		// The permission is granted so the form may read the line number from the telephony
		// shadow.
		shadowOf(Host.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf(telephony()).setLine1Number("+447400123456");
		openForm("gb");
		// The form must show the national part without "+44" in the phone field and "+44" in the
		// country field, derived from the SIM number.
		assertTrue(Host.waitFor(() -> "7400123456".equals(text(R.id.et_phone).trim()) && "+44".equals(text(R.id.et_country)), 5000));
		type(R.id.et_first, "Ann");
		type(R.id.et_last, "Smith");
		View register = reg.findViewById(R.id.register_button);
		assertTrue(Host.waitFor(register::isEnabled, 5000));
		// Twenty digits must disable the register button.
		type(R.id.et_phone, "74001234560000000000");
		assertTrue(Host.waitFor(() -> !register.isEnabled(), 5000));
		type(R.id.et_phone, "7400123456");
		assertTrue(Host.waitFor(register::isEnabled, 5000));
		// Five digits are too short and must also disable it.
		type(R.id.et_phone, "77009");
		assertTrue(Host.waitFor(() -> !register.isEnabled(), 5000));
		// A leading trunk 0 and a space are accepted as typed.
		type(R.id.et_phone, "07400 123456");
		assertTrue(Host.waitFor(register::isEnabled, 5000));
		register.performClick();
		Host.settle();
		// The confirmation shows the number as typed after "+44". The stored normalized number
		// drops the plus, the space and the trunk 0: "+44 07400 123456" becomes "447400123456".
		assertEquals("+44 07400 123456", text(R.id.tv_confirm_number));
		assertEquals("447400123456", pref("normalizedPhoneNumber"));
		// The SIM country "gb" is stored upper-cased as the locale.
		assertEquals("GB", pref("KEY_USER_LOCALE"));
		reg.findViewById(R.id.btn_ok).performClick();
		Intent next = shadowOf(reg).getNextStartedActivity();
		assertEquals(RegistrationConfirmationActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra(RegistrationActivity.EXTRA_SEND_SMS, false));
		assertTrue(Settings.isWaitingForConfirmationCode());
	}

	@Test
	public void theCodeSmsFillsInByItselfAndMakesTheAccount() {
		// With a US SIM, "650 253 0000" normalizes to 16502530000, the digits used below.
		confirm("us", "Ben", "Jones", "650 253 0000");
		// Waits until Host.relaySms reports at least one message for the number, which is what
		// fills the code in without typing.
		assertTrue(Host.waitFor(() -> Host.relaySms("16502530000") > 0, 5000));
		String id = finishConfirmation("16502530000");
		AccountManager am = AccountManager.get(Host.app());
		Account[] accounts = am.getAccountsByType(Host.ACCOUNT_TYPE);
		// The account is named by the id the server gave the number, and its auth token is stored
		// under the account type as token type.
		assertEquals(id, accounts[0].name);
		assertNotNull(am.peekAuthToken(accounts[0], Host.ACCOUNT_TYPE));
		assertEquals(id, Settings.getUserName());
		assertTrue(Host.started.contains(PhotoSyncService.class.getName()));
		assertTrue(Host.started.contains(SyncContactsService.class.getName()));
		Intent inbox = shadowOf(reg).getNextStartedActivity();
		assertEquals(MainNavigationActivity.class.getName(), inbox.getComponent().getClassName());
		assertTrue(inbox.getBooleanExtra(IntentConsts.EXTRA_FROM_REGISTRATION, false));
	}

	@Test
	public void aWrongTypedCodeShowsTheWrongCodeStateAndTheRightOneRegisters() throws Exception {
		confirm("gb", "Cara", "Lee", "07400 123457");
		String code = server.awaitSms("447400123457", 5000).text.replaceAll("\\D", "");
		// Picks a code that is surely wrong: "1111" if the real code is "0000", and "0000"
		// otherwise.
		type(conf, R.id.confirmation_code, code.equals("0000") ? "1111" : "0000");
		// Waits for the server to have answered the account POST with 401.
		assertTrue(Host.waitFor(() -> server.requests().stream().anyMatch(r -> r.matches("POST .* /v3/account -> 401")), 5000));
		// Each poll moves time 500 ms forward, so a delayed switch to the wrong-code title can
		// take effect while waitFor retries.
		assertTrue(Host.waitFor(() -> {
			Host.advance(500);
			return conf.getString(R.string.wrong_code).equals(text(conf, R.id.tv_title));
		}, 5000));
		// The rejected code must not create an account.
		assertEquals(0, AccountManager.get(Host.app()).getAccountsByType(Host.ACCOUNT_TYPE).length);
		type(conf, R.id.confirmation_code, code);
		String id = finishConfirmation("447400123457");
		assertEquals(id, AccountManager.get(Host.app()).getAccountsByType(Host.ACCOUNT_TYPE)[0].name);
	}

	@Test
	public void codeNotReceivedResendsCallsOrChangesTheNumberOncePerMinuteEach() throws Exception {
		confirm("gb", "Dan", "Park", "07400 123458");
		assertNotNull(server.awaitSms("447400123458", 5000));
		conf.findViewById(R.id.code_not_received).performClick();
		conf.findViewById(R.id.code_not_received).performClick();
		Host.settle();
		choose(R.id.btn_resend_sms);
		// The first resend, made right away, must still produce an SMS.
		assertNotNull(server.awaitSms("447400123458", 5000));
		choose(R.id.btn_resend_sms);
		// The second resend within the minute is refused.
		String refused = toast();
		// The remaining wait may show as 59 or 60 seconds depending on how many milliseconds have
		// passed, so both texts are accepted.
		assertTrue(refused, refused.equals(conf.getString(R.string.registration_error_cant_request_code, "SMS", "59"))
				|| refused.equals(conf.getString(R.string.registration_error_cant_request_code, "SMS", "60")));
		choose(R.id.btn_call);
		// The call option is a request carrying no_sms=true, and it is made exactly once.
		assertTrue(Host.waitFor(() -> count("information?no_sms=true") == 1, 5000));
		// a minute later
		Settings.setLastRequestTime("SMS", Settings.getLastRequestTime("SMS") - 60000);
		choose(R.id.btn_resend_sms);
		assertNotNull(server.awaitSms("447400123458", 5000));
		// The trailing space matches only the plain information request, not the call's
		// ?no_sms=true one. Three such requests are expected: the initial SMS, the first resend
		// and this one. The refused resend sent nothing.
		assertTrue(Host.waitFor(() -> count("information ") == 3, 5000));
		// Every SMS sent has already been awaited, so none may be left over.
		assertTrue(server.drainSms("447400123458").isEmpty());

		choose(R.id.btn_change_phone);
		// Changing the number closes the confirmation screen and clears the waiting-for-code flag.
		assertTrue(conf.isFinishing());
		assertFalse(Settings.isWaitingForConfirmationCode());
		// A cancelled confirmation must leave the form open for a new number.
		shadowOf(reg).receiveResult(confIntent, Activity.RESULT_CANCELED, null);
		assertFalse(reg.isFinishing());
	}

	@Test
	public void addingTheAccountFromTheSystemSettingsOpensRegistrationAndAnswersWithTheAccount() throws Exception {
		// The authenticator's binder calls check that the caller holds ACCOUNT_MANAGER, so
		// addAccount would be refused without it.
		shadowOf(Host.app()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		List<Bundle> answers = new ArrayList<>();
		// Collects each result bundle the authenticator sends. The first holds the intent that
		// opens registration; the second, sent after confirmation, names the new account.
		IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse() {
			public void onResult(Bundle result) {
				answers.add(result);
			}

			public void onRequestContinued() {
			}

			public void onError(int code, String message) {
			}

			public IBinder asBinder() {
				return null;
			}
		};
		// Binding with the authenticator action returns the authenticator's binder. asInterface on
		// a binder in the same process gives the local stub, so addAccount runs directly.
		IBinder binder = Robolectric.buildService(InviAccountAuthenticatorService.class).create().get()
				.onBind(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT));
		IAccountAuthenticator.Stub.asInterface(binder).addAccount(response, Host.ACCOUNT_TYPE, Host.ACCOUNT_TYPE, null, new Bundle());
		Intent intent = answers.get(0).getParcelable(AccountManager.KEY_INTENT);
		shadowOf(telephony()).setSimCountryIso("gb");
		Host.service(InviService.class);
		// The form is built from the authenticator's own intent, so the account result is answered
		// through the response above rather than only stored.
		reg = Robolectric.buildActivity(RegistrationActivity.class, intent).setup().get();
		fill("Gus", "Hale", "07400 123459");
		assertTrue(Host.waitFor(() -> Host.relaySms("447400123459") > 0, 5000));
		String id = finishConfirmation("447400123459");
		assertEquals(id, answers.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(Host.ACCOUNT_TYPE, answers.get(1).getString(AccountManager.KEY_ACCOUNT_TYPE));
	}

	@Test
	public void removingTheAccountSendsTheNextLaunchToRegistration() throws Exception {
		StubClient me = Host.signIn("+447400123460", "Eve", "Hart");
		// Waits until the app has loaded the signed-in token, so the removal that follows acts on
		// a fully signed-in state.
		assertTrue(Host.waitFor(() -> me.token.equals(AppModel.authToken), 5000));
		AccountManager am = AccountManager.get(Host.app());
		am.removeAccount(am.getAccountsByType(Host.ACCOUNT_TYPE)[0], null, null);
		Host.settle();
		assertNull(Settings.getUserName());
		assertNull(AppModel.username);
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals(RegistrationActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theFirstDeviceIdIsStoredAndAnotherOneRemovesTheAccount() throws Exception {
		// Only create() is run, which is enough for the device-id check. On this first launch the
		// id is stored.
		Robolectric.buildActivity(Main.class).create();
		String id = DeviceUtils.getDeviceUUID();
		assertEquals(id, Settings.getLastKnownDeviceUUID());
		Host.signIn("+16502530001", "Hal", "Ito");
		// A second launch with the same device id must keep the account.
		Robolectric.buildActivity(Main.class).create();
		assertEquals(1, AccountManager.get(Host.app()).getAccountsByType(Host.ACCOUNT_TYPE).length);

		// A stored id from elsewhere stands for data restored from another device. The launch must
		// finish, remove the account, clear the user name, toast and store this device's id again.
		Settings.setLastKnownDeviceUUID("restored-from-another-device");
		Main main = Robolectric.buildActivity(Main.class).create().get();
		Host.settle();
		assertTrue(main.isFinishing());
		assertEquals(0, AccountManager.get(Host.app()).getAccountsByType(Host.ACCOUNT_TYPE).length);
		assertNull(Settings.getUserName());
		assertEquals(main.getString(R.string.error_device_id_changed), toast());
		assertEquals(id, Settings.getLastKnownDeviceUUID());
	}

	@Test
	public void anObsoleteVersionOpensTheUpdateScreenStopsTheServiceAndSendsNothing() {
		// Stores the current version together with the obsolete flag and then re-runs onCreate, so
		// the app starts up reading them.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putInt(Settings.KEY_APP_VERSION, InviApplication.getAppVersion())
				.putBoolean(Settings.KEY_OBSOLETE, true).commit();
		((InviApplication) Host.app()).onCreate();
		Main main = Robolectric.buildActivity(Main.class).create().get();
		assertTrue(main.isFinishing());
		assertEquals(ObsoleteVersionActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Even an explicit start must make the service stop itself while the version is obsolete.
		InviService.start(Host.app());
		Host.settle();
		assertTrue(shadowOf(Host.service(InviService.class)).isStoppedBySelf());
		openConfirmation("447400123461");
		// The confirmation screen must still reach its code-not-received state, even though it
		// sends nothing.
		assertTrue(Host.waitFor(() -> conf.findViewById(R.id.code_not_received).isSelected(), 5000));
		// nothing reaches the app's own server (Facebook's install ping is not its)
		assertTrue(server.requests().stream().noneMatch(request -> request.contains(".example")));
	}

	@Test
	public void a410SetsTheObsoleteFlagAndAnUpgradeClearsItAndDropsFailedMessages() throws Exception {
		// requests answer 410 now, as the server does to a version it no longer takes
		ServerRequestFactory.setObsolete(true);
		openConfirmation("447400123462");
		// The first request answered with 410 must set the obsolete flag.
		assertTrue(Host.waitFor(Settings::isObsoleteVersion, 5000));
		DatabaseHelper db = DatabaseHelper.getInstance();
		MessageChannel channel = MessageChannel.create("101");
		// saveMessage returns the thread id, which is used below to load what remains of this
		// conversation.
		long thread = db.saveMessage(MessageFactory.newTextMessage("101", "sent", channel).setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.SENT));
		db.saveMessage(MessageFactory.newTextMessage("101", "failed", channel).setDeliveryStatus(MessageDescriptor.MessageDeliveryStatus.SEND_FAILED));

		// After this launch the flag is cleared, the stored last version is the current one and
		// only the message marked SENT remains in the thread.
		Main main = Robolectric.buildActivity(Main.class).create().get();
		assertFalse(main.isFinishing());
		assertFalse(Settings.isObsoleteVersion());
		assertEquals(InviApplication.getAppVersion(), Settings.getLastAppVersion());
		List<MessageDescriptor> left = db.loadAllMessages(db.loadThreadById(thread), Long.MAX_VALUE, 10);
		assertEquals(1, left.size());
		assertEquals("sent", left.get(0).getText());
		openConfirmation("447400123462");
		// Once the flag is cleared, a new confirmation screen gets an SMS through again.
		assertNotNull(server.awaitSms("447400123462", 5000));
	}

	// ---------------------------------------------------------------- steps

	private static TelephonyManager telephony() {
		return (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
	}

	/** The launcher, for a new user: the registration form. */
	private void openForm(String simCountry) {
		// The SIM country is set before the launch, so the form can fill in the country.
		shadowOf(telephony()).setSimCountryIso(simCountry);
		Activity main = Robolectric.buildActivity(Main.class).setup().get();
		Host.service(InviService.class);
		// The form is built from the intent the launcher started.
		reg = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Fills the form, registers and confirms the number: the confirmation screen opens and asks for the SMS. */
	private void fill(String first, String last, String phone) {
		// Waits until the country field holds more than one character, such as "+44", before
		// typing.
		assertTrue(Host.waitFor(() -> text(R.id.et_country).length() > 1, 5000));
		type(R.id.et_first, first);
		type(R.id.et_last, last);
		type(R.id.et_phone, phone);
		assertTrue(Host.waitFor(reg.findViewById(R.id.register_button)::isEnabled, 5000));
		reg.findViewById(R.id.register_button).performClick();
		// Agrees to the number in the confirmation dialog, which starts the confirmation screen.
		reg.findViewById(R.id.btn_ok).performClick();
		// Kept for finishConfirmation, which returns the result to the form under this intent's
		// request code.
		confIntent = shadowOf(reg).getNextStartedActivity();
		conf = Robolectric.buildActivity(RegistrationConfirmationActivity.class, confIntent).setup().get();
	}

	private void confirm(String simCountry, String first, String last, String phone) {
		openForm(simCountry);
		fill(first, last, phone);
	}

	/** The confirmation screen as registration opens it, asking for the SMS. */
	private void openConfirmation(String digits) {
		com.gallerex.android.model.descriptors.UserDescriptor user = new com.gallerex.android.model.descriptors.UserDescriptor();
		// Only the username is set, standing in for the user registration would pass along.
		user.username = digits;
		Host.service(InviService.class);
		conf = Robolectric.buildActivity(RegistrationConfirmationActivity.class, new Intent(Host.app(), RegistrationConfirmationActivity.class)
				.putExtra(RegistrationActivity.EXTRA_USER, user).putExtra(RegistrationActivity.EXTRA_SEND_SMS, true)).setup().get();
	}

	/** Waits for the server to register the number, lets the "all set" overlay close and hands the result to the form. */
	private String finishConfirmation(String digits) {
		// Both conditions must hold: the server has an id for the number and the confirmation
		// screen has set RESULT_OK.
		assertTrue(Host.waitFor(() -> server.userId(digits) != null && shadowOf(conf).getResultCode() == Activity.RESULT_OK, 5000));
		Host.advance(2000);
		assertTrue(conf.isFinishing());
		// Hands the confirmation's own result code and intent to the form, then settles so the
		// form can act on them.
		shadowOf(reg).receiveResult(confIntent, shadowOf(conf).getResultCode(), shadowOf(conf).getResultIntent());
		Host.settle();
		// The id the server assigned, which the callers compare with account names.
		return server.userId(digits);
	}

	/** Taps a button of the "didn't get the code" panel and agrees in its dialog. */
	private void choose(int button) {
		conf.findViewById(button).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.settle();
	}

	private long count(String part) {
		// Counts requests whose text contains "/v3/account/" followed by part. A trailing space in
		// part therefore excludes requests with a query string.
		return server.requests().stream().filter(r -> r.contains("/v3/account/" + part)).count();
	}

	private void type(int id, String value) {
		type(reg, id, value);
	}

	private static void type(Activity activity, int id, String value) {
		((TextView) activity.findViewById(id)).setText(value);
		Host.settle();
	}

	private String text(int id) {
		return text(reg, id);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the latest toast, plain or in the app's toast view. */
	private static String toast() {
		View view = ShadowToast.getLatestToast().getView();
		// A toast without a view falls back to the shadow's plain text; otherwise the text is read
		// from the app's toast layout.
		return view == null ? ShadowToast.getTextOfLatestToast() : ((TextView) view.findViewById(R.id.text)).getText().toString();
	}

	private static String pref(String key) {
		// Returns null when the key is not stored.
		return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString(key, null);
	}
}
