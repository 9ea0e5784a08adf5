/*
 * Runs a sign-up screen where the user enters first name, last name, dialing code and phone
 * number, and turns a confirmed registration into an Android account. Every edit restarts a
 * background phone check that enables or disables the register button. Two lookups prefill the
 * form: the dialing code comes from the SIM or a default region, and names and phone come from
 * Settings, the device owner profile or the SIM line number. Register saves the input and, when
 * online, shows a confirmation panel whose OK launches RegistrationConfirmationActivity; its
 * result skips, returns to the form, or adds the account, starts syncing and opens the main
 * screen. When the account manager launched this screen, its response is told to continue in
 * onCreate and is answered once in finish.
 */
package com.gallerex.android.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.gallerex.android.R;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.friends.contacts.SyncContactsService;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.IntentConsts;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.service.InviService;
import com.gallerex.android.service.PhotoSyncService;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.StringUtils;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.concurrent.AsyncTaskExecutor;
import com.gallerex.android.utils.simplifiers.SimpleTextWatcher;
import com.gallerex.android.view.widgets.CountryCodeSpinner;

@SuppressWarnings({"ConstantConditions", "JavaDoc"})
public class RegistrationActivity extends AbsRegistrationActivity implements CountryCodeSpinner.OnCountryCodeChanged {

	private static final String TAG = "RegistrationActivity";

	// Request code that onActivityResult matches to pick out the confirmation screen's result.
	private static final int REQUEST_CONFIRMATION = 1;

	// Returned to this screen's caller and also expected back from the confirmation screen when
	// the user chooses to skip.
	public static final int RESULT_SKIP_REGISTRATION = RESULT_FIRST_USER;

	// These keys serve both onSaveInstanceState/restoreSavedInstanceState and the extras sent to
	// the confirmation screen.
	public static final String EXTRA_FIRST_NANE = "firstName";
	public static final String EXTRA_LAST_NAME = "lastName";
	public static final String EXTRA_PHONE = "phone";
	public static final String EXTRA_COUNTRY_CODE = "countryCode";
	public static final String EXTRA_USER = "user";
	public static final String EXTRA_SEND_SMS = "sendSms";

	public static final String EXTRA_ATTENTION_TEXT = "attentionText";
	public static final String EXTRA_ATTENTION_URL = "attentionUrl";

	private static final String TAG_OPEN_OR_OPENING = "OPEN_OR_OPENING";

	private EditText mFirstName;
	private EditText mLastName;
	private EditText mPhoneNumber;
	private EditText mCountryCode;
	private Button mRegisterButton;
	private Button mSkipButton;
	private CountryCodeSpinner mCountryCodeSpinner;
	// Non-null only when the launch intent carried an authenticator response; finish answers it
	// and then clears it.
	private AccountAuthenticatorResponse mAccountAuthenticatorResponse = null;
	// Bundle that finish passes to the authenticator response; while null, finish sends a cancel
	// error instead.
	private Bundle mResultBundle = null;
	// Holds at most one running validation, because updateRegisterButtonState cancels the old task
	// before it starts a new one.
	private ValidateNumberTask validationTask;
	private TextWatcher mValidationTextWatcher;

	private PhoneNumberUtil mPhoneUtils = PhoneNumberUtil.getInstance();

	private String mCountryRegion = null;
	// Dialing code found by CountryCodeRetrieverTask; updatePhoneNumber strips it from the front
	// of a prefilled number.
	private String mDetectedDialingCode = null;
	private String mLastPhoneInput = "";

	private TextView mTermsOfUse = null;

	private View secondaryWrapper;
	private TextView tvConfirmNumber;
	private View btnBack;
	private View btnOk;
	private View spacerView;

	// Keys read from the confirmation screen's result data; both must be present for the account
	// to be created.
	public static final String EXTRA_ID = "extraId";
	public static final String EXTRA_AUTHTOKEN = "authToekn";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.currentTimeMillis();
		Analytics.trackScreen("screen_registration");

