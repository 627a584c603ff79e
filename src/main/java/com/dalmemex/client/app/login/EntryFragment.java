/*
 * First registration page, offering Facebook or phone-number sign-up and a link to the terms.
 * Facebook sign-up runs as a chain of handler messages. msgStartLogin fetches the Facebook profile
 * and msgRequestProfile loads the account profile. msgProfileLoaded fills a missing name and image
 * from Facebook, possibly downloading and re-uploading the Facebook picture, then opens the
 * profile update page. Failures end in msgRegistrationFailed, which closes the progress dialog and
 * re-enables the Facebook button. Phone sign-up only moves to the phone number page.
 * FacebookManager callbacks are registered in onViewCreated and removed in onDestroyView.
 */
package com.dalmemex.client.app.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.edge.request.FileDownloadRequest;
import com.dalmemex.edge.request.PutProfileImageRequest;
import com.dalmemex.edge.response.ProfileImageResponse;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;
import com.dalmemex.util.statics.StaticTracker;

import java.io.File;

public class EntryFragment extends BaseRegFragment implements View.OnClickListener
        , MyHandler.Callback, FacebookManager.Callback {
    private FacebookManager facebookManager = FacebookManager.getInstance();
    private MyHandler handler = new MyHandler(this);
    /**
     * Each code is one step of the login chain. The async requests reply to the handler with the
     * code they were given, and handleMessage picks the next step from it.
     */
    private final int msgStartLogin = 100;
    private final int msgRequestProfile = 101;
    private final int msgProfileLoaded = 102;
    private final int msgImageDownloaded = 103;
    private final int msgImageUploaded = 104;
    private final int msgRegistrationFailed = 105;
    private TextView facebookButton;
    /**
     * Kept while the Facebook picture is downloaded and uploaded, because those replies carry only
     * a file or a URL. They are read back when the upload reply arrives.
     */
    private String pendingDisplayName, pendingStatusMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reg_entry, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        facebookManager.registerCallback(this);
        facebookButton = (TextView) view.findViewById(R.id.btn_facebook);
        facebookButton.setOnClickListener(this);
        view.findViewById(R.id.btn_phone_number).setOnClickListener(this);
        TextView signUPText = (TextView) view.findViewById(R.id.sign_up_page_string);

        String termsAndconditions = getString(R.string.terms_and_conditions);
        String signUPStr = getString(R.string.sign_up_page_string, termsAndconditions);
        SpannableString spannableString = new SpannableString(signUPStr);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                String url = getString(R.string.splashActivity_terms_link);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app to open the link, the click only logs the error.
                    e.printStackTrace();
                }
            }
        };
        // the terms text at the end of the sentence opens the terms link
        spannableString.setSpan(clickableSpan, signUPStr.length() - termsAndconditions.length(), signUPStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        signUPText.setText(spannableString);
        signUPText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    protected void handlePageSelected(@NonNull Bundle bundle) {
        // For ACTION_FIRST_TIME with an existing Facebook session, the chain starts without a
        // click. The button is disabled so a second login cannot start.
        final int action = getAction();
        switch (action) {
            case RegistrationActivity.ACTION_FIRST_TIME:
                if (facebookManager.isLoggedIn()) {
                    showProgressDialog();
                    facebookButton.setEnabled(false);
                    handler.sendEmptyMessage(msgStartLogin);
                }
                break;
        }
    }

    @Override
    protected void handleBackPressed() {
        if (getActivity() != null) {
            getActivity().finish();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onViewCreated, so login results stop reaching this
        // fragment once its view is gone.
        facebookManager.unregisterCallback(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results for a Facebook request code show the progress dialog and go to
        // facebookManager. Other results are not forwarded.
        if (facebookManager.isFacebookRequestCode(requestCode) && resultCode == Activity.RESULT_OK) {
            showProgressDialog();
            facebookManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onFacebookLoginResult(final boolean success, String id, String token) {
        if (handler != null) {
            Log.d(TAG, "onFacebookLoginResult()\nsuccess=" + success
                                + "\nid=" + id);
            // The result is posted to the handler so the UI work runs there, and it is checked
            // again for visibility because it may arrive after the page is left.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (isDetached() || !isVisible()) {
                        return;
                    }
                    if (success) {
                        handler.sendEmptyMessage(msgStartLogin);
                    } else {
                        showServerErrorDialog();
                        handler.sendEmptyMessage(msgRegistrationFailed);
                    }
                }
            });
        }
    }

    @Override
    public void onFacebookLogoutResult(boolean success, String message) {
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_facebook:
                // The click is tracked before the connectivity check, so clicks made offline are
                // counted too.
                StaticTracker.trackClickEvent(getContext(), "Click_Facebook", true);
                if (!Network.isConnected(getContext())) {
                    showNoNetworkDialog();
                } else if (RunTimePermissionHelper.shouldShowExplanationDialog(getContext(), RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_USING_DALMEMEX)) {
                    RunTimePermissionHelper.showExplanationDialog(this
                            , "permission_using_dalmemex"
                            , new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_USING_DALMEMEX, R.id.btn_facebook);
                                            break;
                                        case DialogInterface.BUTTON_NEGATIVE:
                                            loginWithFacebook();
                                            break;
                                    }
                                }
                            });
                } else {
                    loginWithFacebook();
                }
                break;
            case R.id.btn_phone_number:
                StaticTracker.trackClickSMSEvent(getContext());
                if (!Network.isConnected(getContext())) {
                    showNoNetworkDialog();
                } else {
                    gotoPhoneNumberPage();
                }
                break;
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (isDetached() || !isVisible()) { return; }
        switch (msg.what) {
            case msgStartLogin: {
                // The reply arrives as msgRequestProfile, and getMyProfile then replies with
                // msgProfileLoaded. Both steps ignore the message contents and read results from
                // the managers.
                facebookManager.requestMyProfile(handler, msgRequestProfile);
                break;
            }
            case msgRequestProfile: {
                AccountManager.getInstance().getMyProfile(handler, msgProfileLoaded, true);
                break;
            }
            case msgProfileLoaded: {
                // Values from the account profile win, and Facebook only fills the ones that are
                // empty.
                AccountInfo info = AccountManager.getInstance().getAccountInfo();
                String displayName = info.getDisplayName();
                String profileImageUrl = info.getProfileImageUrl();
                String statusMessage = info.getStatusMessage();
                if (facebookManager.isLoggedIn()) {
                    // get the name from facebook profile
                    if (TextUtils.isEmpty(displayName)) {
                        displayName = facebookManager.getName();
                    }
                    // use facebook profile image url
                    if (TextUtils.isEmpty(profileImageUrl)) {
                        // An 800 by 800 picture URL is requested. When one is returned, it is
                        // downloaded as jpg and this case ends early, so the page change and
                        // dialog dismissal wait for the upload reply.
                        profileImageUrl = facebookManager.getProfilePictureUrl(800, 800);
                        if (!TextUtils.isEmpty(profileImageUrl)) {
                            pendingDisplayName = displayName;
                            pendingStatusMessage = statusMessage;
                            new FileDownloadRequest(getContext()
                                            , handler, msgImageDownloaded
                                            , profileImageUrl, "jpg")
                                    .sendRequest();
                            break;
                        }
                    }
                }

                // Reached when Facebook is not logged in, when name and image were already
                // present, or when Facebook returned no picture URL.
                dismissProgressDialog();
                StaticTracker.trackRegisterEvent(getContext(), "Facebook_Register");
                gotoPage(RegistrationActivity.PROFILE_UPDATE_PAGE, ProfileUpdateFragment.createBundle(displayName, profileImageUrl, statusMessage));
                break;
            }
            case msgImageDownloaded: {
                // msg.obj holds the downloaded file path, and an empty path means the download
                // failed.
                String profilePath = (String) msg.obj;
                Log.d(TAG, "Downloaded to " + profilePath);
                if (TextUtils.isEmpty(profilePath)) {
                    handler.sendEmptyMessage(msgRegistrationFailed);
                } else {
                    new PutProfileImageRequest(handler, msgImageUploaded, new File(profilePath))
                            .sendRequest();
                }
                break;
            }
            case msgImageUploaded: {
                Bundle data = msg.getData();
                Object obj = msg.obj;
                File localImg;
                // The local copy is deleted whether or not the upload succeeded.
                if (obj != null && (localImg = (File) obj).exists()) {
                    boolean deleted = localImg.delete();
                    Log.d(TAG, "Deleted " + localImg + " " + deleted);
                }
                if (data.getBoolean("is_scs")) {
                    final String json = data.getString("body");
                    final ProfileImageResponse response = GsonHelper.fromJson(json, ProfileImageResponse.class);
                    String uploadedImageUrl = null;
                    // When the body does not parse to a response, the next page gets a null image
                    // URL.
                    if (response != null) {
                        uploadedImageUrl = response.profileImageUrl;
                        Log.d(TAG, "Uploaded to " + uploadedImageUrl);
                    }
                    dismissProgressDialog();
                    gotoPage(RegistrationActivity.PROFILE_UPDATE_PAGE
                            , ProfileUpdateFragment.createBundle(pendingDisplayName, uploadedImageUrl, pendingStatusMessage));
                    break;
                }

                if (data.getBoolean("ioe")) {
                    showNoNetworkDialog();
                } else {
                    showServerErrorDialog();
                }
                // After the error dialog, the failure message closes the progress dialog and
                // re-enables the button.
                handler.sendEmptyMessage(msgRegistrationFailed);
                break;
            }
            case msgRegistrationFailed: {
                dismissProgressDialog();
                if (facebookButton != null) {
                    // Undoes the disable from handlePageSelected so the user can retry.
                    facebookButton.setEnabled(true);
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, @IdRes int nativeView) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_USING_DALMEMEX:
                if (nativeView == R.id.btn_facebook || nativeView == R.id.btn_phone_number) {
                    continueAfterPermission(nativeView);
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int requestCode, @IdRes int nativeView) {
        switch (requestCode) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_GOOD_FOR_USING_DALMEMEX:
                if (nativeView == R.id.btn_facebook || nativeView == R.id.btn_phone_number) {
                    // still continue
                    continueAfterPermission(nativeView);
                }
                break;
        }
    }

    /**
     * Both sign-up buttons resume their normal action, whether the permission was granted or not.
     */
    private void continueAfterPermission(@IdRes int nativeView) {
        if (nativeView == R.id.btn_phone_number) {
            gotoPhoneNumberPage();
        } else
        if (nativeView == R.id.btn_facebook) {
            loginWithFacebook();
        }
    }

    private void loginWithFacebook() {
        // The outcome returns through the FacebookManager.Callback registered in onViewCreated.
        facebookManager.login(this);
    }

    private void gotoPhoneNumberPage() {
        // The phone number page is opened with no bundle.
        gotoPage(RegistrationActivity.PHONE_NUMBER_INPUT_PAGE, null);
    }
}
