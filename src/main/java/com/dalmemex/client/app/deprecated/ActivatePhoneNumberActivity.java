/*
 * Runs the step of phone-number activation where the user enters a six-digit code, which is posted
 * to the server with the stored username and the network operator's country. Server replies arrive
 * as messages on this activity's MyHandler. handleMessage sends them to onVerifyCodeCompleted,
 * onBindNewJidCompleted, the call-me countdown or an error dialog, and mStatus records how far the
 * flow has got. Two static payloads hold request results so they outlive a recreated instance:
 * onResume points them at the current handler and replays any reply that is still pending. A "call
 * me" button, hidden behind a once-per-second countdown, asks the server to place a call instead.
 */
package com.dalmemex.client.app.deprecated;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitCallgwPostRequest;
import com.dalmemex.request.SubmitSmsVerifyPostRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.ServerReplyUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import unnamed.ActivationCodeWatcher;
import unnamed.ActivationResultClickListener;
import unnamed.CancelActivationClickListener;
import unnamed.SmsCaptureReceiver;

/**
 * Implements MyHandler.Callback, so messages posted to mHandler, which is built with this
 * instance, end up in handleMessage on the main thread.
 */
public class ActivatePhoneNumberActivity extends SherlockActivity implements MyHandler.Callback {
    private static final String TAG = "ActivatePhoneNumberActivity";

    /**
     * Message codes that handleMessage switches on. MSG_VERIFY_CODE_COMPLETED and
     * MSG_RESPONSE_CALL_ME are also passed to the request starters as the codes their replies are
     * posted with.
     */
    public static final int MSG_VERIFY_CODE = 111;
    private static final int MSG_VERIFY_CODE_COMPLETED = 112;
    private static final int MSG_ACTIVATION_FAILED = 114;
    private static final int MSG_ENSURE_ACCOUNT_IS_CONFIGURED = 121;
    private static final int MSG_RESPONSE_CALL_ME = 118;
    private static final int MSG_CALL_ME_COUNTDOWN=115;
    private static final int MSG_BIND_NEW_JID_COMPLETED = 122;
    private static final int MSG_VERIFY_SERVER_ERROR = 123;
    private static final int MSG_VERIFY_CODE_ERROR = 124;

    /**
     * Ids for the managed showDialog mechanism. Each id has its own case in onCreateDialog, and
     * some are filled in again per showing in onPrepareDialog.
     */
    private static final int DIALOG_IDENTIFY_PHONE_NETWORK = 1000;
    private static final int DIALOG_ACTIVATION_FAIL = 1001;
    private static final int DIALOG_ACCOUNT_NOT_CONFIGURED = 1002;
    private static final int DIALOG_CANCEL_ACTIVATION = 1003;
    private static final int DIALOG_REACHED_CALL_ME_LIMIT = 1004;
    private static final int DIALOG_NO_ACCOUNT_UUID = 1005;
    private static final int DIALOG_Call_ME_NETWORK = 1006;
    private static final int DIALOG_UNKNOWN_ERR_CALL_ME = 1007;
    private static final int DIALOG_UNKNOWN_ERR_CALL_ME_BAD_USER = 1008;
    private static final int DIALOG_CONNECTING_TIMEOUT = 1009;
    private static final int DIALOG_VERIFY_SERVER_ERROR = 1010;
    private static final int DIALOG_VERIFY_CODE_ERROR = 1011;
    private static final int DIALOG_VERIFY_APP_INTERNAL_ERROR = 1012;
    /**
     * Initial call-me wait in milliseconds: 30000 means a fresh instance counts down about 31
     * seconds before the call-me button appears.
     */
    private static final int CALL_ME_TIMEOUT = 30000;

    // activation process status:
    private static final int STATUS_NONE = 0;
    /**
     * Set when a code submission starts. onResume uses it to decide whether a verify reply waiting
     * in sPayload must be replayed.
     */
    public static final int STATUS_VERIFY_CODE = 20;
    /**
     * Set just before onBindNewJidCompleted, which puts the status back to STATUS_NONE at once.
     */
    private static final int STATUS_ACCOUNT_BOUND = 31;

