/*
 * Collects the country calling code and national number for registration, asks the server to send
 * a verification SMS and then moves to the code entry page. The number field and country code view
 * are checked 200 ms after each edit through MyHandler. Only a pair that passes that check is
 * copied into countryCode and nationalNumber, which the Next button, the SMS request and the saved
 * pending number all read. Next runs network, validity, registered-number and leading-zero checks
 * before a confirm dialog, whose Yes starts a permission check that posts sendSmsMsg whether it is
 * granted or denied. The reply in verifyResultMsg decides whether proceedMsg stores the pending
 * number and switches pages.
 */
package com.dalmemex.client.app.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.account.phonenumber.CountryCodeActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.VerificationSmsRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.Network;
import com.dalmemex.util.statics.StaticTracker;

import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.List;

public class PhoneNumberInputFragment extends BaseRegFragment implements View.OnClickListener, MyHandler.Callback {

    private TextView countryNameView;
    private TextView countryCodeView;

    private EditText numberInput;

    private View nextButton;

    /**
     * The last pair accepted by the delayed check. It stays null until a valid or staging test
     * number has been typed, and it is not cleared when later input turns invalid.
     */
    private String countryCode, nationalNumber;

    /**
     * The request code for CountryCodeActivity and the what values of messages this fragment posts
     * to itself through handler; each is handled in onActivityResult or handleMessage.
     */
    private final int
            countryCodeRequest              = 100,
            countryNameMsg                  = 1000,
            delayedCheckMsg                 = 1001,
            sendSmsMsg                      = 1002,
            verifyResultMsg                 = 1003,
            proceedMsg                      = 1004;

    /**
     * Delivers posted and delayed messages back to handleMessage, because this fragment is its
     * callback.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * Builds the args that handlePageSelected reads under the same two keys; either value may be
     * null, which sends handlePageSelected to its fallbacks.
     */
    public static Bundle createBundle(String countryCode, String nationalNumber) {
        Bundle bundle = new Bundle();
        bundle.putString("country_code", countryCode);
        bundle.putString("national_number", nationalNumber);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_phone_number_input, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        countryNameView = view.findViewById(R.id.country_name);
        countryNameView.setOnClickListener(this);
        countryCodeView = view.findViewById(R.id.country_code);
        view.findViewById(R.id.btn_country_code).setOnClickListener(this);

        numberInput = view.findViewById(R.id.number);
        numberInput.addTextChangedListener(textWatcher);

        nextButton = view.findViewById(R.id.btn_next);
        nextButton.setOnClickListener(this);
        nextButton.setEnabled(false);

        view.findViewById(R.id.btn_back).setOnClickListener(this);
    }

    /**
     * Prefill order is the country code from args, then the device's own number if it starts with
     * "+", split into calling code and national number, then the saved default_ccc preference or
     * "1" with an empty number.
     */
    @Override
    protected void handlePageSelected(@NonNull Bundle args) {
        String countryCode = args.getString("country_code");
        String nationalNumber = args.getString("national_number");

        if (TextUtils.isEmpty(countryCode)) {
            String number = MyPhoneUtils.getDevicePhonNumber(getContext());
            if (!TextUtils.isEmpty(number) && number.startsWith("+")) {
                countryCode = String.valueOf(MyPhoneUtils.getCountryFromPhoneNumber(number));
                nationalNumber = MyPhoneUtils.getPhoneNumberFromInternationalFromat(number);
                // When parsing yields nothing, the args' values are restored, so an empty code
                // still falls through to the preference default below.
                if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(nationalNumber)) {
                    countryCode = args.getString("country_code");
                    nationalNumber = args.getString("national_number");
                }
                else if (isRegisteredNumber(countryCode, nationalNumber)) {
                    // A device number that already has an account keeps its country code but
                    // leaves the number field empty for the user to fill.
                    nationalNumber = "";
                }
            }
        }