		// Callers see a cancel unless onActivityResult later sets RESULT_OK.
		setResult(RESULT_CANCELED);
		mAccountAuthenticatorResponse =
				getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		if (mAccountAuthenticatorResponse != null) {
			// Tells the account manager that this UI is now handling the request.
			mAccountAuthenticatorResponse.onRequestContinued();
		}
		setContentView(R.layout.activity_registration);
		mValidationTextWatcher = new ValidationTextWatcher();

		mTermsOfUse = (TextView) findViewById(R.id.tv_terms);
		mTermsOfUse.setText(StringUtils.removeUnderlines((Spannable) Html.fromHtml(getString(R.string.terms_of_use_link))));
		mTermsOfUse.setMovementMethod(LinkMovementMethod.getInstance());

		mFirstName = (EditText) findViewById(R.id.et_first);
		mFirstName.addTextChangedListener(mValidationTextWatcher);

		mLastName = (EditText) findViewById(R.id.et_last);
		mLastName.addTextChangedListener(mValidationTextWatcher);

		mRegisterButton = (Button) findViewById(R.id.register_button);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onRegisterButtonClicked();
			}
		});

		mPhoneNumber = (EditText) findViewById(R.id.et_phone);
		mPhoneNumber.addTextChangedListener(mValidationTextWatcher);

		mCountryCode = (EditText) findViewById(R.id.et_country);
		/* Validation text watcher is important to be after CC watcher since it rely on CC spinner state*/
		mCountryCode.addTextChangedListener(new CountryCodeTextWatcher());
		mCountryCode.addTextChangedListener(mValidationTextWatcher);

		mCountryCodeSpinner = (CountryCodeSpinner) findViewById(R.id.cc_spinner);
		mCountryCodeSpinner.setOnCountryCodeChangeListener(this);

		// Restores typed values first; a stored non-blank country code below then replaces the
		// restored one.
		restoreSavedInstanceState(savedInstanceState);

		String prevCountryCode = Settings.getUserRegistrationCountryCode();

		// SIM detection runs only when no code was saved; setting the text otherwise fires
		// CountryCodeTextWatcher, which syncs the spinner.
		if(org.apache.commons.lang3.StringUtils.isBlank(prevCountryCode)) {
			new CountryCodeRetrieverTask().execute();
		} else {
			mCountryCode.setText(prevCountryCode);
		}

		// Always runs, but its onPostExecute fills only empty fields, so restored or typed values
		// are kept.
		new PersonalInformationRetrieverTask().execute();

		updateRegisterButtonState();

		secondaryWrapper = findViewById(R.id.wrapper_secondary);
		tvConfirmNumber = (TextView) findViewById(R.id.tv_confirm_number);
		tvConfirmNumber.setTypeface(Const.UI.Fonts.BOLD);
		btnBack = findViewById(R.id.btn_back);
		btnOk = findViewById(R.id.btn_ok);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		btnOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onSmsDialogConfirmed();
			}
		});

		spacerView = findViewById(R.id.spacer);
		// Spacer height is 16% of screen height, truncated: a 1920 px screen gives 1920 × 0.16 =
		// 307.2, so 307 px.
		spacerView.getLayoutParams().height = (int) (DisplayUtils.getDisplayMetrics().heightPixels  * 0.16f);
		spacerView.requestLayout();
	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps onPostExecute from touching the button after the activity is destroyed.
		if (validationTask != null) {
			validationTask.cancel(true);
			validationTask = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onStop() {
		// Hides the confirmation panel, so coming back shows the editable form.
		toggleSecondaryView(false);
		super.onStop();
	}

	private void restoreSavedInstanceState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			mFirstName.setText(savedInstanceState.getString(EXTRA_FIRST_NANE));
			mLastName.setText(savedInstanceState.getString(EXTRA_LAST_NAME));
			mPhoneNumber.setText(savedInstanceState.getString(EXTRA_PHONE));
			// Setting the field fires the country watcher, and the spinner is also set directly
			// from the same saved value.
			mCountryCode.setText(savedInstanceState.getString(EXTRA_COUNTRY_CODE));
			mCountryCodeSpinner.setCountryCode(savedInstanceState.getString(EXTRA_COUNTRY_CODE));
		}
	}

	// Records the skip and returns RESULT_SKIP_REGISTRATION; finish then reports a cancel error to
	// any authenticator response, since no result bundle was set.
	protected void finishAndSkipRegistration() {
        Settings.setRegistrationSkipped(true);
        setResult(RESULT_SKIP_REGISTRATION);
        finish();
    }

	@Override
	protected void onResume() {
		super.onResume();
		// If a code was already requested, the confirmation screen reopens straight away from
		// values saved in Settings, passing false for EXTRA_SEND_SMS, unlike the first launch.
		if (Settings.isWaitingForConfirmationCode()) {

			UserDescriptor user = createUser(
					Settings.getUserFirstName(),
					Settings.getUserLastName(),
					Settings.getUserRegistrationPhoneNumber(),
					Settings.getUserNormalizedPhoneNumber()
			);
			startRegistrationConfirmationActivity(user, false);
		}
	}

	@Override
	public void onCountryCodeSpinnerChanged(CountryCodeSpinner.Country country) {
		// A null country only clears the region and leaves the typed dialing code alone.
		if (country == null) {
			mCountryRegion = null;
		} else {
			mCountryCode.setText(country.dialingCode);
			mCountryRegion = country.regionCode;
			// force re-update of text watchers
			mPhoneNumber.setText(mPhoneNumber.getText() + " ");
		}
		// Saves the current field text so the next launch reuses it at the check in onCreate.
		Settings.setUserRegistrationCountryCode(getCountryCodeField());

		updateRegisterButtonState();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(EXTRA_FIRST_NANE, getFirstNameField());
		outState.putString(EXTRA_LAST_NAME, getLastNameField());
		outState.putString(EXTRA_PHONE, getPhoneNumberField());
		outState.putString(EXTRA_COUNTRY_CODE, getCountryCodeField());
	}

	// Saves only non-empty fields, so a blank field does not erase a value saved earlier.
	private void onRegisterButtonClicked() {
		Analytics.trackEvent("registration_pressed_register");

		String firstName = getFirstNameField();
		if(firstName.length() > 0) {
			Settings.setUserFirstName(firstName);
		}

		String lastName = getLastNameField();
		if(lastName.length() > 0) {
			Settings.setUserLastName(lastName);
		}

		String phoneNumber = getPhoneNumberField();
		if(phoneNumber.length() > 0) {
			Settings.setUserRegistrationPhoneNumber(phoneNumber);
			Settings.setUserNormalizedPhoneNumber(getNormalizedPhoneNumber());
			Settings.setUserLocale(getLocaleByNumber(getNormalizedPhoneNumber()));
		}

		// Input is saved even offline; the confirmation panel appears only when connected.
		if (NetworkStateManager.getInstance().getState() != NetworkStateManager.NetworkState.CONNECTED) {
			ToastUtils.show(RegistrationActivity.this, getString(R.string.registration_no_internet_connection), Toast.LENGTH_LONG);
		} else {
			toggleSecondaryView(true);
		}
	}

	// Adds "+" so parsing with an empty default region reads the digits as international, e.g.
	// "14155550123" becomes "+14155550123" and then region "US". Returns null on null input or a
	// parse failure.
	private String getLocaleByNumber(String normalizedPhoneNumber) {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		if(normalizedPhoneNumber != null) {
			String sNumber = normalizedPhoneNumber;
			if(!sNumber.startsWith("+")) {
				sNumber = "+" + sNumber;
			}
			try {
				Phonenumber.PhoneNumber number = phoneUtil.parse(sNumber, "");
				return phoneUtil.getRegionCodeForNumber(number);
			} catch (NumberParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	private String getFirstNameField() {
		return mFirstName.getText().toString().trim();
	}

	private String getLastNameField() {
		return mLastName.getText().toString().trim();
	}

	private String getPhoneNumberField() {
		return mPhoneNumber.getText().toString().trim();
	}

	// Not trimmed, unlike the other getters; the country watcher keeps a leading "+" in this text.
	private String getCountryCodeField() {
		return mCountryCode.getText().toString();
	}

	// Passes field values read on the UI thread as task parameters, and cancels the previous task
	// so only the newest input sets the button.
	private void updateRegisterButtonState() {
		if(validationTask != null) {
			validationTask.cancel(true);
			validationTask = null;
		}
		validationTask = (ValidateNumberTask) new ValidateNumberTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mCountryCodeSpinner.getSelectedCountry(), getFirstNameField(), getLastNameField(), getPhoneNumberField());
	}

	// Drops one leading zero when the number has more than one character, e.g. "+44" and "07700
	// 900123" give "+44 7700 900123", which getNormalizedPhoneNumber reduces to "447700900123".
	private String getFullPhoneNumber() {
		String phone = getPhoneNumberField();
		if (phone.length() > 1 && phone.startsWith("0")) {
			phone = phone.substring(1);
		}

		return getCountryCodeField() + " " + phone;
	}

	private String getNormalizedPhoneNumber() {
		return StringUtils.getDigitsOnly(getFullPhoneNumber());
	}

	// Sets the waiting flag before launching, so onResume and onActivityResult know a code is
	// pending; the username is the digits-only full number.
	private void onSmsDialogConfirmed() {

		UserDescriptor user = createUser(
				getFirstNameField(),
				getLastNameField(),
				getPhoneNumberField(),
				getNormalizedPhoneNumber()
		);

		Logger.i(TAG, "onSmsDialogConfirmed: " + user.phone);
		Settings.setWaitingForConfirmationCode(true);
		startRegistrationConfirmationActivity(user, true);
	}

	private UserDescriptor createUser(String firstName, String lastName, String phone, String normalizedPhone) {
		UserDescriptor user = new UserDescriptor();
		user.firstName = firstName;
		user.lastName = lastName;
		user.phone = phone;
		user.username = normalizedPhone;
		return user;
	}

	// The outcome comes back through onActivityResult under REQUEST_CONFIRMATION.
	private void startRegistrationConfirmationActivity(UserDescriptor user, boolean sendSms) {
		Intent confirmationIntent = new Intent(this, RegistrationConfirmationActivity.class);
		confirmationIntent.putExtra(EXTRA_USER, user);
		confirmationIntent.putExtra(EXTRA_SEND_SMS, sendSms);
		startActivityForResult(confirmationIntent, REQUEST_CONFIRMATION);
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CONFIRMATION) {
			if (resultCode == RESULT_SKIP_REGISTRATION) {
				finishAndSkipRegistration();
			} else if (resultCode == RESULT_CANCELED) {
				if (Settings.isWaitingForConfirmationCode()) {
					finish();
				} else {
					updateRegisterButtonState();
				}
			} else {
				// Any other result code counts as completion, and success requires both the token
				// and the id.
				if (data != null && data.getStringExtra(EXTRA_AUTHTOKEN) != null && data.getStringExtra(EXTRA_ID) != null) {
					Logger.i(TAG, "Authentication successful. AuthToken received.");
					String name = data.getStringExtra(EXTRA_ID);
					// The account is named by the returned id, added with no password, and its
					// token is stored with the account type string as the token type.
					final Account account = new Account(name, "com.gallerex.android.account");
					String authtoken = data.getStringExtra(EXTRA_AUTHTOKEN);
					AccountManager am = AccountManager.get(this);
					am.addAccountExplicitly(account, null, null);
					am.setAuthToken(account, "com.gallerex.android.account", authtoken);

					final Intent intent = new Intent();
					Settings.setUserName(name);
					Settings.setUserId(name);
					intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, name);
					intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.gallerex.android.account");
					intent.putExtra(AccountManager.KEY_AUTHTOKEN, authtoken);

					// finish hands these extras (name, type and token) to the authenticator
					// response.
					setAccountAuthenticatorResult(intent.getExtras());
					setResult(RESULT_OK, intent);

					// Sync services start only after the account exists.
					startService(new Intent(this, PhotoSyncService.class).setAction(IntentConsts.ACTION_SYNC_ACCOUNT_PHOTOS));
					startService(new Intent(this, SyncContactsService.class).setAction(IntentConsts.ACTION_SYNC_CONTACTS));
				} else {
					Logger.i(TAG, "Authentication failed.");
					// On failure the result is still RESULT_OK, but it carries KEY_BOOLEAN_RESULT
					// false; mResultBundle stays null, so finish sends a cancel error.
					Settings.setUserName(null);

					final Intent intent = new Intent();
					intent.putExtra(AccountManager.KEY_BOOLEAN_RESULT, false);
					setResult(RESULT_OK, intent);
				}

				// Both success and failure continue to the main screen and close this one.
				InviService.start(this);
				startActivity(new Intent(this, MainNavigationActivity.class).putExtra(IntentConsts.EXTRA_FROM_REGISTRATION, true));
				finish();
			}
		}
	}

	// Null is ignored; e.g. detected code "44" and input "447700900123" set the field to
	// "7700900123". Without a detected code, the number is used unchanged.
	private void updatePhoneNumber(String newNumber) {
		if(newNumber != null) {
			if(mDetectedDialingCode != null && newNumber.startsWith(mDetectedDialingCode)) {
				String noDialingCode = newNumber.substring(mDetectedDialingCode.length());
				mPhoneNumber.setText(noDialingCode);

			} else {
				mPhoneNumber.setText(newNumber);
			}

		}
	}

	// Parameters in order are Country, first name, last name and phone; the result is true only
	// when all three texts are non-blank and the number is valid for the chosen dialing code.
	private class ValidateNumberTask extends AsyncTask<Object, Void, Boolean> {

		@SuppressWarnings("StringReplaceableByString")
		@Override
		protected Boolean doInBackground(Object... params) {
			CountryCodeSpinner.Country country = (CountryCodeSpinner.Country) params[0];
			String firstName = (String) params[1];
			String lastName = (String) params[2];

			Phonenumber.PhoneNumber inputNum = new Phonenumber.PhoneNumber();
			boolean isValid = false;

			// Keeps only digits, e.g. "(415) 555-0123" becomes "4155550123".
			String subscriberNumber = ((String) params[3]).replaceAll("[^\\d]", "");
			if(!org.apache.commons.lang3.StringUtils.isBlank(subscriberNumber) && !org.apache.commons.lang3.StringUtils.isBlank(firstName) && !org.apache.commons.lang3.StringUtils.isBlank(lastName)) { //validate only when number and both names are entered
				if (country != null && org.apache.commons.lang3.StringUtils.isNotBlank(country.dialingCode)) {
					inputNum.setCountryCode(Integer.valueOf(country.dialingCode));
				}

				try {
					// The text is all digits here, so this throws only when there are too many
					// digits for a long, and that case counts as invalid.
					inputNum.setNationalNumber(Long.valueOf(subscriberNumber));
					isValid = mPhoneUtils.isValidNumber(inputNum);
				} catch (NumberFormatException e) {
					isValid = false;
				}
			}

			return isValid;
		}

		@Override
		protected void onPostExecute(Boolean isValid) {
			// AsyncTask skips this for a cancelled task, so a superseded check never sets the
			// button.
			mRegisterButton.setEnabled(isValid);
		}
	}

	private class CountryCodeRetrieverTask extends AsyncTaskExecutor.InviAsyncTask<String> {

		@Override
		protected String onExecute() {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			/* First - if SIM is available - get country from the SIM */
			mCountryRegion = tm.getSimCountryIso();
			if (mCountryRegion == null || mCountryRegion.length() == 0) {
				/* Sim is not available - use the default country from resources */
				mCountryRegion = getString(R.string.registration_default_country_short);
			}

			mCountryRegion = mCountryRegion.toUpperCase();
			int dialingCode = mPhoneUtils.getCountryCodeForRegion(mCountryRegion);
			mDetectedDialingCode = dialingCode > 0 ? String.valueOf(dialingCode) : "1";
			return mDetectedDialingCode;
		}

		@Override
		protected void onPostExecute(String dialingCode) {
			// Setting the text fires the country watcher, which adds "+"; any number already
			// entered then has the detected code stripped.
			mCountryCodeSpinner.setCountryCode(dialingCode);
			mCountryCode.setText(dialingCode);
			updatePhoneNumber(getPhoneNumberField());
		}
	}

	private class PersonalInformationRetrieverTask extends AsyncTaskExecutor.InviAsyncTask<UserDescriptor> {

		@Override
		protected UserDescriptor onExecute() {
			UserDescriptor user = null;

			try {
				user = new UserDescriptor();
				detectName(user);
				detectPhone(user);
			} catch (Exception e) {
				Logger.e(TAG, e);
				user = null;
			}

			return user;
		}

		/**
		 * Uses the saved number as is; otherwise the SIM line number reduced to digits; if neither
		 * exists, phone stays null.
		 */
		private void detectPhone(UserDescriptor user) {
			String phone = Settings.getUserRegistrationPhoneNumber();
			if (phone != null) {
				user.phone = phone;
			} else {
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				phone = tm.getLine1Number();
				if (phone != null && phone.length() > 0) {
					user.phone = StringUtils.getDigitsOnly(phone);
				}
			}
		}

		/**
		 * Both names must be saved to skip the lookup; otherwise the device owner profile display
		 * name is tried, on API 14 and later only.
		 */
		private void detectName(UserDescriptor user) {
			String firstName = Settings.getUserFirstName();
			String lastName = Settings.getUserLastName();
			if (firstName != null && lastName != null) {
				user.firstName = firstName;
				user.lastName = lastName;
			} else {
				if (Build.VERSION.SDK_INT >= 14) {
					Cursor c = null;
					try {
						c = getContentResolver().query(ContactsContract.Profile.CONTENT_URI,
								new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME}, null, null, null);

						if (c.moveToFirst()) {
							final String nameSortBy = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							final String namePrimary = c.getString(c.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							boolean isNameFound = applyName(user, nameSortBy);
							if (!isNameFound) {
								applyName(user, namePrimary);
							}
						}
					} catch (Exception e) {
						Logger.e(TAG, e);
					} finally {
						if (c != null) {
							c.close();
						}
					}
				}
			}
		}

		/**
		 * Accepts a name only if splitting on single spaces gives exactly two parts: "Ada
		 * Lovelace" sets both names, while "Ada King Lovelace" gives three parts and leaves the
		 * user unchanged.
		 */
		private boolean applyName(UserDescriptor user, String nameCombination) {
			boolean rc = false;
			String[] names = nameCombination.split(" ");
			if (names != null && names.length == 2) {
				rc = true;
				user.firstName = names[0];
				user.lastName = names[1];
			}

			return rc;
		}

		@Override
		protected void onPostExecute(UserDescriptor user) {
			// Fills only fields still empty, so text typed during the lookup is not overwritten.
			if (user != null) {
				if (mFirstName.getText().length() == 0) {
					mFirstName.setText(user.firstName);
				}

				if (mLastName.getText().length() == 0) {
					mLastName.setText(user.lastName);
				}

				if (mPhoneNumber.getText().length() == 0) {
					if (user.phone != null) {
						updatePhoneNumber(user.phone);
					}
				}
			}
		}
	}

	// Keeps a leading "+": typing "44" rewrites the text to "+44", which fires this watcher again.
	// That second pass finds the "+" and stops, syncs the spinner with the digits, and puts the
	// cursor after them (digits length + 1).
	private class CountryCodeTextWatcher extends SimpleTextWatcher {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String newCCode = StringUtils.getDigitsOnly(s);
			if(s.length() == 0 || s.charAt(0)!= '+') {
				mCountryCode.setText("+" + newCCode);
			}
			mCountryCodeSpinner.setCountryCode(newCCode);

			mCountryCode.setSelection(newCCode.length() + 1);
		}
	}

	// Attached to both names, the phone and the code, so any edit restarts validation.
	private class ValidationTextWatcher extends SimpleTextWatcher {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			updateRegisterButtonState();
		}
	}

	// Dialog titled with the phone number: OK confirms, while Back or cancel re-checks the form.
	// The casts require the host activity to be a RegistrationActivity.
	public static class SmsConfirmationDialogFragment extends DialogFragment {

		public static final String TAG = "SmsConfirmationDialogFragment";
		public static final String PHONE = "phone";

		/**
		 * The phone goes into the fragment arguments, so the title is rebuilt from them when the
		 * dialog is created.
		 */
		static SmsConfirmationDialogFragment newInstance(String phone) {
			SmsConfirmationDialogFragment frag = new SmsConfirmationDialogFragment();
			Bundle args = new Bundle();
			args.putString(PHONE, phone);
			frag.setArguments(args);
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity())
					.setTitle(getArguments().getString(PHONE))
					.setMessage(R.string.sms_confirmation_dialog)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((RegistrationActivity) getActivity()).onSmsDialogConfirmed();
						}
					}).setNegativeButton(R.string.back, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							((RegistrationActivity) getActivity()).onSmsDialogDeclined();
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							((RegistrationActivity) getActivity()).onSmsDialogDeclined();
						}
					}).create();
		}
	}

	// Declining only re-runs validation, so the register button reflects the current input.
	private void onSmsDialogDeclined() {
		updateRegisterButtonState();
	}

	/**
	 * Set the result that is to be sent as the result of the request that caused this
	 * Activity to be launched. If result is null or this method is never called then
	 * the request will be canceled.
	 *
	 * @param result this is returned as the result of the AbstractAccountAuthenticator request
	 */
	public final void setAccountAuthenticatorResult(Bundle result) {
		mResultBundle = result;
	}

	/**
	 * Sends the result or an AccountManager.ERROR_CODE_CANCELED error if a result isn't present.
	 */
	@Override
	public void finish() {
		if (mAccountAuthenticatorResponse != null) {
			// send the result bundle back if set, otherwise send an error.
			if (mResultBundle != null) {
				mAccountAuthenticatorResponse.onResult(mResultBundle);
			} else {
				mAccountAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED,
						"canceled");
			}
			// Cleared so that a later finish call does not answer the response a second time.
			mAccountAuthenticatorResponse = null;
		}
		super.finish();
	}

	// Supplies the confirmation panel to the base class's secondary-view handling.
	@Override
	protected View getSecondaryView() {
		return secondaryWrapper;
	}

	@Override
	protected void doExtraWorkOnShowSecondaryView() {
		super.doExtraWorkOnShowSecondaryView();
		// Shows the code and number as typed, e.g. "+44 07700 900123"; the text is saved to
		// Settings only when non-blank.
		String formattedNum = getFormattedNumber();
		if(org.apache.commons.lang3.StringUtils.isNotBlank(formattedNum)) {
			Settings.setUserRegistrationPhoneNumberFormatted(formattedNum);
		}
		tvConfirmNumber.setText(formattedNum);
	}

	private String getFormattedNumber() {
		return getCountryCodeField() + " " + getPhoneNumberField();
	}

	@Override
	protected void toggleSecondaryView(boolean showSecondary) {
		super.toggleSecondaryView(showSecondary);
		// When the panel hides, the keyboard is shown on the focused view, or on first name if
		// nothing has focus, after the slide animation duration so it appears once the panel is
		// gone.
		if(!showSecondary) {
			View v = getCurrentFocus();
			if(v == null && mFirstName != null) v = mFirstName;
			final View finalV = v;
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(finalV, 0);
				}
			}, getResources().getInteger(R.integer.registration_slide_anim_duration));
		}
	}
}