    /**
     * Static so a reply that lands after the activity is recreated is still found by the new
     * instance. The bundle holds the reply and the handler is told about it. sPayload serves code
     * verification and sCallPayload serves call-me.
     */
    private static AsyncRequest.Payload sPayload = new AsyncRequest.Payload();
    private static AsyncRequest.Payload sCallPayload = new AsyncRequest.Payload();
    /**
     * When true, onCreate hides the call-me button and bottom panel, and onResume does not start
     * the countdown.
     */
    private static boolean sLegacyLayout = false;
    private ImageView mCallMeButton;
    private TextView mCountdownLabel;
    private EditText mCodeInput;
    private ImageView mSubmitButton;
    private SmsCaptureReceiver mCaptureSmsReceiver = null;

    /**
     * Gates the verify button: a submission starts only while this is STATUS_NONE, and every
     * failure path sets it back so the user can retry.
     */
    private int mStatus = STATUS_NONE;
    private String mOldJid = null;

    private String mActivationCode = null;
    private boolean mActivateInSilent = false;

    private boolean mVerifying = false;
    private int mCountryIndex;
    private String mCountryCode;
    private String mNationalNumber;
    private boolean mResumed = false;
    /**
     * Absolute wall-clock deadline in milliseconds rather than a remaining count. It is saved and
     * restored with the instance, so the countdown carries on correctly across recreation and
     * pauses.
     */
    private long mCallMeTimeout = System.currentTimeMillis() + CALL_ME_TIMEOUT;
    private List<String> mPendingNumbers = new ArrayList<String>();

    /**
     * Static accessors that let other classes read or change this activity's private state. The
     * setters return the value they assign.
     */
    public static int setStatus(ActivatePhoneNumberActivity activity, int status) {
        activity.mStatus = status;
        return status;
    }

    public static ImageView getSubmitButton(ActivatePhoneNumberActivity activity) {
        return activity.mSubmitButton;
    }

    public static AsyncRequest.Payload getVerifyPayload() {
        return sPayload;
    }

    public static String setActivationCode(ActivatePhoneNumberActivity activity, String code) {
        activity.mActivationCode = code;
        return code;
    }

    public static boolean setActivateInSilent(ActivatePhoneNumberActivity activity, boolean silent) {
        activity.mActivateInSilent = silent;
        return silent;
    }

    public static void clearPending(ActivatePhoneNumberActivity activity) {
        activity.clearPendingPreferences();
    }

    public static String getCountryCode(ActivatePhoneNumberActivity activity) {
        return activity.mCountryCode;
    }

    public static List getPendingNumbers(ActivatePhoneNumberActivity activity) {
        return activity.mPendingNumbers;
    }

    public static boolean isVerifying(ActivatePhoneNumberActivity activity) {
        return activity.mVerifying;
    }

    public static MyHandler getHandler(ActivatePhoneNumberActivity activity) {
        return activity.mHandler;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate(", savedInstanceState, ")", " [this=", this, "]");
        super.onCreate(savedInstanceState);
        // The verify page lives in a ViewStub, so the views looked up below exist only after
        // inflate has run; looking them up any earlier would return null.
        setContentView(R.layout.activate_phone_activity);
        ViewStub stub = (ViewStub) findViewById(R.id.stub_verify_phone);
        stub.setLayoutResource(R.layout.verify_phone_page_old);
        stub.inflate();
        mCodeInput = (EditText) findViewById(R.id.activation_code);
        mSubmitButton = (ImageView) findViewById(R.id.btn_verify);
        mSubmitButton.setImageResource(R.drawable.signup_ok_selector);
        mCodeInput.addTextChangedListener(new ActivationCodeWatcher(this));
        mCallMeButton = (ImageView) findViewById(R.id.btn_call_me);
        // The button starts hidden and the label shows but is disabled. The MSG_CALL_ME_COUNTDOWN
        // handling decides when to swap the two.
        mCallMeButton.setVisibility(View.GONE);
        mCallMeButton.setImageResource(R.drawable.signup_callme_selectors);
        mCountdownLabel = (TextView) findViewById(R.id.call_me_countdown);
        mCountdownLabel.setVisibility(View.VISIBLE);
        mCountdownLabel.setEnabled(false);
        Intent intent = getIntent();
        // The country, number and uuid come from the launching intent. Without a uuid, onResume
        // cancels the activity.
        if (intent != null) {
            mCountryIndex = intent.getIntExtra("country_index", 0);
            mCountryCode = intent.getStringExtra("country_code");
            mNationalNumber = intent.getStringExtra("national_number");
            mUuid = intent.getStringExtra("uuid");

          TextView  countryLabel = (TextView) findViewById(R.id.country_name);
          // Shows the number being activated as "+", then the country code, then the national
          // number, formatted.
          countryLabel.setText(MyPhoneUtils.formatPhoneNumber("+" + mCountryCode
                    + mNationalNumber));
        }
        // The receiver stays registered for the activity's whole lifetime and is removed in
        // onDestroy.
        registerSmsReceiver();
        if(sLegacyLayout){
            mCallMeButton.setVisibility(View.GONE);
            findViewById(R.id.bottomPanel).setVisibility(View.GONE);
        }
    }