        // default_ccc is written by onActivityResult when the user picks a country, so the last
        // chosen country is reused here.
        if (TextUtils.isEmpty(countryCode)) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
            countryCode = preferences.getString("default_ccc", "1");
            nationalNumber = "";
        }

        countryCodeView.setText(countryCode);
        countryNameView.setText(CountryUtils.getCountryNameByCcc(countryCode));
        // Setting the text fires textWatcher, so the prefilled pair is validated and the Next
        // button state is updated after the 200 ms delay.
        numberInput.setText(nationalNumber);
        numberInput.requestFocus();
    }

    @Override
    protected void handleBackPressed() {
        // ACTION_ADD_PHONE_NUMBER_ONLY ends registration; any other action returns to the entry
        // page.
        if (getActivity() != null) {
            if (getAction() == RegistrationActivity.ACTION_ADD_PHONE_NUMBER_ONLY) {
                finishRegistration();
            }
            else {
                gotoPage(RegistrationActivity.ENTRY_PAGE, null);
            }
        }
    }

    /**
     * For Next, an offline device gets a dialog. An invalid pair is let through only as a staging
     * test code, which skips the SMS and goes straight to proceedMsg. A registered number and then
     * a number starting with "0" each get their own dialog, and anything else goes to the SMS
     * confirm dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next: {
                StaticTracker.trackClickEvent(getContext(), "Click_Mobile_No");
                // Both waiting timers start at the click, even when a check below stops the flow.
                StaticTracker.startTrackTimeEvent(getContext(), "SMS_Waiting_Time");
                StaticTracker.startTrackTimeEvent(getContext(), "Call_Me_Waiting_Time");

                if (!Network.isConnected(getContext())) {
                    showNoNetworkDialog();
                    return;
                }

                // Reads the fields set by the delayed check rather than the views, so these are
                // the last pair that passed validation.
                String ccc = countryCode;
                String number = nationalNumber;

                if (!isValidNumber(ccc, number)) {
                    if (isStagingTestCode(ccc, number))
                        handler.sendEmptyMessage(proceedMsg);
                    else
                        showErrorDialog(R.string.reg_dlg_number_is_invalid);
                }
                else if (isRegisteredNumber(ccc, number)) {
                    showAlreadyRegisteredDialog();
                }
                else if (number != null && number.startsWith("0")) {
                    showErrorDialog(R.string.reg_dlg_number_contains_leading_zero);
                }
                else {
                    showSmsConfirmDialog(ccc, number);
                }
                break;
            }
            case R.id.btn_country_code: {
                StaticTracker.trackClickEvent(getContext(), "Click_Country_Code");
                // The chosen country comes back in onActivityResult under countryCodeRequest.
                startActivityForResult(new Intent(getContext(), CountryCodeActivity.class), countryCodeRequest);
                break;
            }
            case R.id.btn_back: {
                handleBackPressed();
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case countryCodeRequest: {
                if (resultCode == Activity.RESULT_OK) {
                    // The result is an index into CountryUtils' country list; -1 means the extra
                    // was missing, and then nothing changes.
                    int index = data.getIntExtra("result", -1);
                    if (index >= 0) {
                        String iso = CountryUtils.getIsoNameByIndex(index);
                        String ccc = CountryUtils.getCccByIndex(index);

                        // Write the new default preference settings
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
                        // Persists the choice; default_ccc is what handlePageSelected falls back
                        // on the next time the page opens without a code.
                        preferences.edit()
                                .putString("default_country", iso)
                                .putString("default_ccc", ccc)
                                .apply();

                        countryCodeView.setText(ccc);
                        // countryNameMsg updates the name label and then falls through into the
                        // delayed check, so the typed number is revalidated against the new code
                        // at once.
                        handler.sendEmptyMessage(countryNameMsg);
                        numberInput.requestFocus();
                    }
                }
                break;
            }
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        @Override
        public void afterTextChanged(Editable s) {
            // Each edit cancels any pending check and reposts it, so validation runs once, 200 ms
            // after the last keystroke.
            handler.removeMessages(delayedCheckMsg);
            handler.sendEmptyMessageDelayed(delayedCheckMsg, 200);
        }
    };

    @Override
    public void handleMessage(Message msg) {
        // Messages that arrive while the fragment is detached or hidden are dropped, network
        // replies included, so no dialog or page change happens then.
        if (isDetached() || !isVisible()) return;

        switch (msg.what) {
            case countryNameMsg: {
                if (countryCodeView != null && countryNameView != null) {
                    String ccc = countryCodeView.getText().toString();
                    String newCountry = CountryUtils.getCountryNameByCcc(ccc);
                    countryNameView.setText(newCountry);
                }
            }
            // Reached directly and also by fall-through from countryNameMsg. Next is enabled only
            // when the pair is a valid number or a staging test code, and only such a pair
            // replaces countryCode and nationalNumber.
            case delayedCheckMsg: {
                if (countryCodeView != null && numberInput != null && nextButton != null) {
                    CharSequence code = countryCodeView.getText();
                    Editable num = numberInput.getText();
                    boolean isValid = false;

                    if (code != null && num != null) {
                        String ccc = code.toString();
                        String number = num.toString();

                        isValid = isStagingTestCode(ccc, number)
                                || isValidNumber(ccc, number);

                        Log.d(TAG, "(" + ccc + ") (" + number + ") " + isValid);

                        if (isValid) {
                            countryCode = ccc;
                            nationalNumber = number;
                        }
                    }
                    nextButton.setEnabled(isValid);
                }
                break;
            }
            case sendSmsMsg: {
                showProgressDialog();
                // The request carries the calling code and national number joined with no "+" or
                // separator, so "1" and "5551234567" give "15551234567". Its reply arrives as
                // verifyResultMsg.
                new VerificationSmsRequest(handler, verifyResultMsg, countryCode + nationalNumber)
                        .sendRequest();
                break;
            }
            // A success or an HTTP 403 reply both advance to code entry; an I/O failure shows the
            // offline dialog and any other code shows the server error dialog.
            case verifyResultMsg: {
                dismissProgressDialog();
                Bundle data = msg.getData();
                if (data.getBoolean("is_scs")) {
                    handler.sendEmptyMessage(proceedMsg);
                }
                else if (data.getBoolean("ioe")) {
                    showNoNetworkDialog();
                }
                else {
                    int code = data.getInt("code");
                    if (code == HttpURLConnection.HTTP_FORBIDDEN)
                        handler.sendEmptyMessage(proceedMsg);
                    else
                        showServerErrorDialog();
                }
                break;
            }
            case proceedMsg: {
                // The pending pair is saved before the page switch, so it outlives this fragment.
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putString("pending_country_code", countryCode)
                        .putString("pending_national_number", nationalNumber)
                        .apply();

                gotoPage(RegistrationActivity.SMS_CODE_VERIFY_PAGE, SmsCodeVerifyFragment.createBundle(
                        countryCode, nationalNumber,
                        30)
                );
                break;
            }
        }
    }

    /**
     * PERMISSION_REQUEST_GOOD_FOR_LOGIN and btn_phone_number are the values passed to
     * checkPermission by the SMS confirm dialog.
     */
    @Override
    public void onRequestPermissionGranted(int requestCode, int viewId) {
        if (requestCode == RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_LOGIN
                && viewId == R.id.btn_phone_number) {
            handler.sendEmptyMessage(sendSmsMsg);
        }
    }

    /**
     * A denied permission posts sendSmsMsg just as a grant does, so the SMS request goes out
     * either way.
     */
    @Override
    public void onRequestPermissionFailed(int requestCode, int viewId) {
        if (requestCode == RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_LOGIN
                && viewId == R.id.btn_phone_number) {
            handler.sendEmptyMessage(sendSmsMsg);
        }
    }

    /**
     * Calling codes for which isStagingTestCode can accept a number that fails normal validation.
     */
    private List<String> stagingAllowedCountryCodes = Arrays.asList("852", "91");

    /**
     * True only on the staging server, for a listed calling code, with a number at least
     * activation_code_max_length long that starts with "00". Such input enables Next and skips the
     * SMS request.
     */
    private boolean isStagingTestCode(String ccc, String number) {
        return ChatServer.STAGE == ChatServer.STAGE_STAGING
                && stagingAllowedCountryCodes.contains(ccc)
                && number != null
                && number.length() >= getResources().getInteger(R.integer.activation_code_max_length)
                && number.startsWith("00");
    }

    /**
     * Validation uses the international form, so code "1" and number "5551234567" are checked as
     * "+15551234567".
     */
    private boolean isValidNumber(String ccc, String number) {
        String phoneNumber = "+" + ccc + number;
        return MyPhoneUtils.isValidPhoneNumber(phoneNumber);
    }

    /**
     * Unlike isValidNumber, the lookup key has no leading "+", so the same pair is looked up as
     * "15551234567".
     */
    private boolean isRegisteredNumber(String ccc, String number) {
        String phoneNumber = ccc + number;
        return AccountManager.getInstance().isNumberRegisterBefore(phoneNumber);
    }

    /**
     * Yes asks for the login permission tagged with btn_phone_number, and the permission callbacks
     * then post sendSmsMsg; No only closes the dialog.
     */
    private void showSmsConfirmDialog(String ccc, String number) {
        DialogHelper.getAlertBuilder(getContext())
                .setTitle(R.string.dlg_reg_sms_request_title)
                .setMessage(getString(R.string.dlg_reg_sms_request_message, "+" + ccc + " " + number))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_LOGIN,
                                R.id.btn_phone_number);
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create()
                .show();
    }

    /**
     * OK clears the number field, which reruns the delayed check through textWatcher.
     */
    private void showAlreadyRegisteredDialog() {
        DialogHelper.getAlertBuilder(getContext())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.reg_dlg_cannot_register_title)
                .setMessage(R.string.reg_dlg_number_is_registered)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (numberInput != null) numberInput.setText("");
                    }
                })
                .create()
                .show();
    }

    /**
     * Shared by the invalid-number and leading-zero cases; OK only dismisses it.
     */
    private void showErrorDialog(@StringRes int message) {
        DialogHelper.getAlertBuilder(getContext())
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.reg_dlg_cannot_register_title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create()
                .show();
    }
}
