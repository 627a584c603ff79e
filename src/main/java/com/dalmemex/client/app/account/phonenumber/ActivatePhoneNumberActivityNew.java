/*
 * Verifies a phone number by sending a code to a server and, on success, stores the returned chat
 * credentials, records the number and account, starts a stats upload and shows a completion
 * dialog. The code is either typed by the user or, for the drop-call action, taken from the intent
 * and sent at once. Requests report back through MyHandler messages into two static payloads.
 * handleMessage acts on them only while the activity is running, and onResume re-posts any reply
 * left waiting. A self-rescheduling countdown message keeps the resend control disabled until a
 * deadline passes; tapping it sends a call-gateway request whose reply arrives as
 * MSG_ASKING_CALL_ME.
 */
package com.dalmemex.client.app.account.phonenumber;

import com.dalmemex.client.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.fragment.dialog.PhoneVerificationDialogFragment;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitCallgwPostRequest;
import com.dalmemex.request.SubmitSmsVerifyPostRequest;
import com.dalmemex.service.maintain.MaintainServices;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.ReportBuilder;
import com.dalmemex.util.ServerReplyUtils;

import java.util.ArrayList;
import java.util.List;

import unnamed.PhoneNumberTextWatcher;
import unnamed.CancelActivationListener;
import unnamed.ResendDialogListener;
import unnamed.SmsReceiver;

