/*
 * Finishes setting up a number passed in the launching intent and then waits for the user to
 * continue. On first creation it stores the number under the owning uuid and copies the owner's
 * thumbnail, name and picture URLs to it. It then submits a profile through SubmitProfileRequest.
 * The result comes back as message 114 on MyHandler, and handleSubmitResult reads it from a static
 * payload that every instance shares. On success the profile fields are written locally for the
 * number; on failure a toast is shown. A progress dialog with id 1100 covers the wait from
 * registerAccount until either outcome dismisses it.
 */
package com.dalmemex.client.app.account.chaatznumber;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitProfileRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;

public class AutoRegDalmemexNumberActivity extends BaseActivity implements MyHandler.Callback {
    /**
     * Static, so a screen recreated in the same process can reattach its own handler in onCreate
     * and still receive the result of a request that an earlier instance started.
     */
    static private AsyncRequest.Payload payload = new AsyncRequest.Payload();

    private final int errorDialogId = 101;
    private final String facebookRegType = "facebook";
    private final String phoneRegType = "phone";

    /**
     * Delivers messages to handleMessage on this instance; it is stored in payload.handler before
     * a request starts.
     */
    private MyHandler handler = new MyHandler(this);
    private Button actionButton;
    private TextView subtitleView;
    private String uuid = null;
    private String dalmemexNumber = null;
    private String profileName;
    /**
     * Read from the owner uuid in registerAccount. They are sent with the profile, and
     * onUpdateSuccess then stores them for the new number.
     */
    private String profilePicUrl = "";
    private String profilePicPreviewUrl = "";
    private TextView warningView;
    /**
     * Only the value "facebook" changes the screen; any other value leaves the default texts.
     */
    private String regType = "phone";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_automated_registration_activity);

        Log.d("AutoRegDalmemexNumberActivity", "onCreate");

        warningView = (TextView) findViewById(R.id.text_warning);
        warningView.setVisibility(View.GONE);

        subtitleView = (TextView) findViewById(R.id.text_subtitle);

        actionButton = (Button) findViewById(R.id.button_continue);
        findViewById(R.id.text_warning).setVisibility(View.GONE);

        actionButton.setText(getResources().getString(R.string.label_tab_msg));
        Intent registrationAccountIntent = getIntent();

        // The owning account whose name, thumbnail, picture URLs and country are copied to the new
        // number.
        uuid = registrationAccountIntent.getStringExtra("uuid");
        if (null != registrationAccountIntent) {
            dalmemexNumber = registrationAccountIntent.getStringExtra("dalmemex_number");
            Log.d("AutoRegDalmemexNumberActivity", "mUuid : ", dalmemexNumber);
            // get registration type
            regType = registrationAccountIntent.hasExtra(phoneRegType)?registrationAccountIntent.getStringExtra(phoneRegType):phoneRegType;
            Log.d("AutoRegDalmemexNumberActivity","mRegType====>>>>>"+regType);
            // For facebook registration with no enabled visible phone numbers, one warning is
            // chosen. In India with at least one contact it is the earn-money text; in India with
            // zero contacts it is the change-country text; elsewhere it is the china text.
            if (regType.equals(facebookRegType)) {
                if(AccountsUtils.getEnabledVisiblePhoneNums(this).size()==0){
                    if(CountryUtils.isIndia(this)){
                        int numOfContact = WalletUtils.getnumOFContact(this);
                        Log.d("AutoRegDalmemexNumberActivity","numOfContact >>>>>>>>>>>>>"+numOfContact);
                        if (numOfContact > 0) {
                            warningView.setVisibility(View.VISIBLE);
                            int canEarnMoney = WalletUtils.getCanEarnMoney(this);
                            // The earn amount fills the string's format placeholder, so a value of
                            // 50 yields the alert text with 50 inserted.
                            String warningText = String.format(getResources().getString(R.string.alert_invite_friend_already_use), canEarnMoney);
                            warningView.setText(warningText);
                        } else {
                            warningView.setVisibility(View.VISIBLE);
                            warningView.setText(getResources().getString(R.string.attension_change_country));
                        }
                    }else {
                        warningView.setVisibility(View.VISIBLE);
                        warningView.setText(getResources().getString(R.string.attension_china));
                    }

                    actionButton.setText(getResources().getString(R.string.label_tab_msg));
                    subtitleView.setText(getResources().getString(R.string.label_invite_facebookFriend));
                }
            }

        }

        // Registration starts once, when the layout is first ready. It needs dalmemex_number from
        // the intent. A screen recreated in the same process takes over the pending result, with
        // the picture URLs that onUpdateSuccess stores; after a process restart nothing is pending,
        // so it registers again.
        if (null == savedInstanceState || null == payload.handler) {
            registerAccount();
        } else {
            // Takes over the pending result: message 114 now reaches this instance rather than the
            // destroyed one. The URL fields start empty on recreation, so they are reread from the
            // owner for onUpdateSuccess to store.
            payload.handler = handler;
            profilePicPreviewUrl = AccountsUtils.getProfilePicPreviewURL(this, uuid);
            profilePicUrl = AccountsUtils.getProfilePicURL(this, uuid);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        Log.d("AutoRegDalmemexNumberActivity", "onRestoreInstanceState(", savedState, ")");
        super.onRestoreInstanceState(savedState);
        // Runs after onCreate, so these saved values replace the ones onCreate read from the
        // intent; the decision to register again has already been made by then.
        dalmemexNumber = savedState.getString("dalmemex_number");
        uuid = savedState.getString("uuid");

        profileName = savedState.getString("NAME");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Log.d("AutoRegDalmemexNumberActivity", "onSaveInstanceState()");
        super.onSaveInstanceState(outState);
        outState.putString("dalmemex_number", dalmemexNumber);
        outState.putString("uuid", uuid);
        // profileName is filled in only by onUpdateSuccess, so it is null here until a submit has
        // succeeded.
        outState.putString("NAME", profileName);
    }

    public void onClick(View view) {
        Log.d("AutoRegDalmemexNumberActivity", "onClick(", view.getId(), ")");
        switch (view.getId()) {
            case R.id.button_continue:
                // Clears the back stack and opens the tab screen; finish also closes this screen,
                // since the back button does nothing here.
                NavigationUtils.finishAllAndStartTabFragmentActivity(this);
                finish();
                break;
        }
    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int dialogId, Bundle arguments) {
        final Dialog dialog;
        switch (dialogId) {
            case errorDialogId:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_dialog_alert_holo_light);
                builder.setTitle(R.string.title_registration_error);
                builder.setMessage(R.string.alert_message_registration_error);
                builder.setNeutralButton(R.string.button_label_ok, null);
                dialog = builder.create();
                break;
            // The progress dialog is built by BaseActivity from the bundle passed to showDialog.
            case 1100:
                dialog = onCreateProgressDialog(arguments);
                break;
            default:
                // Any other id falls back to the single-argument framework version.
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int dialogId, Dialog dialog, Bundle arguments) {
        Log.d("AutoRegDalmemexNumberActivity", "onPrepareDialog(", dialogId, ")");
        super.onPrepareDialog(dialogId, dialog, arguments);
        switch (dialogId) {
            case 1100:
                // Applies the arguments each time the progress dialog is shown, not only when it
                // is first built.
                onPrepareProgressDialog(dialog, arguments);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // back navigation is disabled on this screen
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // 114 is the code given to SubmitProfileRequest.start, so only submit results are
            // handled here.
            case 114: {
                handleSubmitResult();
                break;
            }
        }
    }

    private void registerAccount() {
        // Shown before any work starts; onUpdateSuccess and onUpdateFailure dismiss it.
        showDialog(1100);

        DalmemexSessionManager sessionMgr = DalmemexSessionManager.getInstance();
        sessionMgr.login();

        Log.d("AutoRegDalmemexNumberActivity", "mDalmemexNumber : ", dalmemexNumber);
        // Only numbers beginning with "*" are registered. For example, "*fb…" passes this check,
        // and onUpdateSuccess also copies the owner's country to it.
        if (dalmemexNumber.startsWith("*")) {
            AccountsUtils.addDalmemexNumber(this, dalmemexNumber, uuid);
            AccountsUtils.updateAccountStatus(this, dalmemexNumber, 1, true);

            profilePicPreviewUrl = AccountsUtils.getProfilePicPreviewURL(this, uuid);
            profilePicUrl = AccountsUtils.getProfilePicURL(this, uuid);

            Bitmap thumbnail = AccountsUtils.getThumbnail(this, uuid);
            if (null != thumbnail) {
                // ARGB_8888 thumbnails are saved as PNG, which keeps the alpha channel. Other
                // configs are saved as JPEG at quality 70; Android ignores the quality value for
                // PNG.
                Bitmap.CompressFormat compressFormat = (Bitmap.Config.ARGB_8888.equals(thumbnail.getConfig())) ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
                if (Bitmap.CompressFormat.JPEG == compressFormat) {
                    AccountsUtils.saveThumbnail(this, dalmemexNumber, ImageUtil.encodeToJpegBytes(thumbnail, 70).toByteArray());
                } else if (Bitmap.CompressFormat.PNG == compressFormat) {
                    AccountsUtils.saveThumbnail(this, dalmemexNumber, ImageUtil.encodeToPNGBytes(thumbnail, 70).toByteArray());
                }
            }

            String defaultName = AccountsUtils.getProfileName(this, uuid);
            String defaultStatus = getString(R.string.default_status_message);
            // Sends the default status and "[]" as the voice URL, and asks for exit_on_done.
            submitProfileToServer(dalmemexNumber, defaultName, defaultStatus, profilePicUrl, profilePicPreviewUrl, "[]", true);
        }
    }

    private void submitProfileToServer(String dalmemexNumber, String name, String status, String picUrl, String previewUrl, String voiceUrl, boolean exitOnDone) {
        Log.d("AutoRegDalmemexNumberActivity", "updateToServer", "EnableAccount : ", AccountsUtils.isEnabledAccount(this, dalmemexNumber));
        // A disabled number never reaches the server; it goes straight to the failure path, which
        // dismisses the dialog.
        if (AccountsUtils.isEnabledAccount(this, dalmemexNumber)) {
            // The handler must be set before start, so that the result message has a target.
            payload.handler = handler;
            SubmitProfileRequest.start(this, payload, 114, dalmemexNumber, name, status, picUrl, previewUrl, voiceUrl, exitOnDone);
        } else {
            onUpdateFailure();
        }
    }

    private void handleSubmitResult() {
        // The bundle is held in a local before the shared payload is reset for the next request. A
        // null bundle, or one without "success", counts as failure because getBoolean defaults to
        // false.
        Bundle data = payload.bundle;
        payload.reset();
        if (null != data && data.getBoolean("success")) {
            onUpdateSuccess();
        } else {
            onUpdateFailure();
        }
    }

    private void onUpdateSuccess() {
        // The owner's current name is copied to the number and also kept in profileName for
        // onSaveInstanceState.
        profileName = AccountsUtils.getProfileName(this, uuid);
        Log.d("AutoRegDalmemexNumberActivity", "doUpdateSuccess() mDalmemexNumber : ", dalmemexNumber, "mChaatNumberName : ", profileName);
        AccountsUtils.setProfileName(this, dalmemexNumber, profileName);
        AccountsUtils.setProfileStatus(this, dalmemexNumber, getString(R.string.default_status_message));
        // The current time is stored alongside the URLs sent to the server, marking when these
        // pictures were set.
        AccountsUtils.setProfilePicURLs(this, dalmemexNumber, profilePicUrl, profilePicPreviewUrl, System.currentTimeMillis());
        AccountsUtils.setDalmemexConnect(this, dalmemexNumber, 2);

        // Facebook-based numbers inherit the country of the owning account
        if (dalmemexNumber.startsWith("*fb")) {
            String accountCountry = AccountsUtils.getAccountCountry(this, uuid);
            AccountsUtils.setAccountCountry(this, dalmemexNumber, accountCountry);
        }

        // Links the number to its owning uuid after every profile field has been written.
        AccountsUtils.updateDalmemexNunOwner(this, dalmemexNumber, uuid);
        // The dialog is dismissed last, so it stays up until all local writes are done.
        tryDismissDialog(1100);
    }

    private void onUpdateFailure() {
        // There is no retry. The screen stays open with the toast, and the continue button still
        // leads on to the tab screen.
        tryDismissDialog(1100);
        Toast.makeText(getBaseContext(), getBaseContext().getString(R.string.update_profile_fail_message), Toast.LENGTH_LONG).show();
        Log.e("AutoRegDalmemexNumberActivity", "Server error. Cannot setProfile.");
    }
}
