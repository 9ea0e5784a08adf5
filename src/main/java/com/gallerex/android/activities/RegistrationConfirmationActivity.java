/*
 * Runs the phone-number confirmation step of registration. It waits for a four-character code,
 * either typed by the user or taken from an incoming SMS, then posts the user's details with that
 * code to the account service and hands the outcome back to the caller as the activity result. A
 * secondary panel, shown and hidden through toggleSecondaryView, offers resending the SMS,
 * requesting a call or changing the number. Each server call is a ServerRequestTask subclass whose
 * onSuccess or onFailure updates the overlay and the result. Resend and call requests are
 * throttled per request type using timestamps kept in Settings.
 */
package com.gallerex.android.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gallerex.android.R;
import com.gallerex.android.comm.ServerRequestFactory;
import com.gallerex.android.comm.ServerRequestTask;
import com.gallerex.android.control.network.NetworkStateManager;
import com.gallerex.android.model.Const;
import com.gallerex.android.model.Settings;
import com.gallerex.android.model.descriptors.UserDescriptor;
import com.gallerex.android.utils.Analytics;
import com.gallerex.android.utils.DeviceUtils;
import com.gallerex.android.utils.DisplayUtils;
import com.gallerex.android.utils.JSON.user.User;
import com.gallerex.android.utils.Logger;
import com.gallerex.android.utils.ToastUtils;
import com.gallerex.android.utils.simplifiers.SimpleTextWatcher;
import com.gallerex.android.view.widgets.RegOverlayView;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requires launch intent extras holding a "user" UserDescriptor parcelable and optionally a
 * "sendSms" boolean; onCreate reads both, so the intent must carry extras.
 */
public class RegistrationConfirmationActivity extends AbsRegistrationActivity implements View.OnClickListener {

    private static final String REQUEST_TYPE_CALL = "call";
    private static final String REQUEST_TYPE_SMS = "SMS";

    /**
     * Static spacer heights in pixels, recomputed from the screen height on every onCreate; the
     * spacer starts at the normal height and switches to the secondary height once the
     * not-received link is tapped.
     */
    private static int marginTopNormal;
    private static int marginTopSecondary;

    private static final String TAG = RegistrationConfirmationActivity.class.getSimpleName();
    private EditText mConfirmationCode;
    private TextView mCodeNotReceivedButton;

    /**
     * Registration details passed in by the caller; its username is sent as the phone number in
     * the SMS, call and registration requests.
     */
    private UserDescriptor mUser;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it only listens while this activity
     * exists.
     */
    private BroadcastReceiver mSmsConfirmationReceiver;

    private TextView tvNumber;
    private RegOverlayView regOverlay;
    private ProgressBar pbValidate;
    private Dialog progressDialog;
    private View spacerView;
    private View secondaryWrapper;

    private Button mVerifyButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result starts as cancelled, so backing out or finishing without a successful
        // registration reports failure; only RegistrationRequestTask.onSuccess replaces it with
        // RESULT_OK.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.registration_confirmation_activity);

        regOverlay = (RegOverlayView) findViewById(R.id.reg_overlay);

        spacerView = findViewById(R.id.spacer);
        // Spacer heights are fractions of the display height; for a 2000 px tall screen, normal is
        // (int)(2000 * 0.28) = 560 px and secondary is (int)(2000 * 0.16) = 320 px.
        int height = DisplayUtils.getDisplayMetrics().heightPixels;
        final float percentFromTPaddingRatioNormal = 0.28f;
        final float percentFromTPaddingRatioSecondary = 0.16f;
        marginTopNormal = (int) (height * percentFromTPaddingRatioNormal);
        marginTopSecondary = (int) (height * percentFromTPaddingRatioSecondary);
        spacerView.getLayoutParams().height = marginTopNormal;
        spacerView.requestLayout();