public class ActivatePhoneNumberActivityNew extends
		SherlockFragmentActivity implements MyHandler.Callback{

	/**
	 * When the launching intent carries this action, onCreate shows the progress dialog and sends
	 * the verify request immediately, using the intent's "pass" extra as the code.
	 */
	public static final String ACTION_ACTIVATE_DROPCALL = "com.dalmemex.action.activate.dropcall";
	
	private static final String LTAG = "ActivatePhoneNumberActivity";
	
	// status
	private static final int STATUS_DEFAULT = 0;
	/**
	 * Set when submit is accepted and reset to STATUS_DEFAULT by every reply path. While it holds,
	 * submit taps are ignored, and onResume re-posts completion if a verify reply bundle is
	 * waiting.
	 */
	private static final int STATUS_VERIFY_VERIFY_CODE = 20;
	
	// handler messages
	private static final int MSG_VERIFY_VERIFY_CODE = 111;
	/**
	 * These ids are both handler message codes and the reply codes handed to the request starters,
	 * so replies land in handleMessage under the same ids.
	 */
	private static final int MSG_NOTIFY_VERIFY_CODE_COMPLETED = 112;
	private static final int MSG_NOTIFY_VERIFY_REJECTED = 114;
	private static final int MSG_UPDATE_COUNTDOWN = 115;
	private static final int MSG_ASKING_CALL_ME = 118;
	
	// handler messages for Exception
	private static final int MSG_NOTIFY_REQUEST_VERIFIED_FAILURE = 123;
	private static final int MSG_NOTIFY_REQUEST_VERIFIED_INPUT_ERROR = 124;
	
	/**
	 * Managed dialog ids: each is built once in onCreateDialog, and onPrepareDialog adjusts the
	 * progress text and the completion buttons on every show.
	 */
	private static final int DIALOG_PROGRESS = 1000;
	private static final int DIALOG_ALL_COMPLETED = 1001;
	private static final int DIALOG_INPUT_ERROR = 1002;
	private static final int DIALOG_ABORT_ACTIVATION = 1003;
	private static final int DIALOG_CALL_ME_QUOTA_EXCEEDED = 1004;
	private static final int DIALOG_VERIFICATION_FAILURE = 1005;
	private static final int DIALOG_CALLME_FAIL_NO_NETWORK = 1006;
	private static final int DIALOG_NO_SPONSOR_FOUND = 1007;
	private static final int DIALOG_OUTGOINGCALL_FAIL = 1008;
	private static final int DIALOG_ALL_REACHED_LIMIT_COMPLETED = 1009;
	private static final int DIALOG_CHECK_TEMP_NUMBER_FOR_CALLME = 1010;
	private static final int DIALOG_VERIFY_CODE_INCORRECT = 1011;
	private static final int DIALOG_VERIFY_SERVER_ERROR = 1012;
	
	/**
	 * Keys for the instance-state bundle written in onSaveInstanceState and read back in
	 * onRestoreInstanceState.
	 */
	private static final String KEY_STATUS = "status";
	private static final String KEY_ACTIVATION_CODE = "activation_code";
	private static final String KEY_ACTIVATE_IN_SILENT = "activate_in_silent";
	private static final String KEY_OLD_JID = "old_jid";
	private static final String KEY_CALL_ME_TIMEOUT = "call_me_timeout";
	private static final String KEY_CALLME = "callme";
	private static final String KEY_AUTO_DETECTED = "auto_detected";
	private static final String KEY_RESENT_COUNT = "resent_count";

	/**
	 * Routes messages to this activity's handleMessage through MyHandler.Callback.
	 */
	private MyHandler handler = new MyHandler(this);
	
	/**
	 * Static, so a request started by one activity instance can deliver its bundle to the instance
	 * recreated after a configuration change. onResume points both payloads at the current
	 * handler, while onPause clears only verifyPayload's handler.
	 */
	private static AsyncRequest.Payload verifyPayload = new AsyncRequest.Payload();
	private static AsyncRequest.Payload callgwPayload = new AsyncRequest.Payload();
	/**
	 * When true, onCreate hides the resend button and separator, and onResume does not start the
	 * countdown loop.
	 */
	private static boolean hideResendTimer = false;
	
	private SmsReceiver smsReceiver = null;
	private EditText phoneEditText;
	private ImageView phoneIcon;

	/**
	 * Moves between STATUS_DEFAULT and STATUS_VERIFY_VERIFY_CODE.
	 */
	private int status = STATUS_DEFAULT;
	private String activationCode = null;
	private String oldJid = null;
	/**
	 * Passed with the verify request; a failing reply flagged "silent" only resets state and shows
	 * no error dialog.
	 */
	private boolean activateInSilent = false;
	private boolean resending = false;
	/**
	 * True only between onResume and onPause; handleMessage drops every message while it is false.
	 */
	private boolean isRunning = false;
	/**
	 * Set after a successful call-me reply and used to pick the reported verification method.
	 */
	private boolean callMe = false;
	/**
	 * Starts from the intent's "Y" extra, is cleared on manual submit and on every non-silent
	 * failure, and is forwarded to the stats service.
	 */
	private boolean autoDetected = false;
	
	/**
	 * An absolute wall-clock deadline, so the countdown can be recomputed after a pause or
	 * recreation. For example, a tick 200 ms after construction shows (29800 / 1000) + 1 = 30
	 * seconds.
	 */
	private long callMeTimeout = System.currentTimeMillis() + 30 * 1000;
	
	private FrameLayout resendLayout;
	private TextView resendButton;
	private TextView countdownText;
	
	/**
	 * Filled from intent extras in onCreate and used for the displayed number, the country lookup
	 * and the stored records.
	 */
	private int countryIndex;
	private String countryCode;
	private String nationalNumber;
	private String uuid;
	private String dalmemexNumber = "";
	private String dalmemexId = "";
	private List<String> numberList = new ArrayList<String>();
	
	private String action = "";

	private View submitButton;
	
	private String pendingText = "";

	/**
	 * Incremented on each resend tap, saved across recreation, and sent to the stats service as
	 * the "callme" extra.
	 */
	private int resendCount = 0;
	
	/**
	 * Assigned by showVerificationDialog. If it is still null, the dismissal throws, and
	 * dismissVerificationDialog catches and logs that.
	 */
	private PhoneVerificationDialogFragment verificationDialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(LTAG, "onCreate(", savedInstanceState, ")", " [this=", this, "]");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_add_account_phonenumber);

		// The base layout holds a ViewStub that is swapped for the phone-number content before any
		// of the views below are looked up.
		ViewStub layout = (ViewStub) findViewById(R.id.base_content);
		layout.setLayoutResource(R.layout.activity_add_account_phone_number_new);
		layout.inflate();

		phoneEditText = (EditText) findViewById(R.id.phone_number_entry);
		phoneIcon = (ImageView) findViewById(R.id.button_entry);
		submitButton = findViewById(R.id.menu_submit);
		resendLayout = (FrameLayout) findViewById(R.id.resend_btn_container);
		
		phoneIcon.setImageResource(R.drawable.dalmemex_entry_arrow_dialer);

		phoneEditText.addTextChangedListener(new PhoneNumberTextWatcher(this));
		
		// The countdown starts visible and resend hidden, matching the countdown loop that
		// onResume starts.
		resendButton = (TextView) findViewById(R.id.resend_button);
		resendButton.setVisibility(View.GONE);
		countdownText = (TextView) findViewById(R.id.countdown_text);
		countdownText.setVisibility(View.VISIBLE);
		countdownText.setEnabled(false);
		
		Intent intent = getIntent();
		if (intent != null) {
			countryIndex = intent.getIntExtra("country_index", 0);
			countryCode = intent.getStringExtra("country_code");
			nationalNumber = intent.getStringExtra("national_number");
			uuid = intent.getStringExtra("uuid");
			action = intent.getAction();
			activationCode = intent.getStringExtra("pass");
			autoDetected = intent.getBooleanExtra("Y", false);

			TextView accountView = (TextView) findViewById(R.id.phone);
			// The shown number is "+" plus the country code plus the national number, formatted by
			// MyPhoneUtils.
			accountView.setText(MyPhoneUtils.formatPhoneNumber("+" + countryCode + nationalNumber));
		}
		
		// The receiver stays registered for the whole activity lifetime and is removed in
		// onDestroy.
		registerSmsReceiver();
		
		if (hideResendTimer) {
			resendButton.setVisibility(View.GONE);
			findViewById(R.id.separator).setVisibility(View.GONE);
		}
		
		if (!TextUtils.isEmpty(action)) {
			if (ACTION_ACTIVATE_DROPCALL.equals(action)) {
				showDialog(DIALOG_PROGRESS);
				sendVerifyRequest();
			}
		}
	}
	
	/**
	 * Runs after onCreate, so the restored code and auto-detect flag replace the values read from
	 * the intent.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(LTAG, "onRestoreInstanceState(", savedInstanceState, ")");
		super.onRestoreInstanceState(savedInstanceState);

		status = savedInstanceState.getInt(KEY_STATUS, STATUS_DEFAULT);
		activationCode = savedInstanceState.getString(KEY_ACTIVATION_CODE);
		activateInSilent = savedInstanceState.getBoolean(KEY_ACTIVATE_IN_SILENT);
		oldJid = savedInstanceState.getString(KEY_OLD_JID);
		// Restoring the absolute deadline lets the countdown continue where it was rather than
		// restarting.
		callMeTimeout = savedInstanceState.getLong(KEY_CALL_ME_TIMEOUT);
		callMe = savedInstanceState.getBoolean(KEY_CALLME);
		autoDetected = savedInstanceState.getBoolean(KEY_AUTO_DETECTED);
		resendCount = savedInstanceState.getInt(KEY_RESENT_COUNT, 0);
	}
	
	@Override
	protected void onResume() {
		Log.d(LTAG, "onResume()", " [this=", this, "][mStatus=", status, "]");
		super.onResume();

		// Re-attach the shared payloads to this instance so replies to requests sent before a
		// pause or recreation reach it.
		verifyPayload.handler = handler;
		callgwPayload.handler = handler;
		isRunning = true;
		
		// Without a uuid the activity cancels itself; finish() does not return early, so the rest
		// of onResume still runs.
		if (TextUtils.isEmpty(uuid)) {
			verifyPayload.handler = null;
			setResult(RESULT_CANCELED);
			finish();
		}
		String phoneNo = phoneEditText.getText().toString().trim();
		// The arrow icon is enabled only when the entry passes Helper.isValidNumber with the
		// arguments 6 and 0, the same check submit uses.
		phoneIcon.setEnabled(Helper.isValidNumber(phoneNo, 6, 0));
		switch (status) {
			case STATUS_VERIFY_VERIFY_CODE:
				if (verifyPayload.bundle != null) {
					handler.sendEmptyMessage(MSG_NOTIFY_VERIFY_CODE_COMPLETED);
				}
				break;
		}
		// A call-me reply that came back while paused is replayed too.
		if (callgwPayload.bundle != null) {
			handler.sendEmptyMessage(MSG_ASKING_CALL_ME);
		}
		if (!hideResendTimer) {
			// Starts the one-second countdown loop that MSG_UPDATE_COUNTDOWN keeps rescheduling.
			handler.sendEmptyMessage(MSG_UPDATE_COUNTDOWN);
		}
	}

	@Override
	protected void onPause() {
		Log.d(LTAG, "onPause()", " [this=", this, "][mStatus=", status, "]");
		super.onPause();

		verifyPayload.handler = null;
		isRunning = false;

		// Stops the countdown loop while paused; onResume restarts it from callMeTimeout, so no
		// time is lost.
		handler.removeMessages(MSG_UPDATE_COUNTDOWN);
		ViewUtils.hideKeyboard(phoneEditText);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d(LTAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
		
		outState.putInt(KEY_STATUS, status);
		outState.putString(KEY_ACTIVATION_CODE, activationCode);
		outState.putBoolean(KEY_ACTIVATE_IN_SILENT, activateInSilent);
		outState.putString(KEY_OLD_JID, oldJid);
		outState.putLong(KEY_CALL_ME_TIMEOUT, callMeTimeout);
		outState.putBoolean(KEY_CALLME, callMe);
		outState.putBoolean(KEY_AUTO_DETECTED, autoDetected);
		outState.putInt(KEY_RESENT_COUNT, resendCount);
	}

	@Override
	protected void onDestroy() {
		Log.d(LTAG, "onDestroy()");
		super.onDestroy();
		
		unregisterSmsReceiver();
		
		handler.removeMessages(MSG_UPDATE_COUNTDOWN);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_back:
			onBackPressed();
			break;
		case R.id.menu_submit:
			// Accepted only from the default state with a valid entry; switching status first
			// makes repeated taps no-ops until a reply resets it.
			if (status == STATUS_DEFAULT && isValidPhoneNumber()) {
				String phoneNo = phoneEditText.getText().toString().trim();
				status = STATUS_VERIFY_VERIFY_CODE;
				showVerificationDialog();
				activationCode = phoneNo;
				activateInSilent = false;
				autoDetected = false;
				// The request is sent through the handler, which calls sendVerifyRequest only
				// while the activity is running.
				handler.sendEmptyMessage(MSG_VERIFY_VERIFY_CODE);
			}
			break;
		// Resend asks the call gateway instead of re-sending the code, and disables the button
		// until the reply re-enables it.
		case R.id.resend_btn_container:
			resendCount++;
			resendButton.setEnabled(false);
			Bundle bundle = new Bundle();
			bundle.putCharSequence("message", getText(R.string.msg_resend));
			showDialog(DIALOG_PROGRESS, bundle);
			callgwPayload.handler = handler;
			SubmitCallgwPostRequest.start(callgwPayload, MSG_ASKING_CALL_ME, countryCode, nationalNumber);
			break;
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back never finishes directly; the abort dialog's yes button, handled by
		// CancelActivationListener, decides.
		showDialog(DIALOG_ABORT_ACTIVATION);
	}
	
	private boolean isValidPhoneNumber() {
		String number = phoneEditText.getText().toString().trim();
		return Helper.isValidNumber(number,
				6, 0);
	}

	@Deprecated
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Log.d(LTAG, "onCreateDialog(", id, ")[mStatus=", status, "]");
		// The default branch defers unknown ids to the framework's one-argument onCreateDialog.
		Dialog dialog = null;
		switch (id) {
			case DIALOG_PROGRESS:
				dialog = new ProgressDialog(this);
				dialog.setCancelable(false);
				break;
			case DIALOG_ALL_COMPLETED:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_phone_number_verify_success)
					.setMessage(R.string.msg_new_account_added)
					.setPositiveButton(R.string.title_button_ok, null)
					.setCancelable(false)
					.create();
				break;
			case DIALOG_VERIFY_CODE_INCORRECT:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.dalmemex_alert)
					.setTitle(R.string.activate_phone_number_call_me_failed)
					.setMessage(R.string.msg_verify_code_incorrect)
					.setPositiveButton(R.string.title_button_ok, null)
					.create();
				break;
			case DIALOG_VERIFICATION_FAILURE:
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_phone_number_verify_failure)
					.setMessage(R.string.msg_verify_original_code_failed)
					.setPositiveButton(R.string.title_button_ok, null)
					.create();
				break;
			case DIALOG_INPUT_ERROR:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.dalmemex_alert)
					.setTitle(R.string.verify_failed)
					.setMessage(R.string.error_verify_code_not_send_to_this_number)
					.setNegativeButton(R.string.title_button_ok, null)
					.create();
				break;
			case DIALOG_VERIFY_SERVER_ERROR:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.dalmemex_alert)
					.setTitle(R.string.title_verify_server_error)
					.setMessage(R.string.msg_verify_server_error)
					.setPositiveButton(R.string.title_button_ok, null)
					.create();
				break;
			case DIALOG_ABORT_ACTIVATION:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.dalmemex_alert)
					.setTitle(R.string.activate_phone_number_abort)
					.setMessage(R.string.abort_activation)
					.setPositiveButton(R.string.title_button_yes, new CancelActivationListener(this))
					.setNegativeButton(R.string.title_button_no, null)
					.create();
				break;
			case DIALOG_CALL_ME_QUOTA_EXCEEDED:
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.dalmemex_alert)
					.setTitle(R.string.activate_phone_number_call_me_failed)
					.setMessage(R.string.call_me_quota_exceeded)
					.setPositiveButton(R.string.title_button_ok, null)
					.create();
				break;
			case DIALOG_CHECK_TEMP_NUMBER_FOR_CALLME:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dalmemex_alert)
				.setTitle(R.string.activate_phone_number_voice_call_failed)
				.setMessage(R.string.call_fail_no_network)
				.setPositiveButton(R.string.title_button_ok, null)
				.create();
				break;
			case DIALOG_CALLME_FAIL_NO_NETWORK:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dalmemex_alert)
				.setTitle(R.string.activate_phone_number_voice_call_failed)
				.setMessage(R.string.call_fail_no_network)
				.setPositiveButton(R.string.title_button_ok, null)
				.create();
				break;
			case DIALOG_NO_SPONSOR_FOUND:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dalmemex_alert)
				.setTitle(R.string.activate_phone_number_voice_call_failed)
				.setMessage(R.string.activate_voice_call_no_sponosr_found)
				.setPositiveButton(R.string.title_button_ok, null)
				.create();
				break;
			case DIALOG_OUTGOINGCALL_FAIL:
				dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.dalmemex_alert)
				.setTitle(R.string.verify_failed)
				.setMessage(R.string.activate_voice_call_fail_no_network)
				.setPositiveButton(R.string.title_button_ok, null)
				.create();
				break;
			case DIALOG_ALL_REACHED_LIMIT_COMPLETED:
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.title_phone_number_verify_success)
				.setMessage(R.string.msg_voice_verify_success)
				.setPositiveButton(R.string.title_button_ok, null)
				.setCancelable(false)
				.create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		Log.d(LTAG, "onPrepareDialog(", id, ")[mStatus=", status, "]");
		super.onPrepareDialog(id, dialog, args);

		switch (id) {
			// Uses the bundle's "message" when present and non-empty, otherwise the generic
			// processing text.
			case DIALOG_PROGRESS:
				CharSequence message = null;
				if (args != null) {
					message = args.getCharSequence("message");
				}
				((ProgressDialog) dialog).setMessage(TextUtils.isEmpty(message) ? 
						getText(R.string.msg_processing) : message);
				break;
			case DIALOG_ALL_COMPLETED:
			case DIALOG_ALL_REACHED_LIMIT_COMPLETED:
				// Both callers of these ids pass a non-null args bundle holding uuid and
				// dalmemex_number.
				final String uuid = args.getString("uuid");
				final String dalmemexNumber = args.getString("dalmemex_number");
				AlertDialog alertDialog = (AlertDialog) dialog;
				// Replaces the OK button set at build time with a yes button whose listener
				// receives the uuid and number from this show's args.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.title_button_yes),
				new ResendDialogListener(this, uuid, dalmemexNumber));
				break;
		}
	}

	/**
	 * dismissDialog throws IllegalArgumentException for an id never shown. Verify replies from the
	 * manual submit path arrive without the progress dialog, so the exception is swallowed.
	 */
	private void dismissDialogSafely(int id) {
		try {
			dismissDialog(id);
		} catch (IllegalArgumentException e) {
			// ignore
		}
	}
	
	/**
	 * Removes the pending country and number entries once a verification succeeds; commit() writes
	 * them synchronously.
	 */
	private void clearPendingPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		preferences.edit()
				   .remove("pending_country_index")
				   .remove("pending_country_code")
				   .remove("pending_national_number")
				   .commit();
	}
	
	/**
	 * Registers once, guarded by the null check, for incoming SMS broadcasts with priority 1001.
	 * In debug builds it logs every SMS receiver and its priority for comparison.
	 */
	private void registerSmsReceiver() {
		if (smsReceiver == null) {
			smsReceiver = new SmsReceiver(this, null);
			IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
			filter.setPriority(1001);
			registerReceiver(smsReceiver, filter);
			
			if (ChatServer.DEBUG) {
				Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
				List<ResolveInfo> list = getPackageManager().queryBroadcastReceivers(intent, 0);
				for (ResolveInfo info : list)
				{
					Log.v(LTAG, "Receiver name:", info.activityInfo.name, "; priority=", info.priority);
				}
			}
		}
	}
	
	private void unregisterSmsReceiver() {
		if (smsReceiver != null) {
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}
	
	private void sendVerifyRequest() {
		JidManager jidManager = MainApplication.getJidManager(this);
		// A new identifier is requested when none is valid, but the value read below is whatever
		// is stored in preferences at this point.
		if (!jidManager.hasValidJid() ) {
			jidManager.requestNewJid();
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String jid = Prefs.decrypt(preferences.getString("avjvVZkP34KpTupX", null)) + "@" + ChatServer.DOMAIN;
		String country = null;
		// The ISO country is looked up from the calling code; an empty lookup falls back to "US".
		if (TextUtils.isEmpty(CountryUtils.getIsoCodeByCCC(countryCode))) {
			country = "US";
		} else {
			country = CountryUtils.getIsoCodeByCCC(countryCode);
		}
		Log.d(LTAG, "jid_mgr.hasValidJid() = " + jidManager.hasValidJid() + " country = " + country);
		// The reply is stored in verifyPayload and posted as MSG_NOTIFY_VERIFY_CODE_COMPLETED.
		SubmitSmsVerifyPostRequest.start(verifyPayload, MSG_NOTIFY_VERIFY_CODE_COMPLETED,
				uuid, activationCode, activateInSilent, jid, country);
	}
	
	/**
	 * Does nothing until a reply bundle exists. Any reply resets status and dismisses progress
	 * before the response code is examined.
	 */
	private synchronized void onVerifyCodeCompleted() {
		Log.d(LTAG, "onVerifyCodeCompletedNew ");
		if (verifyPayload.bundle != null) {
			status = STATUS_DEFAULT;
			dismissDialogSafely(DIALOG_PROGRESS);

			boolean silent = verifyPayload.bundle.getBoolean("silent");
			int resp = verifyPayload.bundle.getInt("resp");
			Log.d(LTAG, "resp = "+ resp);
			if (ServerReplyUtils.OK == resp) {
				String jid = verifyPayload.bundle.getString("avjvVZkP34KpTupX");
				String encPassword = verifyPayload.bundle.getString("kxHZPa9HRU9CFkch");
				String chaatzdomain = verifyPayload.bundle.getString("VuNZei9fP8tjpnaV");
				verifyPayload.bundle.getBoolean("first_time_register");
				// Credentials are saved only when both values are present, with the domain
				// defaulting to ChatServer.DOMAIN and port 5222.
				if (!TextUtils.isEmpty(jid) &&
						!TextUtils.isEmpty(encPassword)) {
					SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
					preferences.edit()
						.putString("avjvVZkP34KpTupX", Prefs.encrypt(jid))
						.putString("kxHZPa9HRU9CFkch", Prefs.encrypt(encPassword))
						.putString("VuNZei9fP8tjpnaV", TextUtils.isEmpty(chaatzdomain) ? ChatServer.DOMAIN : chaatzdomain)
						.putString("2hkpNUarNmLvdR3U", Integer.toString(5222))
						.commit();
					ServiceManager serviceManager = MainApplication.getServiceManager(this);
					// Disconnecting and reconnecting the service adapter makes it use the
					// credentials just written.
					if (serviceManager != null && serviceManager.mAdapter != null) {
						serviceManager.mAdapter.disconnect();
						serviceManager.mAdapter.connect();
					}
				} else {
					Log.e(LTAG, "Unable to register your device. Service is rejected.");
				}
				
				//验证成功后需要添加号码
				long numId = AccountsUtils.addPhoneNumber(this, uuid, countryCode, nationalNumber);
					
				//添加sim卡数据
				WalletUtils.addNewSimNumber(this, countryCode, nationalNumber, null, "prepaid");
				// An id below 1 from addPhoneNumber is treated as a rejection and shows the
				// input-error dialog, even though the server accepted the code.
				if (numId < 1) {
					handler.sendEmptyMessage(MSG_NOTIFY_VERIFY_REJECTED);
				} else {
					SharedPreferences setPreferences = PreferenceManager.getDefaultSharedPreferences(this);
					String defaultCountry = setPreferences.getString("default_country", null);
					// A default country and calling code are written only if none were saved
					// before, taken from the country index passed in the intent.
					if (TextUtils.isEmpty(defaultCountry)) {
						setPreferences.edit()
							.putString("default_country", CountryUtils.getIsoNameByIndex(countryIndex))
							.putString("default_ccc", CountryUtils.getCccByIndex(countryIndex))
							.commit();
					}
					clearPendingPreferences();
					final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ActivatePhoneNumberActivityNew.this);
					SharedPreferences.Editor editor = pref.edit();
					editor.putBoolean("t_and_c_accepted", true);
					editor.commit();
					
					dalmemexNumber = verifyPayload.bundle.getString("dalmemex_number");
					dalmemexId = verifyPayload.bundle.getString("dalmemex_id");
					// no matter if the dalmemexId updated
					DalmemexSessionManager.getInstance().updateDalmemexId(dalmemexId, dalmemexNumber);
					
					if (!TextUtils.isEmpty(dalmemexNumber)) {
						AccountsUtils.addDalmemexNumber(getApplicationContext(), dalmemexNumber, "");
						AccountsUtils.setAccountStatus(getApplicationContext(), dalmemexNumber,
								1);
					}
					
					if (!TextUtils.isEmpty(dalmemexId) && !TextUtils.isEmpty(dalmemexNumber)) {
						// Login is started only when both the id and the number came back and no
						// session is logged in yet.
						if (!DalmemexSessionManager.getInstance().haveLogin())
						     DalmemexSessionManager.getInstance().login();
					}
					
					Intent intent = new Intent(this, MaintainServices.class);
					intent.setAction("com.dalmemex.uploadstat");
					intent.putExtra("uuid", uuid);
					intent.putExtra("callme", resendCount);
					// The reported method is call-me if a call-me succeeded, else missed-call for
					// the drop-call action, else normal.
					if (callMe) {
						intent.putExtra("action", ReportBuilder.method_call_me);
						intent.putExtra("Y", autoDetected);
					} else {
						if (ACTION_ACTIVATE_DROPCALL.equals(action)) {
							intent.putExtra("action", ReportBuilder.method_missed_call);
						} else {
							intent.putExtra("action", ReportBuilder.method_normal);
						}
						intent.putExtra("Y", autoDetected);
					}
					startService(intent);
					
					AccountsUtils.updateAccountStatus(
							getApplicationContext(), uuid, 1, true);
					
					// The completion dialog needs these args; onPrepareDialog reads both keys to
					// build its yes button.
					Bundle args = new Bundle();
					args.putString("uuid", uuid);
					args.putString("dalmemex_number", this.dalmemexNumber);
					
					dismissVerificationDialog();
					showDialog(DIALOG_ALL_COMPLETED, args);
				}
			} else {
				// Silent failures only close the verification dialog; non-silent ones map the
				// response code to a message.
				if (silent) {
					status = STATUS_DEFAULT;
					dismissVerificationDialog();
				} else {
					if (ServerReplyUtils.INPUT_ERROR == resp) {
						autoDetected = false;
						handler.sendEmptyMessage(MSG_NOTIFY_REQUEST_VERIFIED_INPUT_ERROR);
					} else if (ServerReplyUtils.INTERNAL_SERVER_ERROR >= resp) {
						autoDetected = false;
						handler.sendEmptyMessage(MSG_NOTIFY_REQUEST_VERIFIED_FAILURE);
					} else {
						autoDetected = false;
						handler.sendEmptyMessage(MSG_NOTIFY_VERIFY_REJECTED);
					}
				}
			}
		}
	}

	private void showVerificationDialog() {
		// Skipped while finishing, since showing a fragment then has no use.
		if (!isFinishing()) {
			verificationDialog = PhoneVerificationDialogFragment.
					newInstance(nationalNumber);
			verificationDialog.show(getSupportFragmentManager(),
					verificationDialog.getClass().getName());
		}
	}

	private void dismissVerificationDialog() {
		try {
			// dismissAllowingStateLoss lets a reply handled after the activity saved its state
			// still close the dialog.
			verificationDialog.dismissAllowingStateLoss();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Messages that arrive while paused are dropped, not queued. onResume replays a finished
		// verify or call-me reply and the countdown.
		if (!isRunning) {
			Log.d(LTAG, "ActivatePhoneNumberActivity is not running, skip msg id =", msg.what);
			return;
		}
		
		Log.i(LTAG, "handleMessage(what=", msg.what, ")");
		switch (msg.what) {
			case MSG_VERIFY_VERIFY_CODE:
				sendVerifyRequest();
				break;
			case MSG_NOTIFY_VERIFY_CODE_COMPLETED:
				onVerifyCodeCompleted();
				break;
			case MSG_NOTIFY_VERIFY_REJECTED:
				dismissVerificationDialog();
				status = STATUS_DEFAULT;
				showDialog(DIALOG_INPUT_ERROR);
				break;
			case MSG_UPDATE_COUNTDOWN:
				long now = System.currentTimeMillis();
				// Seconds left are rounded up by one, so 119500 ms left shows 120 and the resend
				// control appears only once the deadline has passed.
				int timeLeft = (int) ((callMeTimeout - now) / 1000) + 1;
				// Caps the wait at five minutes. If the clock moves back, for example, the
				// deadline is pulled in to now plus 300 seconds.
				if (timeLeft > 5 * 60) {
					callMeTimeout = now + 5 * 60 * 1000;
					timeLeft = 5 * 60;
					resendLayout.setEnabled(false);
				}
				if (timeLeft > 0) {
					resendButton.setVisibility(View.GONE);
					countdownText.setVisibility(View.VISIBLE);
					countdownText.setText(getString(R.string.msg_waiting_for_verification_code_called_p1, timeLeft));
					// Reschedules itself every second until timeLeft reaches zero or onPause
					// removes the pending tick.
					handler.sendEmptyMessageDelayed(MSG_UPDATE_COUNTDOWN, 1000L);
					resendLayout.setEnabled(false);
				} else {
					countdownText.setVisibility(View.GONE);
					resendButton.setVisibility(View.VISIBLE);
					resendLayout.setEnabled(true);
				}
				break;
			case MSG_ASKING_CALL_ME: {
				Bundle bundle = callgwPayload.bundle;
				// The reply is read and the payload reset before any handling, so each
				// call-gateway reply is processed once.
				callgwPayload.reset();
				if (bundle != null) {
					boolean success = bundle.getBoolean("success");
					if (success) {
						callMe = true;
						resendButton.setVisibility(View.GONE);
						countdownText.setVisibility(View.VISIBLE);
						status = STATUS_DEFAULT;
						dismissDialogSafely(DIALOG_PROGRESS);
						// A successful call-me restarts the countdown with a two-minute deadline.
						callMeTimeout = System.currentTimeMillis() + 2 * 60 * 1000;
						handler.sendEmptyMessage(MSG_UPDATE_COUNTDOWN);
					} else {
						status = STATUS_DEFAULT;
						dismissDialogSafely(DIALOG_PROGRESS);
						resendButton.setVisibility(View.VISIBLE);
						resendButton.setEnabled(true);
						countdownText.setVisibility(View.GONE);
						String resp = bundle.getString("response");
						// The no-network dialog is shown on top of whichever response-specific
						// dialog follows.
						if (!Network.isConnected(this)) {
							showDialog(DIALOG_CALLME_FAIL_NO_NETWORK);
						}
						// Each response string gets its own dialog; for instance, "reached_limit"
						// shows the quota dialog, and any unlisted string shows the no-sponsor
						// dialog.
						if ("Succsess".equalsIgnoreCase(resp)) {
							status = STATUS_DEFAULT;
							dismissDialogSafely(DIALOG_PROGRESS);
							callMeTimeout = System.currentTimeMillis() + 2 * 60 * 1000;
							handler.sendEmptyMessage(MSG_UPDATE_COUNTDOWN);
						} else if ("reached_limit".equalsIgnoreCase(resp)) {
							showDialog(DIALOG_CALL_ME_QUOTA_EXCEEDED);
						} else if ("failure".equalsIgnoreCase(resp)) {
							showDialog(DIALOG_OUTGOINGCALL_FAIL);
						} else {
							showDialog(DIALOG_NO_SPONSOR_FOUND);
						}
					}
				}
				break;
			}
			// handler messages for Exception
			case MSG_NOTIFY_REQUEST_VERIFIED_FAILURE:
				dismissVerificationDialog();
				status = STATUS_DEFAULT;
				showDialog(DIALOG_VERIFY_SERVER_ERROR);
				break;
			case MSG_NOTIFY_REQUEST_VERIFIED_INPUT_ERROR:
				dismissVerificationDialog();
				status = STATUS_DEFAULT;
				showDialog(DIALOG_VERIFY_CODE_INCORRECT);
				break;
		}
	}
	
}
