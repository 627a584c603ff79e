/*
 * Starts phone-number verification by placing a call to a fixed number, then waits for an
 * activation URI whose query parameter "t" holds an encrypted token. onResume reads that URI, and
 * handleActivationToken decrypts it into a uuid and pass and opens the activation screen for a
 * result. onActivityResult then chains to the profile editor and finally to a congratulations or
 * auto-registration screen. A one-second handler loop keyed on EVENT_COUNT_DOWN_TIMEOUT keeps the
 * call button hidden until buttonDeadlineMillis passes. An SMS receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package com.dalmemex.client.app.account.phonenumber;

import com.dalmemex.client.app.login.LoginPageActivity;
import java.util.List;

import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import android.view.MenuItem;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.app.login.CongratulationsActivity;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.security.AES;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import unnamed.SmsReceiver;

/**
 * Implements MyHandler.Callback so messages posted to the handler field arrive in handleMessage on
 * this activity.
 */
public class AddPhoneByDropCallActivity extends BaseActivity implements MyHandler.Callback{
	
	private static final String TAG = "AddPhoneByDropCallActivity";
	
	/**
	 * A message "what" code for the countdown tick, not a duration; the tick interval is the 1000
	 * ms delay used when it is posted.
	 */
	private static final int EVENT_COUNT_DOWN_TIMEOUT = 2200;
	private static final int DIALOG_ID_RETRY_JID = 1101;
	
	private Button callButton;
	private TextView countdownText;
	private Button loginButton;
	
	//Handle all msg about ui event
	private MyHandler handler = new MyHandler(this);
	
	/**
	 * Set from the activation result and possibly replaced by the profile result; both request
	 * codes read it in onActivityResult.
	 */
	private String uuid;
	private String dalmemexNumber;
	
	/**
	 * The intent data stays on the activity across resumes, so this flag stops onResume from
	 * starting activation a second time.
	 */
	private boolean activationStarted = false;
	
	private long buttonDeadlineMillis = System.currentTimeMillis() + 30 * 1000;
	private boolean countingDown = false;
	
		
	private final String queryParamName = "t";
	
	/**
	 * Forwarded unchanged to the activation screen as the "Y" extra.
	 */
	private boolean dropCall = false;
	
	/**
	 * Null means no receiver is registered; register and unregister both test this.
	 */
	private SmsReceiver smsReceiver = null;

	// Accessors for code outside this class
	public static void startActivation(AddPhoneByDropCallActivity activity, String token) {
		activity.handleActivationToken(token);
	}

