/*
 * Walks a new account through registration: a button tap, a re-register launch action or leftover
 * pending preferences each start the phone-number screen for request 101, and its result starts
 * account info for request 111. The fields uuid, oldJid, nationalNumber and dalmemexNumber carry
 * state between these steps and are saved and restored as instance state. Launch-time checks in
 * onCreate only send message codes; handleMessage does the work for them. Network and JID checks
 * guard every path into phone-number entry, showing dialog 1001 or 1003 when they fail.
 */
package com.dalmemex.client.app.deprecated;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.Network;

import unnamed.RequiredUpdateDialogListener;

/**
 * Drives account setup: the phone-number screen (request 101), then account info (request 111),
 * then either the Dalmemex-number screen or the main screen. Each step finishes this activity once
 * it moves on.
 */
public class AddAccountActivityNew extends SherlockActivity implements MyHandler.Callback {
	/**
	 * Value compared with the "action" extra in onCreate; a match sends message 113 to reach
	 * phone-number entry without a tap.
	 */
	public static final int ACTION_AUTO_REREGISTER_PHONE_NUMBER = 1;

	private static final String TAG = "AddAccountActivity";
	/**
	 * Message codes 113 and 121 sent here are handled by handleMessage, because this activity is
	 * the handler's callback.
	 */
	private MyHandler handler = new MyHandler(this);

	private String uuid = null;			// Return value
	private String oldJid = null;		// Return value
	private String dalmemexNumber = null;	// Return value

	/**
	 * Comes from the launch intent and is passed on only by message 113; the new-registration
	 * paths send null instead.
	 */
	private String nationalNumber;
	/**
	 * Set to -1 when the launch intent carries no "action" extra, so any other launch leaves it
	 * unequal to ACTION_AUTO_REREGISTER_PHONE_NUMBER.
	 */
	private int launchCommand;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate(", savedInstanceState, ")", " [this=", this, "]");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_account_new);

		// Go to "Add phone number" if in special launch mode
		Intent intent = getIntent();
		if (intent != null) {
			nationalNumber = intent.getStringExtra("national_number");
  			launchCommand = intent.getIntExtra("action", -1);
  			Log.i(TAG, "mLaunchCommand = " + launchCommand);
			// Message 113 and, below, 121 can both be sent in the same onCreate; 113 is sent
			// first.
			if (ACTION_AUTO_REREGISTER_PHONE_NUMBER == launchCommand)
				handler.sendEmptyMessage(113);
		}

		// Check if registration was interrupted
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// All four pending keys must be present; message 121 then also checks their values before
		// acting.
		if (pref.contains("pending_country_index")
				&& pref.contains("pending_country_code")
				&& pref.contains("pending_national_number")
				&& pref.contains("pending_uuid")) {
			handler.sendEmptyMessage(121);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Keys match those written in onSaveInstanceState, so values from the 101 step survive
		// until the 111 result arrives.
		uuid = savedInstanceState.getString("uuid");
		oldJid = savedInstanceState.getString("old_jid");
		nationalNumber = savedInstanceState.getString("national_number");
		dalmemexNumber = savedInstanceState.getString("dalmemex_number");
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume()", " [this=", this, "]");
		super.onResume();

		// Asks for a new JID as soon as one is missing, so that a later tap or message 113 may
		// find a valid one.
		JidManager jidManager = MainApplication.getJidManager(this);
		if (!jidManager.hasValidJid()) {
			jidManager.requestNewJid();
		}
	}

	@Override
	protected void onPause() {
		Log.d(TAG, "onPause()", " [this=", this, "]");
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("uuid", uuid);
		outState.putString("old_jid", oldJid);
		outState.putString("national_number", nationalNumber);
		outState.putString("dalmemex_number", dalmemexNumber);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_add: {
			// A connection is checked before the JID because requesting a JID needs the network;
			// offline, only dialog 1001 is shown.
			if (!Network.isConnected(this)) {
				showDialog(1001);
			} else {
				JidManager jidManager = MainApplication.getJidManager(this);
				// Without a valid JID it shows dialog 1003 and requests one; the user must tap
				// again after it arrives.
				if (!jidManager.hasValidJid()) {
					showDialog(1003);
					jidManager.requestNewJid();
				} else {
					// Start a new registration
					uuid = null;
					// The country index comes from the operator code here, while message 113 uses
					// the default country calling code instead.
					int countryIndex = CountryUtils.getIndexByOpCode(MyPhoneUtils.getOpCode(this));
					Intent intent = new Intent(this, AddPhoneNumberActivity.class);
					intent.putExtra("country_index", countryIndex);
					intent.putExtra("country_code", (String)null);
					intent.putExtra("national_number", (String)null);
					intent.putExtra("uuid", (String)null);
					startActivityForResult(intent, 101);
				}
			}
			break;
		}
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(", requestCode, ",", resultCode, ",", data, ")");

		// Request codes other than 101 and 111 fall through and are ignored.
		switch (requestCode) {
		case 101:
			Log.d(TAG, "EVENT_NEW_PHONE_NUMBER resultCode= ", resultCode);
			// Clearing first means a cancelled or empty result leaves uuid and oldJid null.
			// dalmemexNumber keeps its earlier value unless an OK result overwrites it.
			uuid = null;
			oldJid = null;
			// On success dalmemexNumber is stored now for the AutoRegDalmemexNumberActivity launch
			// after step 111; an empty uuid here starts no account-info screen, so no 111 result
			// follows.
			if (RESULT_OK == resultCode && null != data) {
				uuid = data.getStringExtra("uuid");
				oldJid = data.getStringExtra("old_jid");
				dalmemexNumber = data.getStringExtra("dalmemex_number");
			    startAccountInfoActivityForResult(uuid, 111);
			}
			break;
		case 111:
			Log.d(TAG, "EVENT_SETUP_PHONE_NUMBER_PROFILE resultCode= ", resultCode);
			// On cancel uuid keeps its step-101 value, which was non-empty for account info to
			// start; for example, a cancelled account-info screen with uuid "a1" still leads to
			// Dalmemex-number registration.
			if (RESULT_OK == resultCode && null != data) {
				uuid = data.getStringExtra("uuid");
			}
			// An empty uuid skips Dalmemex-number registration and goes straight to the main screen.
			if (TextUtils.isEmpty(uuid))
				startMainActivity();
			else {
				Intent intent = new Intent(this, AutoRegDalmemexNumberActivity.class);
				intent.putExtra("dalmemex_number", dalmemexNumber);
				intent.putExtra("uuid", uuid);
				startActivity(intent);
				// Finishing here means the user cannot return to this screen from Dalmemex-number
				// registration.
				finish();
			}
			break;
		}
	}