    /**
     * A field initializer, so the handler exists before onCreate's body runs.
     */
    private MyHandler mHandler = new MyHandler(this);

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Log.d(TAG, "onRestoreInstanceState(", savedInstanceState, ")");
        super.onRestoreInstanceState(savedInstanceState);
        // Keys match onSaveInstanceState. A missing call_me_timeout restores as 0, which makes the
        // countdown end at once and show the button.
        mStatus = savedInstanceState.getInt("status", STATUS_NONE);
        mActivationCode = savedInstanceState.getString("activation_code");
        mActivateInSilent = savedInstanceState.getBoolean("activate_in_silent");
        mOldJid = savedInstanceState.getString("old_jid");
        mCallMeTimeout = savedInstanceState.getLong("call_me_timeout");
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()", " [this=", this, "][mStatus=", mStatus, "]");
        super.onResume();
        // The static payloads may still point at the handler of an earlier, destroyed instance, so
        // both are pointed at this one on every resume.
        sPayload.handler = mHandler;
        sCallPayload.handler = mHandler;
        mResumed = true;
        // With no uuid there is nothing to verify, so the activity returns RESULT_CANCELED.
        if (TextUtils.isEmpty(mUuid)) {
            sPayload.handler = null;
            setResult(RESULT_CANCELED);
            finish();
        }
        String code = mCodeInput.getText().toString().trim();
        // Uses the same rule as isPhoneNumberValid, so the button state matches what onClick will
        // accept.
        mSubmitButton.setEnabled(Helper.isValidNumber(code, 6, 0));
        // If a code was being verified and its reply came in while this instance was not resumed,
        // the completion is run again now.
        switch (mStatus) {
            case STATUS_VERIFY_CODE:
                if (sPayload.bundle != null) {
                    mHandler.sendEmptyMessage(MSG_VERIFY_CODE_COMPLETED);
                }
                break;
        }
        // Replays a call reply that came back while this instance was paused or being recreated.
        if (sCallPayload.bundle != null) {
            mHandler.sendEmptyMessage(MSG_RESPONSE_CALL_ME);
        }
        // Restarts the once-per-second countdown chain that onPause stopped. Because the deadline
        // is absolute, the time spent paused is already counted.
        if(!sLegacyLayout){
            mHandler.sendEmptyMessage(MSG_CALL_ME_COUNTDOWN);
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()", " [this=", this, "][mStatus=", mStatus, "]");
        super.onPause();
        // handleMessage drops messages while mResumed is false, so results that arrive now wait in
        // the static payloads until onResume replays them.
        sPayload.handler = null;
        mResumed = false;
        mHandler.removeMessages(MSG_CALL_ME_COUNTDOWN);
        ViewUtils.hideKeyboard(mCodeInput);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d(TAG, "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        // Keeps the flow state and the call-me deadline so onRestoreInstanceState can rebuild them
        // after recreation.
        outState.putInt("status", mStatus);
        outState.putString("activation_code", mActivationCode);
        outState.putBoolean("activate_in_silent", mActivateInSilent);
        outState.putString("old_jid", mOldJid);
        outState.putLong("call_me_timeout", mCallMeTimeout);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
        // Removes the SMS receiver and any pending countdown tick so nothing posts to this
        // instance once it is destroyed.
        unregisterSmsReceiver();
        mHandler.removeMessages(MSG_CALL_ME_COUNTDOWN);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_verify:
                // The STATUS_NONE check stops a second tap from submitting again while a
                // verification is running. The POST itself is started on the handler through
                // MSG_VERIFY_CODE, and silent mode is turned off for a typed code.
                if ((mStatus == STATUS_NONE) && isPhoneNumberValid()) {
                    String code = mCodeInput.getText().toString().trim();
                    mStatus = STATUS_VERIFY_CODE;
                    showDialog(DIALOG_IDENTIFY_PHONE_NETWORK);
                    mActivationCode = code;
                    mActivateInSilent = false;
                    mHandler.sendEmptyMessage(MSG_VERIFY_CODE);
                }
                break;
            case R.id.btn_call_me:
                // The button is disabled until a reply comes. The same progress dialog is reused
                // with a call-specific message passed in args, and the reply is posted back as
                // MSG_RESPONSE_CALL_ME.
                mCallMeButton.setEnabled(false);
                Bundle args = new Bundle();
                args.putCharSequence("message", getText(R.string.d_waiting_for_call));
                showDialog(DIALOG_IDENTIFY_PHONE_NETWORK, args);
                sCallPayload.handler = mHandler;
                SubmitCallgwPostRequest.start(sCallPayload, MSG_RESPONSE_CALL_ME,
                        mCountryCode, mNationalNumber);
                break;
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not leave directly; it asks for confirmation, and cancelling is handled by the
        // dialog's positive-button listener.
        showDialog(DIALOG_CANCEL_ACTIVATION);
    }

    /**
     * Checks the trimmed code with the same rule onResume uses to enable the submit button.
     */
    private boolean isPhoneNumberValid() {
        String code = mCodeInput.getText().toString().trim();
        return Helper.isValidNumber(code, 6, 0);
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Runs once per id; Android then reuses the dialog, so content that changes per showing is
        // set in onPrepareDialog.
        Log.d(TAG, "onCreateDialog(", id, ")[mStatus=", mStatus, "]");
        Dialog dialog = null;
        switch (id) {
            case DIALOG_IDENTIFY_PHONE_NETWORK:
                // Not cancelable by the user, so it closes only when a reply path calls
                // dismissDialogSafely.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setCancelable(false);
                dialog = progress;
                break;
            case DIALOG_ACTIVATION_FAIL:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.d_app_name)
                        .setMessage(R.string.d_activation_fail)
                        .setPositiveButton(R.string.d_ok, null)
                        .setCancelable(false).create();
                break;
            case DIALOG_ACCOUNT_NOT_CONFIGURED:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_something_wrong)
                        .setMessage(R.string.d_account_not_configured)
                        .setNegativeButton(R.string.d_ok, null).create();
                break;
            case DIALOG_CANCEL_ACTIVATION:
                dialog = new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_dialog_alert)
                .setTitle(R.string.d_stop_activation)
                .setMessage(R.string.d_prompt_cancel_activation)
                .setPositiveButton(R.string.d_yes, new CancelActivationClickListener(this))
                .setNegativeButton(R.string.d_no, null).create();
                break;
            case DIALOG_REACHED_CALL_ME_LIMIT:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_error)
                        .setMessage(R.string.d_reached_call_me_limit)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            case DIALOG_Call_ME_NETWORK:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_error_title)
                        .setMessage(R.string.d_server_busy_later_try)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            case DIALOG_NO_ACCOUNT_UUID:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.d_no_account_uuid_title)
                        .setMessage(R.string.d_no_account_uuid)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            case DIALOG_CONNECTING_TIMEOUT:
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.d_app_name)
                        .setMessage(R.string.d_connecting_timeout)
                        .setPositiveButton(R.string.d_ok, null)
                        .setCancelable(false).create();
                break;
            case DIALOG_VERIFY_SERVER_ERROR:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_error_title)
                        .setMessage(R.string.d_server_busy_later_try)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            case DIALOG_VERIFY_CODE_ERROR:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_error)
                        .setMessage(R.string.d_incorrect_verfication_code)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            case DIALOG_VERIFY_APP_INTERNAL_ERROR:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_system_busy)
                        .setMessage(R.string.d_system_busy_exit_app)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            case DIALOG_UNKNOWN_ERR_CALL_ME:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_error_title)
                        .setMessage(R.string.d_unknown_err_call_me)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            case DIALOG_UNKNOWN_ERR_CALL_ME_BAD_USER:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.d_something_wrong)
                        .setMessage(R.string.d_non_existing_bad_users)
                        .setPositiveButton(R.string.d_ok, null).create();
                break;
            default:
                // Ids not listed here are passed to the default implementation.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Log.d(TAG, "onPrepareDialog(", id, ")[mStatus=", mStatus, "]");
        super.onPrepareDialog(id, dialog, args);
        switch (id) {
            // Callers may pass a "message" in args, as the call-me click does. Otherwise the
            // default text about identifying the phone network is shown.
            case DIALOG_IDENTIFY_PHONE_NETWORK:
                CharSequence msg = null;
                if (args != null) {
                    msg = args.getCharSequence("message");
                }
                ((ProgressDialog) dialog).setMessage(TextUtils.isEmpty(msg) ?
                        getText(R.string.d_identifying_phone_network) : msg);
                break;
            case DIALOG_ACTIVATION_FAIL:
            case DIALOG_CONNECTING_TIMEOUT:
                // The positive button is replaced on every showing because the uuid and number
                // come from each reply. This overrides the OK button set in onCreateDialog.
                AlertDialog alertDialog = (AlertDialog) dialog;
                // These two ids must be shown with args carrying "uuid" and "dalmemex_number".
                // Without args, this line throws.
                final String uuid = args.getString("uuid");
                final String dalmemexNumber = args.getString("dalmemex_number");
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getText(R.string.d_yes),
                        new ActivationResultClickListener(this, uuid, dalmemexNumber));
                break;
        }
    }

    /**
     * dismissDialog throws IllegalArgumentException for an id that was never shown. Several reply
     * paths dismiss the progress dialog without knowing whether it is up.
     */
    private void dismissDialogSafely(int id) {
        try {
            dismissDialog(id);
        } catch (IllegalArgumentException e) {
            // ignore it
        }
    }

    /**
     * Removes the three pending-number keys together. commit writes them synchronously before
     * returning.
     */
    private void clearPendingPreferences() {
        PreferenceManager
                .getDefaultSharedPreferences(this)
                .edit()
                .remove("pending_country_index")
                .remove("pending_country_code")
                .remove("pending_national_number")
                .commit();
    }

    private void registerSmsReceiver() {
        // The null check keeps a second call from registering the same receiver twice.
        if (mCaptureSmsReceiver == null) {
            mCaptureSmsReceiver = new SmsCaptureReceiver(this, null);
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // A higher filter priority makes this receiver run earlier among receivers of the
            // ordered SMS broadcast.
            filter.setPriority(1001);
            registerReceiver(mCaptureSmsReceiver, filter);

            // Debug builds only: logs every receiver registered for the same action with its
            // priority.
            if (ChatServer.DEBUG) {
                Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
                List<ResolveInfo> list = getPackageManager().
                        queryBroadcastReceivers(intent, 0);
                for (ResolveInfo r : list) {
                    Log.v(TAG, "Receiver name:", r.activityInfo.name, "; priority=", r.priority);
                }
            }
        }
    }

    private void unregisterSmsReceiver() {
        // The reference is cleared after unregistering, so repeated calls do nothing.
        if (mCaptureSmsReceiver != null) {
            unregisterReceiver(mCaptureSmsReceiver);
            mCaptureSmsReceiver = null;
        }
    }

    private void submitVerification() {
        JidManager mgr = MainApplication.getJidManager(this);
        // Only asks for a new jid when none is valid. It does not wait, and the submission below
        // goes ahead either way.
        if(!mgr.hasValidJid()) mgr.requestNewJid();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String username = settings.getString("avjvVZkP34KpTupX",
                null);
        // The stored value is decrypted and joined to the chat domain as user@domain.
        username = Prefs.decrypt(username) + "@" + ChatServer.DOMAIN;
        String country;
        // Uses the network operator's country, and falls back to "US" when that is empty.
        if(!TextUtils.isEmpty(MyPhoneUtils.getOpCountry(this)))
          country = MyPhoneUtils.getOpCountry(this);
     else country = "US";
        Log.d(TAG,"jid_mgr.hasValidJid() = "+ mgr.hasValidJid()+" country = "+country);
        // The reply lands in sPayload and is posted as MSG_VERIFY_CODE_COMPLETED; if the activity
        // is paused then, onResume replays it.
        SubmitSmsVerifyPostRequest.start(sPayload, MSG_VERIFY_CODE_COMPLETED, mUuid,
                mActivationCode, mActivateInSilent, username, country);
    }

    private String mUuid;

    /**
     * Returns at once when no reply is stored, for example when a replay comes after the reply was
     * already handled.
     */
    synchronized private void onVerifyCodeCompleted() {
        Log.d(TAG, "onVerifyCodeCompletedNew ");
        if (sPayload.bundle == null)
            return;
        sPayload.bundle.getString("uuid");
        boolean silent = sPayload.bundle.getBoolean("silent");
        int resp = sPayload.bundle.getInt("resp");
        Log.d(TAG, "resp = " + resp);
        if (ServerReplyUtils.OK == resp) {
            String username = sPayload.bundle.getString("avjvVZkP34KpTupX");
            String password = sPayload.bundle.getString("kxHZPa9HRU9CFkch");
            String domain = sPayload.bundle.getString("VuNZei9fP8tjpnaV");

            // Missing credentials are only logged, and the phone number is still recorded below.
            if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
                Log.e(TAG, "Unable to register your device. Service is rejected.");
            } else {
                // The new credentials are stored encrypted. The domain falls back to
                // ChatServer.DOMAIN when the reply has none, and the port is stored as the string
                // "5222".
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(this).edit()
                        .putString("avjvVZkP34KpTupX", Prefs.encrypt(username))
                        .putString("kxHZPa9HRU9CFkch", Prefs.encrypt(password))
                        .putString("VuNZei9fP8tjpnaV", TextUtils.isEmpty(domain) ?
                                ChatServer.DOMAIN : domain)
                        .putString("2hkpNUarNmLvdR3U",
                                Integer.toString(5222));
                editor.commit();
                ServiceManager manager = MainApplication.getServiceManager(this);
                // Disconnecting and then connecting makes the running service log in again with
                // the credentials just saved.
                if (manager != null && manager.mAdapter != null) {
                    manager.mAdapter.disconnect();
                    manager.mAdapter.connect();
                }

            }

            // A result below 1 from addPhoneNumber counts as failure and ends in the
            // account-not-configured dialog.
            if (AccountsUtils.addPhoneNumber(this, mUuid, mCountryCode, mNationalNumber) < 1L) {
                mHandler.sendEmptyMessage(MSG_ACTIVATION_FAILED);
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // Here we set default country by this phone number,
                // stored as the default value.
                // If there is already a value, keep existing one.
                if (TextUtils.isEmpty(prefs.getString("default_country", null))){
                    prefs.edit().putString("default_country",
                            CountryUtils.getIsoNameByIndex(mCountryIndex))
                            .putString("default_ccc",
                                    CountryUtils.getCccByIndex(mCountryIndex)).commit();
                }

                clearPendingPreferences();
                mHandler.sendEmptyMessage(MSG_ENSURE_ACCOUNT_IS_CONFIGURED);
            }
            // Clearing the bundle on success stops a later onResume from replaying this reply.
            sPayload.bundle = null;
        } else if (silent) {
            mStatus = STATUS_NONE;
            dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
        } else if (ServerReplyUtils.INPUT_ERROR == resp) {
            mHandler.sendEmptyMessage(MSG_VERIFY_CODE_ERROR);
        } else if (ServerReplyUtils.INTERNAL_SERVER_ERROR >= resp) {
            mHandler.sendEmptyMessage(MSG_VERIFY_SERVER_ERROR);
        } else {
            mHandler.sendEmptyMessage(MSG_ACTIVATION_FAILED);
        }
    }

    /**
     * Acts only when the username or server is missing. It then closes the progress dialog, resets
     * the status and shows the not-configured dialog.
     */
    private void ensureAccountConfigured() {
        Prefs prefs = MainApplication.getConfig(this);
        if (TextUtils.isEmpty(prefs.username)
                || TextUtils.isEmpty(prefs.server)) {
            dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
            mStatus = STATUS_NONE;
            showDialog(DIALOG_ACCOUNT_NOT_CONFIGURED);
        }
    }

    synchronized private void onBindNewJidCompleted() {
        // The status is reset and the progress dialog closed first, so every outcome below leaves
        // the screen idle.
        mStatus = STATUS_NONE;
        dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
        if (sPayload == null || sPayload.bundle == null) {
            showDialog(DIALOG_ACCOUNT_NOT_CONFIGURED);
            return;
        }

        // A missing or unparsable "response" string is treated the same as no reply: the
        // not-configured dialog is shown.
        JSONObject json = JsonHelper.stringToJSONObject(sPayload.bundle
                .getString("response"));
        if (json == null) {
            showDialog(DIALOG_ACCOUNT_NOT_CONFIGURED);
            return;
        }
        int resp = JsonHelper.getIntFromJson(json, "resp");
        String newUser = JsonHelper.getStringFromJson(json, "type");
        String challWaNumber = JsonHelper.getStringFromJson(json, "cnum");
        // The "cnum" number is recorded for this uuid and marked with status 1 before resp is
        // checked.
        AccountsUtils.addDalmemexNumber(this, challWaNumber, mUuid);
        AccountsUtils.setAccountStatus(this, challWaNumber, 1);

        Log.d(TAG, "onBindNewJidCompleted newUser = ", newUser);
        // On 200, both dialog choices get the uuid and number args that onPrepareDialog needs. A
        // non-empty "type" picks DIALOG_ACTIVATION_FAIL; otherwise DIALOG_CONNECTING_TIMEOUT is
        // shown.
        if (resp == 200) {
            Bundle args = new Bundle();
            args.putString("uuid", mUuid);
            args.putString("dalmemex_number",
                    JsonHelper.getStringFromJson(json, "cnum"));
            if (!TextUtils.isEmpty(newUser))
                showDialog(DIALOG_ACTIVATION_FAIL, args);
            else
                showDialog(DIALOG_CONNECTING_TIMEOUT, args);
        } else {
            showDialog(DIALOG_ACCOUNT_NOT_CONFIGURED);
        }
    }
    @Override
