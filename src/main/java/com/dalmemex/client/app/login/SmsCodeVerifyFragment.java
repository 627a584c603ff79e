/*
 * Drives the SMS code step of phone registration. It shows the number, counts down before a
 * voice-call fallback is allowed, and verifies a code that the user types or that is pulled from
 * incoming SMS. Network replies and the verify trigger all arrive as messages on one handler and
 * are routed by handleMessage, so requests chain: code verify, then phone auth, then profile
 * fetch, then navigation. An SMS receiver registered only while resumed fills the input with the
 * first matching code and queues later ones, which are tried in order when the server rejects a
 * code. The pending-number preferences written by the confirm page are cleared on success or on
 * cancel.
 */
package com.dalmemex.client.app.login;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.PhoneAuthRequest;
import com.dalmemex.edge.request.VerificationCallRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.statics.StaticTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class SmsCodeVerifyFragment extends BaseRegFragment implements View.OnClickListener, MyHandler.Callback {
    /**
     * Message codes passed to the request classes and the handler; handleMessage switches on them,
     * so each must stay distinct.
     */
    private final int callMeWhat = 101;
    private final int codeVerifyWhat = 102;
    private final int phoneAuthWhat = 103;
    private final int profileWhat = 104;

    /**
     * A 300-second countdown used after a call-me request succeeds or the number fails local
     * validation, as opposed to the shorter count given in the page arguments.
     */
    private final int waitSeconds = 5 * 60;
    private MyHandler handler;
    private CountDownTimer countDownTimer;
    private EditText verifyCodeInput;
    /**
     * activationCode holds the last full-length code taken from the input; gcmInstanceId is filled
     * by the background thread started in onCreate and is read when the phone auth request is
     * built.
     */
    private String countryCode, activationCode, gcmInstanceId;
    private String nationalNumber;
    private SmsCodeReceiver smsReceiver;
    private TextWatcher codeWatcher;
    /**
     * Codes found in SMS after one has already been auto-filled; they are consumed first-in
     * first-out when the server rejects the current code.
     */
    private List<String> pendingSmsCodes = new ArrayList<>();
    /**
     * Set when an SMS code has been put into the input, so further codes are queued instead of
     * overwriting it; cleared after a network error, or when the queue is empty and a code is
     * wrong.
     */
    private boolean codeAutoFilled;
    private TextView phoneNumberText,callNowButton;

    /**
     * These keys must match the ones read in handlePageSelected; countDownSecond is how long the
     * call-now button stays disabled when the page opens.
     */
    public static Bundle createBundle(String countryCode, String nationalNumber, int countDownSecond) {
        Bundle bundle = new Bundle();
        bundle.putString("country_code", countryCode);
        bundle.putString("national_number", nationalNumber);
        bundle.putInt("count_down", countDownSecond);
        return bundle;
    }

    public SmsCodeVerifyFragment() {
        // The handler calls back into handleMessage, which is how request results and the verify
        // trigger reach this fragment.
        handler = new MyHandler(this);
        codeWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Verification starts only at exactly the configured length; shorter or longer
                // input does nothing, so clearing the field never fires a request.
                if (s != null && s.toString().length() == getResources().getInteger(R.integer.activation_code_max_length)) {
                    showProgressDialog();
                    activationCode = s.toString();
                    // Removing any queued verify message first means that several edits reaching
                    // full length before the handler runs lead to a single request, using the
                    // latest code.
                    handler.removeMessages(codeVerifyWhat);
                    handler.sendEmptyMessage(codeVerifyWhat);
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reg_sms_code_verify, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        verifyCodeInput = (EditText) view.findViewById(R.id.verify_et);
        verifyCodeInput.addTextChangedListener(codeWatcher);
        callNowButton = (TextView) view.findViewById(R.id.btn_call_now);
        callNowButton.setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        phoneNumberText = (TextView) view.findViewById(R.id.phone_number);
    }

    @Override
    protected void handlePageSelected(@NonNull Bundle args) {
        // Arguments come from createBundle; for example, country "852" and number "91234567"
        // display as "+852 91234567".
        int countDownSecond = args.getInt("count_down");
        countryCode = args.getString("country_code");
        nationalNumber = args.getString("national_number");
        String displayNumber = "+" + countryCode + " " + nationalNumber;
        phoneNumberText.setText(displayNumber);
        verifyCodeInput.requestFocus();
        // Restarting the countdown here disables the call-now button each time the page is shown.
        startCountDown(countDownSecond);
    }


    @Override
    protected void handleBackPressed() {
        if (getActivity() != null) {
            // The back key and the cancel button both ask for confirmation instead of leaving
            // directly.
            showCancelActivationDialog();
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance ID lookup runs off the main thread, and its result lands in gcmInstanceId
        // with no synchronization. The value sent therefore depends on whether the lookup finished
        // before verification.
        new Thread(new Runnable() {
            @Override
            public void run() {
                gcmInstanceId =  GcmUtils.getInstanceID(getContext());
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The receiver lives only between resume and pause, so SMS codes are picked up only while
        // the page is in the foreground.
        registerSmsReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSmsReceiver();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                handleBackPressed();
                break;
            case R.id.btn_call_now:
                // The button is disabled while a countdown runs, so this check ignores clicks
                // during the wait.
                if (view.isEnabled()){
                    StaticTracker.trackClickEvent(getContext(), "Click_Call_Me");
                    StaticTracker.endTrackTimeEvent(getContext(), "Call_Me_Waiting_Time");
                    //call now
                    boolean validNumber = MyPhoneUtils.isValidPhoneNumber("+"+countryCode + nationalNumber);
                    // Validation uses the plus-prefixed form, while the call request gets the
                    // country code and number joined without a plus.
                    if (validNumber) {
                        showProgressDialog();
                        new VerificationCallRequest(handler, callMeWhat, countryCode + nationalNumber).sendRequest();
                    }else {
                        // A number that fails local validation sends no request; the full
                        // 300-second countdown starts again and keeps the button disabled.
                        startCountDown(waitSeconds);
                    }
                }

                break;
        }

    }

    @Override
    public void handleMessage(Message msg) {
        // Replies that arrive after the fragment is detached or hidden are dropped, including the
        // verify trigger and any progress dialog dismissal it would have done.
        if (isDetached() || !isVisible()){
            return;
        }

        Bundle bundle;
        switch (msg.what) {
            case callMeWhat:
                dismissProgressDialog();
                bundle = msg.getData();
                // Reply flags are is_scs for success and ioe for a network failure; otherwise the
                // HTTP code is read. Here 403 means the call limit and any other failure means an
                // invalid number.
                if (bundle.getBoolean("is_scs")) {
                    startCountDown(waitSeconds);
                } else if (bundle.getBoolean("ioe")) {
                    showNoNetworkDialog();
                } else if (bundle.getInt("code") == 403) {
                    showCallLimitDialog();
                } else {
                    showInvalidNumberDialog();
                }

                break;
            case codeVerifyWhat:

                MainApplication.getInstance().getServiceManager().mAdapter.setActiveChatRoom("sing_up_fake_jid", 0);

                // The progress dialog shown by the text watcher stays up until the phoneAuthWhat
                // reply dismisses it.
                StaticTracker.endTrackTimeEvent(getContext(), "SMS_Waiting_Time");
                // As with the call request, the number is sent without a plus; the ISO region is
                // looked up from the country calling code.
                String phoneNumber = countryCode + nationalNumber;
                Log.d(TAG, "PN: " + phoneNumber);
                String isoCode = CountryUtils.getIsoCodeByCCC(countryCode);
                new PhoneAuthRequest(handler, phoneAuthWhat, isoCode, phoneNumber, activationCode, gcmInstanceId).sendRequest();
                break;
            case phoneAuthWhat:
                dismissProgressDialog();
                bundle = msg.getData();
                // On success the pending number is no longer needed. An empty access token after
                // auth is treated as a failed registration and stops the chain before the profile
                // fetch.
                if (bundle.getBoolean("is_scs")) {
                    //remove cached account info
                    PreferenceManager.getDefaultSharedPreferences(getContext())
                            .edit()
                            .remove("pending_country_code")
                            .remove("pending_national_number").apply();

                    String userToken = AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
                    if (TextUtils.isEmpty(userToken)) {
                        showRegisterFailedDialog();
                        return;
                    }
                    showProgressDialog();
                    AccountManager.getInstance().getMyProfile(handler, profileWhat, true);
                } else if (bundle.getBoolean("ioe")) {
                    showNoNetworkDialog();
                    // After a network error the input is cleared and auto-fill is re-armed, so the
                    // next SMS code can fill it again.
                    if (this.verifyCodeInput != null) {
                        verifyCodeInput.setText("");
                    }
                    codeAutoFilled = false;
                } else {
                    // A rejected code shows the wrong-code dialog only when no queued SMS codes
                    // remain; otherwise the oldest queued code is tried.
                    if (pendingSmsCodes.size() == 0) { // show retry only when no other code detected
                        showWrongCodeDialog();
                        codeAutoFilled = false;
                    } else { // try next code
                        String code = pendingSmsCodes.get(0);
                        pendingSmsCodes.remove(0);
                        // Only full-length chunks are queued, so setting this text passes the
                        // watcher's length check and posts a new verify message.
                        verifyCodeInput.setText(code); // will trigger code verifying again
                    }
                }
                break;
            case profileWhat:
                dismissProgressDialog();
                bundle = msg.getData();
                if (bundle.getBoolean("is_scs")) {
                    // On success the country is stored as the default for later screens, as both
                    // the ISO region and the calling code.
                    isoCode = CountryUtils.getIsoCodeByCCC(countryCode);
                    PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit()
                            .putString("default_country", isoCode)
                            .putString("default_ccc", countryCode)
                            .apply();

                    boolean firstTimeRegister = bundle.getBoolean("first_time_register");
                    StaticTracker.trackPhoneRegisterEvent(getContext(), "sign-up", countryCode + nationalNumber, isoCode, firstTimeRegister);

                    // Cancelling the timer stops further onTick and onFinish calls from touching
                    // the button after the page is left.
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }

                    // ACTION_ADD_PHONE_NUMBER_ONLY returns to the main screen on the "me" tab. Any
                    // other action continues to the profile page with the account's current name,
                    // photo and status.
                    if (getAction() == RegistrationActivity.ACTION_ADD_PHONE_NUMBER_ONLY) {
                        NavigationUtils.backToTabFragmentActivityWPageNum(getActivity(), NavigationUtils.MainNavigation.me);
                    } else {
                        AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                        gotoPage(RegistrationActivity.PROFILE_UPDATE_PAGE, ProfileUpdateFragment.createBundle(accountInfo.getDisplayName(), accountInfo.getProfileImageUrl(), accountInfo.getStatusMessage()));
                    }
                } else if (bundle.getBoolean("ioe")) {
                    showNoNetworkDialog();
                } else {
                    showRegisterFailedDialog();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int target) {

    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int target) {

    }

    /**
     * Only one timer runs at a time: any earlier one is cancelled before the new one starts, and
     * the button stays disabled until onFinish.
     */
    private void startCountDown(int waitSeconds) {
        callNowButton.setEnabled(false);
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // Ticks every 500 ms; waitSeconds is in seconds, so 300 becomes 300000 ms.
        countDownTimer = new CountDownTimer(waitSeconds * 1000, 500) {
            public void onTick(long millisUntilFinished) {
                // Adding 500 rounds to the nearest second; for example, 29740 ms left shows 30 and
                // 29400 ms shows 29.
                long remain = (millisUntilFinished + 500) / 1000;
                Log.d(TAG, "onTick() remain=" + remain);

                // Timer callbacks can outlive the fragment being attached, so the UI is updated
                // only while the fragment is added.
                if (isAdded() && !isDetached()) {
                    String text = getString(R.string.call_now) + " (" + remain + ")";
                    callNowButton.setText(text);
                }
            }

            public void onFinish() {
                Log.d(TAG, "onFinish()");
                if (isAdded() && !isDetached()) {
                    callNowButton.setText(R.string.call_now);
                    callNowButton.setEnabled(true);
                }
            }
        };
        countDownTimer.start();
    }


    private void showWrongCodeDialog() {
        DialogHelper.getAlertBuilder(getContext())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.dlg_wrong_code_title)
                .setMessage(R.string.dlg_wrong_code_message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the input lets the user type a new code. Clearing cannot
                        // trigger verification, because empty text is below full length.
                        if (verifyCodeInput != null) {
                            verifyCodeInput.setText("");
                        }
                    }
                })
                .create().show();
    }

    private void showRegisterFailedDialog() {
        DialogHelper.getAlertBuilder(getContext())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.reg_dlg_cannot_register_title)
                .setMessage(R.string.reg_dlg_act_code_submit_failed)
                .setNegativeButton(R.string.ok, null)
                .create()
                .show();
    }

    /**
     * Confirming drops the pending number and returns to number entry, keeping the country code
     * and leaving the number empty.
     */
    private void showCancelActivationDialog() {
        DialogHelper.getAlertBuilder(getContext())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.reg_dlg_cancel_activation_title)
                .setMessage(R.string.reg_dlg_cancel_activation)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //remove cached account info
                        PreferenceManager.getDefaultSharedPreferences(getContext())
                                .edit()
                                .remove("pending_country_code")
                                .remove("pending_national_number")
                                .apply();

                        if (verifyCodeInput != null) {
                            verifyCodeInput.setText("");
                        }

                        gotoPage(RegistrationActivity.PHONE_NUMBER_INPUT_PAGE, PhoneNumberInputFragment.createBundle(countryCode, ""));
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }

    private void showCallLimitDialog() {
        DialogHelper.getAlertBuilder(getContext())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.reg_dlg_call_me_request_failed_title)
                .setMessage(R.string.reg_dlg_call_me_request_limit_reach)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    private void showInvalidNumberDialog() {
        DialogHelper.getAlertBuilder(getContext())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.reg_dlg_cannot_register_title)
                .setMessage(R.string.reg_dlg_number_is_invalid_non_mobile)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }

    private void registerSmsReceiver() {
        // This guard keeps a second resume from registering another receiver; the field is reset
        // on pause so the next resume registers again.
        if (smsReceiver == null) {
            smsReceiver = new SmsCodeReceiver();
            IntentFilter intentFilter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
            // Priority 1001 orders this receiver ahead of lower-priority receivers of the same
            // ordered broadcast.
            intentFilter.setPriority(1001);
            getActivity().registerReceiver(smsReceiver, intentFilter);
        }
    }

    private void unregisterSmsReceiver() {
        if (smsReceiver != null) {
            getActivity().unregisterReceiver(smsReceiver);
            smsReceiver = null;
        }
    }

    /**
     * Pulls candidate codes from incoming SMS and feeds them either to the input or to the pending
     * queue.
     */
    class SmsCodeReceiver extends BroadcastReceiver {
        private SmsCodeReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only RESULT_OK is parsed; the other listed result codes are only logged.
            switch (getResultCode()) {
                case Activity.RESULT_OK: {
                    Object[] pdus = (Object[]) intent.getExtras().get("pdus");
                    if (pdus != null && pdus.length > 0) {
                        // Only the first PDU is decoded, so in a multi-part message only the first
                        // part's text is searched.
                        SmsMessage msg = SmsMessage.createFromPdu((byte[]) pdus[0]);
                        if (msg != null) {
                            String sender = msg.getOriginatingAddress();
                            String body = msg.getMessageBody();
                            if (!TextUtils.isEmpty(body)) {
                                Scanner scanner = new Scanner(body);
                                // Splitting on runs of non-digits leaves the digit runs. For
                                // example, "Code 123456, valid 10 min" yields "123456" and "10",
                                // and with a configured length of 6 only "123456" is kept.
                                scanner.useDelimiter("\\D+");
                                while (scanner.hasNext()) {
                                    String chunk = scanner.next();
                                    int maxCodeLength = getResources().getInteger(R.integer.activation_code_max_length);
                                    if (chunk.length() == maxCodeLength) { // 1st code will trigger code verifying
                                        Log.d(TAG, "Sender: " + sender);
                                        // The first match fills the input and starts verification;
                                        // later matches, in this message or in later ones, wait in
                                        // pendingSmsCodes.
                                        if (codeAutoFilled) {
                                            pendingSmsCodes.add(chunk);
                                        } else {
                                            codeAutoFilled = true;
                                            verifyCodeInput.setText(chunk);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
                case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                    Log.d(TAG, "Generic failure");
                    break;
                case SmsManager.RESULT_ERROR_NO_SERVICE:
                    Log.d(TAG, "No service");
                    break;
                case SmsManager.RESULT_ERROR_NULL_PDU:
                    Log.d(TAG, "Null PDU");
                    break;
                case SmsManager.RESULT_ERROR_RADIO_OFF:
                    Log.d(TAG, "Radio off");
                    break;
            }
        }
    }

}
