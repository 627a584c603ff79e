/*
 * Shows the confirmation step between number entry and SMS code entry. For a returning user
 * (new_user false) it fills a welcome view with name and photo; a new user skips straight to the
 * proceed step. Continue checks the network, may explain the SMS permission, then asks the user to
 * confirm sending a verification SMS. The server reply arrives on the handler, and either success
 * or a 403 leads to the proceed step. Proceeding stores the number as pending in default shared
 * preferences and opens the SMS code page with a 30-second call-me countdown.
 */
package com.dalmemex.client.app.login;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.widget.view.ExtendedImageView;
import com.dalmemex.edge.request.VerificationSmsRequest;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Network;

import java.net.HttpURLConnection;

public class UserConfirmFragment extends BaseRegFragment implements View.OnClickListener, MyHandler.Callback {
    /**
     * Message codes routed through the handler to handleMessage; proceedWhat is also sent directly
     * to skip the SMS request.
     */
    private final int verifySmsWhat = 1000;
    private final int proceedWhat = 1001;
    private TextView welcomeText, descriptionText;
    private ExtendedImageView profileIcon;
    private View continueButton, backButton, container;
    private String countryCode, nationalNumber;
    private MyHandler handler = new MyHandler(this);

    /**
     * needVerify is stored under new_user; when it is true, handlePageSelected skips the
     * confirmation view entirely.
     */
    public static Bundle createBundle(String countryCode, String number, String name, String profilePic, boolean needVerify) {
        Bundle bundle = new Bundle();
        bundle.putString("country_code", countryCode);
        bundle.putString("national_number", number);
        bundle.putString("NAME", name);
        bundle.putString("profile_pic", profilePic);
        bundle.putBoolean("new_user", needVerify);
        return bundle;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reg_user_confirm, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        welcomeText = (TextView) view.findViewById(R.id.welcome);
        descriptionText = (TextView) view.findViewById(R.id.desc2);
        profileIcon = (ExtendedImageView) view.findViewById(R.id.profile_icon);
        continueButton = view.findViewById(R.id.btn_continue);
        continueButton.setOnClickListener(this);
        backButton = view.findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        container = view.findViewById(R.id.container);
        // Hidden until handlePageSelected fills it for a returning user, so a new user, who is
        // moved on at once, never sees empty fields.
        container.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void handlePageSelected(@NonNull Bundle args) {
        countryCode = args.getString("country_code");
        nationalNumber = args.getString("national_number");
        boolean needVerify = args.getBoolean("new_user");
        if (needVerify) {
            // Posting instead of calling directly runs the proceed step after this method returns,
            // and lets handleMessage drop it if the page is no longer visible.
            handler.sendEmptyMessage(proceedWhat);
        } else {
            String name = args.getString("NAME");
            String icon = args.getString("profile_pic");
            welcomeText.setText(getString(R.string.reg_user_confirm_welcome, name));
            descriptionText.setText(getString(R.string.reg_user_confirm_desc2, name));
            profileIcon.load(icon);
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void handleBackPressed() {
        if (getActivity() != null) {
            // Returns to number entry with no arguments.
            gotoPage(RegistrationActivity.PHONE_NUMBER_INPUT_PAGE, null);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
                handleBackPressed();
                break;
            case R.id.btn_continue:
                //Verify sms;
                if (!Network.isConnected(getContext())) {
                    showNoNetworkDialog();
                    return;
                }

                // PERMISSION_REQUEST_GOOD_FOR_LOGIN pairs with target btn_continue in both permission callbacks.
                // Accepting or declining the explanation, and granting or denying the permission,
                // all still lead to the SMS request dialog.
                if (RunTimePermissionHelper.shouldShowExplanationDialog(getContext(), RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_LOGIN)) {
                    // Positive starts the permission request, whose granted and failed callbacks
                    // both call requestSmsVerification; negative goes to it directly.
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_LOGIN, R.id.btn_continue);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                    requestSmsVerification();
                                    break;
                            }
                        }
                    };
                    RunTimePermissionHelper.showExplanationDialog(UserConfirmFragment.this, "permission_sms", listener);
                } else {
                    requestSmsVerification();
                }
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (isDetached() || !isVisible()){
            return;
        }

        switch (msg.what) {
            case verifySmsWhat:
                dismissProgressDialog();
                Bundle bundle = msg.getData();
                if (bundle.getBoolean("is_scs")) {
                    handler.sendEmptyMessage(proceedWhat);
                } else if (bundle.getBoolean("ioe")) {
                    showNoNetworkDialog();
                } else {
                    int code = bundle.getInt("code");
                    // A 403 from the SMS request still moves on to the code page, the same as
                    // success; any other code shows the server error dialog.
                    if (code == HttpURLConnection.HTTP_FORBIDDEN) {
                        handler.sendEmptyMessage(proceedWhat);
                    } else {
                        showServerErrorDialog();
                    }
                }
                break;
            case proceedWhat:
                //save pending phone number
                PreferenceManager.getDefaultSharedPreferences(getContext())
                        .edit()
                        .putString("pending_country_code", countryCode)
                        .putString("pending_national_number", nationalNumber)
                        .apply();

                // The pending keys are cleared by SmsCodeVerifyFragment on successful auth or on
                // cancel; 30 is the initial call-me countdown in seconds.
                gotoPage(RegistrationActivity.SMS_CODE_VERIFY_PAGE, SmsCodeVerifyFragment.createBundle(countryCode, nationalNumber, 30));
                break;
        }
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int target) {
        // Both permission callbacks act only on this request code paired with the continue button
        // id that was passed to checkPermission.
        if (requestCode == RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_LOGIN && target == R.id.btn_continue) {
            requestSmsVerification();
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int target) {
        if (requestCode == RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_LOGIN && target == R.id.btn_continue) {
            requestSmsVerification();
        }
    }

    private void requestSmsVerification() {
        // Copied into finals for the dialog listener, so the values at dialog creation are the
        // ones sent.
        final String code = countryCode;
        final String number = nationalNumber;
        DialogHelper.getAlertBuilder(getContext())
                .setTitle(R.string.dlg_reg_sms_request_title)
                .setMessage(getString(R.string.dlg_reg_sms_request_message, "+" + code + number))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showProgressDialog();
                        new VerificationSmsRequest(handler, verifySmsWhat, code + number).sendRequest();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .create().show();
    }
}