public void handleMessage(Message msg) {
        // Messages that arrive while paused are dropped. Request results survive in the static
        // payloads and onResume posts them again.
        if (!mResumed) {
            Log.d(TAG, "ActivatePhoneNumberActivity is not running, skip msg id =", msg.what);
            return;
        }
        Log.i(TAG, "handleMessage(what=", msg.what, ")");
        switch (msg.what) {
            case MSG_VERIFY_CODE:
                submitVerification();
                break;
            case MSG_VERIFY_CODE_COMPLETED:
                onVerifyCodeCompleted();
                break;
            case MSG_ACTIVATION_FAILED:
                dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
                mStatus = STATUS_NONE;
                showDialog(DIALOG_ACCOUNT_NOT_CONFIGURED);
                break;
            case MSG_CALL_ME_COUNTDOWN:
                long now = System.currentTimeMillis();
                // Rounds the remaining time up: 2500 ms left gives 2 + 1 = 3, 30000 gives 31, and
                // at 1000 ms past the deadline the count reaches 0 and the button appears.
                int seconds = (int) ((mCallMeTimeout - now) / 1000) + 1;
                // Caps the wait at 300 seconds and pulls the deadline back to now + 300000 when it
                // lies further ahead.
                if (seconds > 300) {
                    mCallMeTimeout = now + 300000;
                    seconds = 300;
                }
                if (seconds > 0) {
                    mCallMeButton.setVisibility(View.GONE);
                    mCountdownLabel.setVisibility(View.VISIBLE);
                    mCountdownLabel.setText(getString(R.string.d_call_me_countdown, seconds));
                    mCountdownLabel.setEnabled(false);
                    // Each tick posts the next one a second later until the count runs out.
                    // onPause and onDestroy remove the pending tick.
                    mHandler.sendEmptyMessageDelayed(MSG_CALL_ME_COUNTDOWN, 1000);
                } else {
                    mCountdownLabel.setVisibility(View.GONE);
                    mCallMeButton.setVisibility(View.VISIBLE);
                    mCallMeButton.setImageResource(R.drawable.signup_callme_selectors);
                    mCallMeButton.setEnabled(true);
                }
                break;
            case MSG_ENSURE_ACCOUNT_IS_CONFIGURED:
                ensureAccountConfigured();
                break;
            case MSG_RESPONSE_CALL_ME:
                // The reply is taken and the payload reset before it is handled, so onResume's
                // replay check does not find it again.
                Bundle bundle = sCallPayload.bundle;
                sCallPayload.reset();
                if (bundle != null) {
                    boolean isSuccess = bundle.getBoolean("success");
                    if (isSuccess) {
                        mCallMeButton.setVisibility(View.GONE);
                        mCountdownLabel.setVisibility(View.VISIBLE);
                        mStatus = STATUS_NONE;
                        dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
                        // A successful request waits 120000 ms, two minutes, before another call
                        // can be asked for.
                        mCallMeTimeout = System.currentTimeMillis() + 120000L;
                        mHandler.sendEmptyMessage(MSG_CALL_ME_COUNTDOWN);
                    } else {
                        mStatus = STATUS_NONE;
                        dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
                        mCallMeButton.setVisibility(View.VISIBLE);
                        mCallMeButton.setEnabled(true);
                        mCountdownLabel.setVisibility(View.GONE);
                        String text = bundle.getString("response");
                        // The offline dialog is shown in addition to whatever the response text
                        // below leads to.
                        if (!Network.isConnected(this)) {
                            showDialog(DIALOG_Call_ME_NETWORK);
                        }

                        // The response text is compared case-insensitively with fixed strings. A
                        // match on the first one restarts the two-minute countdown as a success
                        // would.
                        if ("Succsess".equalsIgnoreCase(text)) {
                            mStatus = STATUS_NONE;
                            dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
                            mCallMeTimeout = System.currentTimeMillis() + 120000L;
                            mHandler.sendEmptyMessage(MSG_CALL_ME_COUNTDOWN);
                        } else if ("reached_limit".equalsIgnoreCase(text)) {
                            showDialog(DIALOG_REACHED_CALL_ME_LIMIT);
                        } else if ("failure".equalsIgnoreCase(text)) {
                            showDialog(DIALOG_UNKNOWN_ERR_CALL_ME_BAD_USER);
                        } else {
                            showDialog(DIALOG_UNKNOWN_ERR_CALL_ME);
                        }
                    }
                }
                break;
            case MSG_BIND_NEW_JID_COMPLETED:
                // Marks the account as bound, but onBindNewJidCompleted resets the status to
                // STATUS_NONE straight away.
                mStatus = STATUS_ACCOUNT_BOUND;
                onBindNewJidCompleted();
                break;
            // A server-side verify failure closes the progress dialog and shows the internal-error
            // dialog.
            case MSG_VERIFY_SERVER_ERROR:
                dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
                mStatus = STATUS_NONE;
                showDialog(DIALOG_VERIFY_APP_INTERNAL_ERROR);
                break;
            // A rejected code closes the progress dialog and shows the incorrect-code dialog; the
            // reset status lets the user submit again.
            case MSG_VERIFY_CODE_ERROR:
                dismissDialogSafely(DIALOG_IDENTIFY_PHONE_NETWORK);
                mStatus = STATUS_NONE;
                showDialog(DIALOG_VERIFY_CODE_ERROR);
                break;
        }
    }
}