	private void startMainActivity() {
		startActivity(new Intent(this, MainActivity.class));
		// Finished so the main screen replaces this one in the back stack.
		finish();
	}

	private void startAccountInfoActivityForResult(String accountUuid,
			int requestCode) {
		Log.i(TAG, "startAccountInfoActivityForResult(", accountUuid, ",", requestCode, ")");
		// The result arrives in onActivityResult with requestCode as its request code, and only
		// when a child was started.
		if (!TextUtils.isEmpty(accountUuid)) {
			Intent intent = new Intent(this, AccountInfoActivityNew.class);
			intent.putExtra("action", AccountInfoActivityNew.ACTION_EDIT_AS_NEW);
			intent.putExtra("uuid", accountUuid);
			startActivityForResult(intent, requestCode);
		}
	}

	@Override
	@Deprecated
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog = null;
		switch (id) {
		case 1001:
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_alert_app)
				.setTitle(R.string.add_account_no_network_title)
				.setMessage(R.string.add_account_no_network_message)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create();
			break;

		case 1002:
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_alert_app)
				.setTitle(R.string.add_account_error_title)
				.setMessage(R.string.add_account_error_message)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create();
			break;

		case 1003:
			dialog = new AlertDialog.Builder(this)
				.setIcon(R.drawable.ic_dialog_alert_app)
				.setTitle(R.string.add_account_no_network_title)
				.setMessage(R.string.add_account_no_network_message)
				.setPositiveButton(R.string.dialog_button_ok, null)
				.create();
			break;

		// Not cancelable, so the back key cannot dismiss it; only the yes button closes it.
		case 1004:
			dialog = new AlertDialog.Builder(this)
				.setMessage(R.string.add_account_update_required)
				.setPositiveButton(R.string.dialog_button_yes, new RequiredUpdateDialogListener(this))
				.setCancelable(false)
				.create();
			dialog.show();
			break;
		}
		return dialog;
	}

	@Override
	public void handleMessage(Message msg) {
		Log.d(TAG, "handleMessage:", msg.what, " [this=", this, "]");
		int countryIndex;
		JidManager jidManager;
		Intent intent;
		switch (msg.what) {
		case 113:
			// Same network and JID checks as the add button, so an auto re-register launch also
			// fails with dialog 1001 or 1003.
			if (!Network.isConnected(this)) {
				showDialog(1001);
			} else {
				jidManager = MainApplication.getJidManager(this);
				if (!jidManager.hasValidJid()) {
					showDialog(1003);
					jidManager.requestNewJid();
				} else {
					// Start a new registration
					countryIndex = CountryUtils.getIndexByCcc(MyPhoneUtils.getDefaultCcc(getApplicationContext()));
					intent = new Intent(this, AddPhoneNumberActivity.class);
					intent.putExtra("country_index", countryIndex);
					intent.putExtra("country_code", (String)null);
					Log.d(TAG, "mNationalNumber : ", nationalNumber);
					// Unlike the other two paths, this one prefills the number given in the launch
					// intent.
					intent.putExtra("national_number", nationalNumber);
					intent.putExtra("uuid", (String)null);
					startActivityForResult(intent, 101);
				}
			}
			break;

		case 121:
			final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			// These locals hide the fields of the same name, which is why the uuid reset below
			// goes through this.
			countryIndex = pref.getInt("pending_country_index", -1);
			String countryCode = pref.getString("pending_country_code", null);
			String nationalNumber = pref.getString("pending_national_number", null);
			String uuid = pref.getString("pending_uuid", null);
			// The pending values only decide whether to start; the screen is launched with null
			// number and uuid, as after a button tap.
			if (countryIndex >= 0 && !TextUtils.isEmpty(countryCode) && !TextUtils.isEmpty(nationalNumber)
					&& !TextUtils.isEmpty(uuid)) {
				// Start a new registration
				this.uuid = null;
				// Replaces the stored pending index with one derived from the operator code.
				countryIndex = CountryUtils.getIndexByOpCode(MyPhoneUtils.getOpCode(this));
				intent = new Intent(this, AddPhoneNumberActivity.class);
				intent.putExtra("country_index", countryIndex);
				intent.putExtra("country_code", (String)null);
				intent.putExtra("national_number", (String)null);
				intent.putExtra("uuid", (String)null);
				startActivityForResult(intent, 101);
			}
			break;
		}
	}

}