	/**
	 * Returns the value it was given, not the previous one.
	 */
	public static boolean setDropCall(AddPhoneByDropCallActivity activity, boolean dropCall) {
		activity.dropCall = dropCall;
		return dropCall;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate(", savedInstanceState, ")",
				" [this=", this ,"]");
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.add_phone_by_dropcall__page);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		callButton = (Button) findViewById(R.id.bt_add_account_dropcall);
		countdownText = (TextView) findViewById(R.id.tv_button_countdown);
		loginButton = (Button) findViewById(R.id.bt_add_account_activation1);
		
		// Paired with unregisterSmsReceiver in onDestroy, so the receiver lives for the whole
		// activity lifetime.
		registerSmsReceiver();
	}
	
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.i(TAG, "onRestoreInstanceState(", savedInstanceState, ")");
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		Log.i(TAG, "onResume()", " [this=", this ,"");
		super.onResume();
		// Because onNewIntent calls setIntent, this also sees a URI delivered to an already
		// running instance.
		if(getIntent().getData() != null){
			Uri uri 			= getIntent().getData();
			String schema  		= uri.getScheme();
			Log.d(TAG, "scheme = "+schema);
			// The encoded scheme-specific part includes path and query, so "activation" is matched
			// anywhere in them.
			String fullPath 	= uri.getEncodedSchemeSpecificPart();
			Log.d(TAG, "fullPath = "+fullPath);
			String combine 		= schema+":"+fullPath;
			Log.d(TAG, "combine ="+combine);
			String queryStr = uri.getQueryParameter(queryParamName);
			Log.d(TAG, "queryStr = "+queryStr);
			
			if (fullPath.contains("activation") && !activationStarted) {
				handleActivationToken(uri.getQueryParameter(queryParamName));
			}
		}
		
		// Kicks the tick loop after a pause; handleMessage ignores the tick unless countingDown is
		// set.
		handler.sendEmptyMessage(EVENT_COUNT_DOWN_TIMEOUT);
	}
	
	
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause()", " [this=", this ,"");
		super.onPause();
		// Stops ticks while paused; the remaining time is recomputed from the wall clock, so the
		// count stays correct after resume.
		handler.removeMessages(EVENT_COUNT_DOWN_TIMEOUT);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState()");
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		super.onDestroy();
		
		unregisterSmsReceiver();
		handler.removeMessages(EVENT_COUNT_DOWN_TIMEOUT);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Without this, getIntent in onResume would still return the intent that first created the
		// activity.
		this.setIntent(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		case R.id.menu_cancel:
			this.onBackPressed();
			return true;
		default:
			return false;

		}
	}
	
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bt_add_account_dropcall:
                JidManager jidManager = MainApplication.getJidManager(this);
                // With no valid JID the call is not placed; a retry dialog is shown, a new JID is
                // requested, and the user must tap again.
                if (!jidManager.hasValidJid()) {
                	showDialog(DIALOG_ID_RETRY_JID);
                	jidManager.requestNewJid();
				}else{
	                String target = this.getString(R.string.drop_call_number);
	                // ACTION_CALL places the call directly instead of opening the dialer.
	                Intent callIntent=new Intent(Intent.ACTION_CALL);
				    callIntent.setData(Uri.parse("tel:" + target));
				    startActivity(callIntent);
				    
				    // 59 s from now; the first countdown text shows (58999/1000)+1 = 59.
				    buttonDeadlineMillis = System.currentTimeMillis() + 59 * 1000;
				    callButton.setEnabled(false);
				    loginButton.setVisibility(View.GONE);
				    startCountdown();
                }
                break;
            case R.id.bt_add_account_activation1:
                NavigationUtils.startLoginPageActivity(this, LoginPageActivity.ACTION_NONE);
                this.finish();
                break;
        }
    }
	
	@Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
		case DIALOG_ID_RETRY_JID:
			// The dialog is shown here and cannot be cancelled, so it stays up until dismissed
			// from its own buttons.
			dialog = DialogHelper.onCreateNoNetWorkDialog(this, R.string.retry_log_with_other_account, null);
			dialog.setCancelable(false);
			dialog.show();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
        return dialog;
    }
	
	private void handleActivationToken(final String queryStr) {

		AES aes = new AES(getString(R.string.http_security_key));

		// The decrypted text is expected as "uuid:pass"; extra colons produce more pieces, and
		// only the first two are used.
		String activationKey = aes.decrypt(queryStr);
		if (!TextUtils.isEmpty(activationKey)) {
			String[] info = activationKey.split(":");
			if (info.length < 2) {
				Log.w(TAG, "unexpected activation token format");
				return;
			}
			String uuid = info[0];
			String pass = info[1];

			Bundle b = new Bundle();
			// If parsing fails, the code falls back to "91", and the startsWith check below then
			// usually leaves national_number as the whole uuid.
			String countryCode = parseCountryCode(uuid);
			int countryIndex = CountryUtils.getIndexByCcc(countryCode);

			// strip only the leading country code
			b.putString("national_number", uuid.startsWith(countryCode) ? uuid.substring(countryCode.length()) : uuid);
			b.putString("uuid", uuid);
			b.putString("pass", pass);
			b.putInt("country_index", countryIndex);
			b.putString("country_code", countryCode);
			b.putBoolean("Y", dropCall);

			Intent intent = new Intent();
			intent.setClass(this, ActivatePhoneNumberActivityNew.class);
			intent.setAction("com.dalmemex.action.activate.dropcall");
			intent.putExtras(b);

			// The result returns to onActivityResult under EVENT_ACTIVATION_ID, which then opens
			// the profile editor.
			startActivityForResult(intent, EVENT_ACTIVATION_ID);
			activationStarted = true;
		}
	}
	
	/**
	 * Returns the numeric country calling code of key as a string, or "91" when key cannot be
	 * parsed or is not a valid number.
	 */
	private String parseCountryCode(String key){
		String code = 91+"";
		if(!key.startsWith("+")){
			key = "+" + key;
		}
		try {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			Phonenumber.PhoneNumber phoneNumberProto;
			// An empty region is acceptable here because key always starts with "+", so the
			// country code comes from the number itself.
			phoneNumberProto = phoneUtil.parse(key, "");
			if(phoneUtil.isValidNumber(phoneNumberProto)){
				code = phoneNumberProto.getCountryCode() + "";
			}
		} catch (NumberParseException e) {
		}
		return code;
	}
	
	/**
	 * Sets countingDown and shows either the remaining seconds, posting the next tick, or the
	 * restored buttons when time is up; handleMessage repeats the same logic on each tick.
	 */
	private void startCountdown() {
		Log.d(TAG, "countTime");
        countingDown = true;
        
        long now = System.currentTimeMillis();
        // Integer division truncates toward zero, so 58.4 s left gives 58+1 = 59, and 0.5 s past
        // the deadline still gives 0+1 = 1; the buttons return once at least a full second has
        // passed.
        int countdownSeconds = (int)((buttonDeadlineMillis - now)/1000) + 1;
        Log.d(TAG, "diff = "+countdownSeconds+" btn timeout = "+buttonDeadlineMillis);
        // Any deadline more than 300 s away is pulled in to now+300 s, so later ticks count from
        // the same capped deadline.
        if(countdownSeconds > 300){
        	buttonDeadlineMillis = now + 300 * 1000;
        	countdownSeconds = 300;
        }

        if (countdownSeconds > 0) {
            countdownText.setVisibility(View.VISIBLE);
            callButton.setVisibility(View.GONE);
            countdownText.setText(getString(R.string.account_setting_phone_authorize_button_countdown, countdownSeconds));
            countdownText.setEnabled(false);

            handler.sendEmptyMessageDelayed(EVENT_COUNT_DOWN_TIMEOUT, 1000);
        } else {
            countingDown = false;
            countdownText.setVisibility(View.GONE);
            callButton.setVisibility(View.VISIBLE);
            loginButton.setVisibility(View.VISIBLE);
            callButton.setEnabled(true);
        }
    }
	
	private void registerSmsReceiver() {
        if (smsReceiver == null) {
            smsReceiver = new SmsReceiver(this, null);
            IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // A priority of 1001 places this receiver ahead of lower-priority receivers in the
            // ordered SMS broadcast.
            filter.setPriority(1001);
            this.registerReceiver(smsReceiver, filter);
            // Debug builds only: logs every receiver for this action with its priority, to check
            // where this one ranks.
            if (ChatServer.DEBUG) {
                Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
                List<ResolveInfo> list = this.getPackageManager().queryBroadcastReceivers(intent, 0);
                for (ResolveInfo info : list) {
                    Log.v(TAG, "Receiver name:", info.activityInfo.name, "; priority=", info.priority);
                }
            }
        }
    }
	
	 private void unregisterSmsReceiver() {
	        if (smsReceiver != null) {
	            this.unregisterReceiver(smsReceiver);
	            smsReceiver = null;
	        }
	 }
	
	/**
	 * Request codes that tell the two child screens' results apart in onActivityResult.
	 */
	private final static int EVENT_ACTIVATION_ID = 2000;
	private final static int EVENT_SETUP_PHONE_NUMBER_PROFILE = 2100;
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode){
			case EVENT_ACTIVATION_ID:{
				if(RESULT_OK == resultCode && data != null){
					Bundle bundle = data.getExtras();
					uuid = bundle.getString("uuid");
					dalmemexNumber = bundle.getString("dalmemex_number");
					// An empty uuid leaves the user on this page with no further navigation.
					if(!TextUtils.isEmpty(uuid)){
						Intent intent = new Intent(this, AccountInfoActivityNew.class);
						intent.putExtra("action", AccountInfoActivityNew.ACTION_EDIT_AS_NEW);
						intent.putExtra("uuid", uuid);
						startActivityForResult(intent, EVENT_SETUP_PHONE_NUMBER_PROFILE);
					}
				}
				break;
			}
			case EVENT_SETUP_PHONE_NUMBER_PROFILE:{
				// A null result intent skips all navigation, even when resultCode is RESULT_OK.
				if(data != null){
					Bundle bundle = data.getExtras();
					Log.d(TAG, "EVENT_SETUP_PHONE_NUMBER_PROFILE resultCode= ", resultCode);

					if(RESULT_OK == resultCode && bundle != null){
						// uuid is replaced only on success with extras; otherwise the uuid from
						// the activation step is kept.
						uuid = data.getStringExtra("uuid");
					}
					if(TextUtils.isEmpty(uuid)){
						NavigationUtils.backToMainActivity(this);
					}else{
						Intent intent;
						List<String> dalmemexNumberList = AccountsUtils.getEnabledVisibleDalmemexNum(this);
						// If any enabled visible number already exists, or activation returned no
						// number, the flow ends on the congratulations screen; otherwise the
						// returned number is stored with status 1 and auto-registration opens.
						if(dalmemexNumberList.size() != 0 || TextUtils.isEmpty(dalmemexNumber)){
							intent = new Intent(this, CongratulationsActivity.class);
						}else {
							if(!TextUtils.isEmpty(dalmemexNumber)){
								AccountsUtils.addDalmemexNumber(this, dalmemexNumber, "");
								AccountsUtils.setAccountStatus(this, dalmemexNumber, 1);
							}
							intent = new Intent(this, AutoRegDalmemexNumberActivity.class);
							intent.putExtra("dalmemex_number", dalmemexNumber);
							if(!TextUtils.isEmpty(uuid)){
								intent.putExtra("uuid", uuid);
							}
						}
						this.startActivity(intent);
						// Finishing removes this page from the back stack once the final screen is
						// open.
						finish();
					}
				}
				break;
			}
			default:
				break;
		}
	}


	@Override
	public void handleMessage(Message msg) {
		Log.i(TAG, "handleMessage(what=", msg.what, ")");
        switch (msg.what) {
            case EVENT_COUNT_DOWN_TIMEOUT:
                  // Ticks that arrive after the countdown ended, or the kick from onResume when
                  // none is running, are ignored here.
                  if (countingDown) {
						long now = System.currentTimeMillis();
						int countdownSeconds = (int)((buttonDeadlineMillis - now)/1000) + 1;
						// Same cap as startCountdown; keep both copies of this computation in step
						// when changing either.
						if(countdownSeconds > 300){
				        	buttonDeadlineMillis = now + 300 * 1000;
				        	countdownSeconds = 300;
				        }
						
                    if (countdownSeconds > 0) {
                    	callButton.setVisibility(View.GONE);
                        countdownText.setText(getString(R.string.account_setting_phone_authorize_button_countdown, countdownSeconds));
                        countdownText.setEnabled(false);

                        // Each tick posts the next one, so exactly one pending tick is needed;
                        // onPause and onDestroy remove it.
                        handler.sendEmptyMessageDelayed(
                                EVENT_COUNT_DOWN_TIMEOUT, 1000);
                    } else {
                        countingDown = false;
                        countdownText.setVisibility(View.GONE);
                        callButton.setVisibility(View.VISIBLE);
                        loginButton.setVisibility(View.VISIBLE);
                        callButton.setEnabled(true);
                    }
                }
                break;
        }
	}

}