        mConfirmationCode = (EditText) findViewById(R.id.confirmation_code);
        mConfirmationCode.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // before > count means characters were removed, which clears the selected
                // (wrong-code) state that onFailure sets on the field after a 401.
                if (before > count) {
                    mConfirmationCode.setSelected(false);
                }
            }

            @Override
            public void afterTextChanged(Editable code) {
                // Reaching four characters, ignoring surrounding whitespace, submits without a
                // button press; an auto-detected code arrives through setText, so it takes this
                // same path.
                if (code.toString().trim().length() == 4) {
                    onVerifyButtonClicked();
                }
            }
        });

        mCodeNotReceivedButton = (TextView) findViewById(R.id.code_not_received);
        mCodeNotReceivedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the number, changes the title and shrinks the spacer, then hands off to
                // showSmsCodeNotReceivedDialog; the first tap reveals the code field and a later
                // tap, once the link is selected, opens the secondary panel.
                tvNumber.setVisibility(View.GONE);
                TextView tvTitle = ((TextView) findViewById(R.id.tv_title));
                tvTitle.setText(R.string.enter_code);
                spacerView.getLayoutParams().height = marginTopSecondary;
                spacerView.requestLayout();

                showSmsCodeNotReceivedDialog(false);
            }
        });
        mUser = getIntent().getExtras().getParcelable("user");
        tvNumber = (TextView) findViewById(R.id.tv_number);
        tvNumber.setText(Settings.getUserRegistrationPhoneNumberFormatted());
        tvNumber.setTypeface(Const.UI.Fonts.BOLD);
        pbValidate = (ProgressBar) findViewById(R.id.pb_validate);

        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        TextView tvConfirmNumber = (TextView) findViewById(R.id.tv_confirm_number);
        tvConfirmNumber.setText(Settings.getUserRegistrationPhoneNumberFormatted());
        tvConfirmNumber.setTypeface(Const.UI.Fonts.BOLD);

        findViewById(R.id.btn_resend_sms).setOnClickListener(this);

        findViewById(R.id.btn_call).setOnClickListener(this);
        findViewById(R.id.btn_change_phone).setOnClickListener(this);

        findViewById(R.id.btn_got_code).setOnClickListener(this);

        // The receiver is registered before the optional SMS request below, so a reply to that
        // request can already be caught.
        registerConfirmationCodeReceiver();

        // The SMS sent on launch goes straight to resendSMS without validateRequest, so it neither
        // checks connectivity nor records a request time for the one-minute limit.
        final boolean sendSmsOnLaunch = getIntent().getBooleanExtra("sendSms", false);
        if (sendSmsOnLaunch) {
            resendSMS();
        }

        // getSecondaryView returns this wrapper, so it is null until this assignment runs.
        secondaryWrapper = findViewById(R.id.wrapper_secondary);
    }

    @Override
    public void onClick(View view) {
        // Each secondary-panel button runs its action and reports the choice under one shared
        // analytics event, with the specific choice passed as the method value.
        switch (view.getId()) {
            case R.id.btn_resend_sms:
                resendConfirmationCode();
                sendChangedAuthenticationAnalyticsEvent("registration_method_sms_resend");
                break;
            case R.id.btn_call:
                callForConfirmationCode();
                sendChangedAuthenticationAnalyticsEvent("registration_method_call_me");
                break;
            case R.id.btn_change_phone:
                changePhoneNumber();
                sendChangedAuthenticationAnalyticsEvent("registration_method_change_phone_number");
                break;
            case R.id.btn_got_code:
                toggleSecondaryView(false);
                sendChangedAuthenticationAnalyticsEvent("registration_method_got_the_code");
                break;
        }
    }

    private void sendChangedAuthenticationAnalyticsEvent(String method) {
        Analytics.trackEvent("registration_changed_authentication_method", " method", method);
    }

    /**
     * Sends the SMS request with no throttling; resendConfirmationCode applies validateRequest
     * before calling this.
     */
    private void resendSMS() {
        new RequestConfirmationSmsTask(mUser.username).execute();
    }

    /**
     * Uses the selected flag of the not-received link as a two-step state: when unselected it
     * shows the code field and selects the link, and when selected it opens the secondary panel.
     * withFailedMessage (true after an SMS request failure) adds an error toast first.
     */
    private void showSmsCodeNotReceivedDialog(boolean withFailedMessage) {
        if (withFailedMessage) {
            ToastUtils.show(this, getString(R.string.something_went_wrong_try_again), Toast.LENGTH_LONG);
        }
        if (mCodeNotReceivedButton.isSelected()) {
            toggleSecondaryView(true);
        } else {
            pbValidate.setVisibility(View.GONE);
            mConfirmationCode.setVisibility(View.VISIBLE);
            // Focus and keyboard are requested in a posted runnable so they run after the field
            // has just become visible; showSoftInput needs a focused, shown view.
            mConfirmationCode.post(new Runnable() {
                public void run() {
                    mConfirmationCode.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mConfirmationCode, 0);
                }
            });
            mCodeNotReceivedButton.setText(R.string.no_code_message);
            mCodeNotReceivedButton.setSelected(true);
        }
    }

    /**
     * Parses the response as JSON and copies its "authorization" and "id" strings into the extras
     * "authToekn" and "extraId"; for example {"authorization":"a","id":"7"} gives authToekn=a and
     * extraId=7. Returns null when the body is not JSON or lacks either key, so setResult then
     * gets no data.
     */
    private Intent getResultIntent(String response) {
        Intent intent = new Intent();
        JSONObject myObject = null;
        try {
            myObject = new JSONObject(response);
            if (myObject == null) {
                return intent;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
            return null;
        }
        try {
            intent.putExtra("authToekn", myObject.getString("authorization"));
            intent.putExtra("extraId", myObject.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
            intent = null;
        }
        return intent;
    }

    private void registerConfirmationCodeReceiver() {
        mSmsConfirmationReceiver = new SmsConfirmationCodeReceiver();
        // Listens for the system SMS-received broadcast at the highest priority, so this receiver
        // runs ahead of lower-priority ones for that ordered broadcast.
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(Integer.MAX_VALUE);
        registerReceiver(mSmsConfirmationReceiver, filter);
    }

    private void unregisterConfirmationCodeReceiver() {
        // The null check covers onDestroy running without a registered receiver.
        if (mSmsConfirmationReceiver != null) {
            unregisterReceiver(mSmsConfirmationReceiver);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterConfirmationCodeReceiver();
    }

    private void onVerifyButtonClicked() {
        // The code field is only made visible in showSmsCodeNotReceivedDialog, so a code filled in
        // while it is hidden is tracked as "auto" and gets no verifying overlay.
        final boolean manual = mConfirmationCode.getVisibility() == View.VISIBLE;
        Analytics.trackEvent("registration_entered_code", "code_method",
                manual ? "manual" : "auto");
        // Anonymous RegistrationRequestTask whose onPreExecute adds the verifying overlay for
        // manual entry; the onPostExecute override only defers to the base class.
        new RegistrationRequestTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (manual)
                    regOverlay.title(true, getString(R.string.verifying)).spinner(true)
                            .icon(false, null).toggle(true);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
            }
        }.execute();
    }

    public void onConfirmationCodeAutoDetected(String code) {
        mConfirmationCode.setText(code);
    }

    /**
     * Returns false, with a toast, when there is no network or when the same request type was
     * accepted less than 60 s ago; the time is stored only on acceptance, so rejected attempts do
     * not extend the wait.
     */
    private boolean validateRequest(String type) {
        final long lastRequestTime = Settings.getLastRequestTime(type);
        final long curTime = System.currentTimeMillis();

        NetworkStateManager.NetworkState netState = NetworkStateManager.getInstance().getState();

        if (netState == NetworkStateManager.NetworkState.NOT_CONNECTED) {
            ToastUtils.show(this, getString(R.string.you_dont_have_internet_connection),
                    Toast.LENGTH_SHORT);
            return false;
        }

        // A new code may be requested at most once per minute for each request type
        if (curTime - lastRequestTime < 60000L) {
            // Remaining seconds truncate; with the last request at t and now at t + 44500 ms,
            // 15500 ms remain and the toast shows 15.
            final long timeLeftSec =
                    (60000L - (curTime - lastRequestTime)) / 1000;
            final String message = getString(R.string.registration_error_cant_request_code, type,
                    String.valueOf(timeLeftSec));
            ToastUtils.show(this, message, Toast.LENGTH_LONG);
            return false;
        }

        // The time is stored before the request is sent, so a request that then fails still starts
        // the one-minute wait.
        Settings.setLastRequestTime(type, curTime);
        return true;
    }

    /**
     * Asks for confirmation first; on confirm, and only if validateRequest passes, it hides the
     * secondary panel, shows a toast and sends the SMS request.
     */
    private void resendConfirmationCode() {
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (validateRequest(REQUEST_TYPE_SMS)) {

                    toggleSecondaryView(false);

                    Toast.makeText(RegistrationConfirmationActivity.this, R.string.resending_sms,
                            Toast.LENGTH_SHORT).show();
                    resendSMS();
                }
            }
        };
        new AlertDialog.Builder(this).setTitle(R.string.dialog_resend_sms_title)
                .setMessage(R.string.dialog_resend_sms_body)
                .setPositiveButton(R.string.dialog_resend_sms_positive, positiveClick)
                .setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    /**
     * Same flow as resendConfirmationCode but throttled under the call type and showing the
     * formatted number in the dialog; the call request posts the phone number to the same endpoint
     * as the SMS request, with an added query flag.
     */
    private void callForConfirmationCode() {
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                if (validateRequest(REQUEST_TYPE_CALL)) {

                    toggleSecondaryView(false);

                    Toast.makeText(RegistrationConfirmationActivity.this, R.string.calling_you,
                            Toast.LENGTH_SHORT).show();
                    new RequestCodePhoneCallTask(mUser.username).execute();
                }
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_call_code_title)
                .setMessage(
                        getString(R.string.dialog_call_code_body,
                                Settings.getUserRegistrationPhoneNumberFormatted()))
                .setPositiveButton(R.string.dialog_call_code_positive, positiveClick)
                .setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    /**
     * On confirm, clears the waiting-for-code flag and finishes with whatever result is currently
     * set, which is cancelled unless a registration already succeeded.
     */
    private void changePhoneNumber() {
        DialogInterface.OnClickListener positiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                Settings.setWaitingForConfirmationCode(false);
                finish();
            }
        };
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_change_number_title)
                .setMessage(
                        getString(R.string.dialog_change_number_body,
                                Settings.getUserRegistrationPhoneNumberFormatted()))
                .setPositiveButton(R.string.dialog_change_number_positive, positiveClick)
                .setNegativeButton(R.string.cancel, null).setCancelable(true).show();
    }

    /**
     * RESULT_FIRST_USER lets the caller tell a skipped registration apart from a cancelled one; it
     * is reached from CodeNotReceivedDialogFragment.
     */
    private void skipRegistration() {
        setResult(RESULT_FIRST_USER);
        Settings.setWaitingForConfirmationCode(false);
        finish();
    }

    @Override
    protected View getSecondaryView() {
        return secondaryWrapper;
    }

    /**
     * Refreshes the confirm-number text each time the secondary panel is shown, so it reflects the
     * current formatted number in Settings.
     */
    @Override
    protected void doExtraWorkOnShowSecondaryView() {
        super.doExtraWorkOnShowSecondaryView();
        ((TextView) findViewById(R.id.tv_confirm_number)).setText(Settings.getUserRegistrationPhoneNumberFormatted());
    }

    /**
     * Scans each incoming SMS for a confirmation code and feeds the first match into the code
     * field.
     */
    private class SmsConfirmationCodeReceiver extends BroadcastReceiver {
        private static final String TAG = "SmsConfirmationCodeReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getExtras() == null) {
                return;
            }
            final String receivedAction = intent.getAction();
            Logger.d(TAG, "onReceive: " + receivedAction);
            if ("android.provider.Telephony.SMS_RECEIVED".equals(receivedAction)) {
                // Get the SMS message.
                final Bundle bundle = intent.getExtras();
                // The "pdus" extra holds one raw PDU per message part; each part is parsed and
                // checked on its own, so matching happens per part.
                final Object pdusObj[] = (Object[]) bundle.get("pdus");
                final SmsMessage msgs[] = new SmsMessage[pdusObj.length];
                for (int i = 0, length = msgs.length; i < length; ++i) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
                    final String body = msgs[i].getDisplayMessageBody().toLowerCase();
                    // The body is lowercased, so the marker matches in any case; the code is the
                    // text between the first and second colon, trimmed, e.g. "invi code: 1234"
                    // splits into "invi code" and " 1234", giving "1234".
                    if (body.contains("invi") && body.indexOf(':') != -1) {
                        final String[] parts = body.split(":");
                        if (parts.length > 1) {
                            final String confirmationCode = parts[1].trim();
                            onConfirmationCodeAutoDetected(confirmationCode);
                            // abortBroadcast stops delivery of this ordered broadcast to
                            // lower-priority receivers once a code is found.
                            abortBroadcast();
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the registration POST from mUser, the entered code and device details; success
     * finishes the activity with RESULT_OK and failure keeps it open for another attempt.
     */
    private class RegistrationRequestTask extends ServerRequestTask {

        @Override
        protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory) {
            // Despite the name, this is the text of the confirmation-code field, sent below as the
            // phone number confirmation.
            final String phone = mConfirmationCode.getEditableText().toString().trim();
            final String gcmRegId = Settings.getGCMRegistrationId();

            User user = (User) User.newBuilder();

            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            // PHONE_TYPE_NONE, meaning no telephony radio, is reported as "tablet" and every other
            // phone type as "smartphone".
            int deviceType = telephonyManager.getPhoneType();

            String devType;

            if (deviceType == TelephonyManager.PHONE_TYPE_NONE) {
                devType = "tablet";
            } else {
                devType = "smartphone";
            }
            user.setPhoneNumber(mUser.username);
            user.setPhoneNumberConfirmation(phone);
            user.setEmail(mUser.email);
            user.setFirstName(mUser.firstName);
            user.setLastName(mUser.lastName);
            user.getContext().setApplication("android");
            // If the package lookup fails, the version is simply left unset and the request is
            // still built.
            try {
                user.getContext().setVersion(
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            user.getContext().setLanguage(DeviceUtils.getDeviceLanguage());
            user.getContext().setDeviceId(DeviceUtils.getDeviceUUID());
            if (gcmRegId == null) {
                user.getContext().setPushToken("DSFGDGDFXBVDZFSERW");
            } else {
                user.getContext().setPushToken(gcmRegId);
            }
            user.getContext().setDeviceType(devType);
            user.getContext().setDeviceName(DeviceUtils.getDeviceName());

            return requestFactory.newPostRequest("https://account-api.service.example/v3/account",
                    user.buildJSONobject(User.class));
        }

        @Override
        protected void onSuccess(String responseBody, int statusCode) {
            try {
                setResult(RESULT_OK, getResultIntent(responseBody));
                Logger.i(TAG, "Registered successfully!");
                regOverlay.title(true, getString(R.string.all_set)).spinner(false)
                        .icon(true, R.drawable.ic_verified).toggle(true).autoFade();
                Settings.setWaitingForConfirmationCode(false);

            } catch (Exception ex) {
                Logger.e(TAG, ex);
                RegistrationConfirmationActivity.this.setResult(RESULT_CANCELED);
                Settings.setWaitingForConfirmationCode(false);
            } finally {
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        finish();
                    }
                }, 2000L);
            }
        }

        @Override
        protected void onFailure(String reason, int statusCode) {
            // A 401 status is treated as a wrong code and any other failure status as a general
            // error.
            final boolean wrongCode = statusCode == 401;
            final String message =
                    wrongCode ? getString(R.string.register_sms_validation_error)
                            : getString(R.string.register_general_error);
            // The overlay and title change are delayed 2 s, while the cancelled result is set at
            // once; the field's selected state set here is cleared by the next deletion in
            // onTextChanged.
            regOverlay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (wrongCode) {
                        ((TextView) findViewById(R.id.tv_title)).setText(R.string.wrong_code);
                        mConfirmationCode.setSelected(true);
                    }
                    regOverlay.title(true, message).spinner(false)
                            .icon(true, R.drawable.ic_wrong_code).toggle(true).autoFade();
                }
            }, 2000L);
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * On success it only logs; on failure it logs and sets the result to cancelled without
     * notifying the user.
     */
    private class RequestCodePhoneCallTask extends ServerRequestTask {
        private String mPhoneNumber;

        public RequestCodePhoneCallTask(String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory) {
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("phoneNumber", mPhoneNumber));
            return requestFactory.newPostRequest(
                    "https://account-api.service.example/v3/account/information?no_sms=true", params);
        }

        @Override
        protected void onSuccess(String responseBody, int statusCode) {
            Logger.i(TAG, "Phone call initiated successfully to " + mPhoneNumber);
        }

        @Override
        protected void onFailure(String reason, int statusCode) {
            Logger.e(TAG, "Failed initiating a call to: " + mPhoneNumber + ". Reason: " + reason);
            RegistrationConfirmationActivity.this.setResult(RESULT_CANCELED);
        }
    }

    /**
     * Unlike the call task, a failure here also shows an error toast through
     * showSmsCodeNotReceivedDialog, which then reveals the code field or the secondary panel
     * depending on the link state.
     */
    private class RequestConfirmationSmsTask extends ServerRequestTask {

        private String mPhoneNumber;

        public RequestConfirmationSmsTask(String phoneNumber) {
            mPhoneNumber = phoneNumber;
        }

        @Override
        protected ServerRequestFactory.ServerHttpRequest createRequest(ServerRequestFactory requestFactory) {
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("phoneNumber", mPhoneNumber));
            return requestFactory.newPostRequest(
                    "https://account-api.service.example/v3/account/information", params);
        }

        @Override
        protected void onSuccess(String responseBody, int statusCode) {
            Logger.i(TAG, "SMS request successfully sent to " + mPhoneNumber);
        }

        @Override
        protected void onFailure(String reason, int statusCode) {
            Logger.e(TAG, "Failed sending SMS to: " + mPhoneNumber + ". Reason: " + reason);
            showSmsCodeNotReceivedDialog(true);
            RegistrationConfirmationActivity.this.setResult(RESULT_CANCELED);
        }
    }

    /**
     * Dialog offering call, resend, change-number and skip. newInstance stores the phone number
     * and failure flag in the arguments so they survive fragment recreation; onClick casts the
     * host to RegistrationConfirmationActivity, so it must be shown from that activity.
     */
    public static class CodeNotReceivedDialogFragment extends DialogFragment implements
            View.OnClickListener {

        public static final String TAG = "CodeNotReceivedDialogFragment";
        public static final String PHONE = "phone";
        public static final String WITH_FAILED_MESSAGE = "withMessage";

        static CodeNotReceivedDialogFragment newInstance(String phone, boolean withFailedMessage) {

            final CodeNotReceivedDialogFragment frag = new CodeNotReceivedDialogFragment();
            final Bundle args = new Bundle();
            args.putString(PHONE, phone);
            args.putBoolean(WITH_FAILED_MESSAGE, withFailedMessage);
            frag.setArguments(args);
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {

            // The dialog title is the phone number passed to newInstance.
            getDialog().setTitle(getArguments().getString(PHONE));
            final View view =
                    inflater.inflate(R.layout.no_confirmation_code_dialog, container, false);
            if (getArguments().getBoolean(WITH_FAILED_MESSAGE, false)) {
                view.findViewById(R.id.failed_message).setVisibility(View.VISIBLE);
            }
            view.findViewById(R.id.button_call_me_with_code).setOnClickListener(this);
            view.findViewById(R.id.button_resend_sms).setOnClickListener(this);
            view.findViewById(R.id.button_change_phone_number).setOnClickListener(this);
            view.findViewById(R.id.button_skip_registration).setOnClickListener(this);
            return view;
        }

        @Override
        public void onClick(View view) {
            try {
                // Dismisses first so the confirmation dialog opened by the chosen action replaces
                // this one. Any exception, including a failed cast of the host activity, ends in
                // an error toast and a log entry.
                dismiss();
                final RegistrationConfirmationActivity activity =
                        (RegistrationConfirmationActivity) getActivity();
                switch (view.getId()) {
                    case R.id.button_call_me_with_code:
                        activity.callForConfirmationCode();
                        break;
                    case R.id.button_resend_sms:
                        activity.resendConfirmationCode();
                        break;
                    case R.id.button_change_phone_number:
                        activity.changePhoneNumber();
                        break;
                    case R.id.button_skip_registration:
                        activity.skipRegistration();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                ToastUtils.show(getActivity(), getString(R.string.something_went_wrong_try_again),
                        Toast.LENGTH_LONG);
                Logger.e(TAG, e);
            }
        }
    }

}
