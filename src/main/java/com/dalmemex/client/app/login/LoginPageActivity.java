/*
 * Runs the login page, offering Facebook login and Dalmemex Connect activation. Version checks and
 * connect activation are async requests whose results land in static payloads; onResume attaches
 * this activity's handler to them and onPause detaches it, and handleMessage then reads the
 * payload for the matching message id. Outside callbacks reach the activity's Facebook fields
 * through static accessors and call triggerUpdateUI once those fields are filled. Dialogs use the
 * managed showDialog flow: onCreateDialog builds each one once per id and onPrepareDialog fills in
 * per-show data from the bundle passed to showDialog.
 */
package com.dalmemex.client.app.login;

import com.dalmemex.client.R;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.dm.ReportUtils;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryLatestVersionRequest;
import com.dalmemex.request.SubmitActiveDalmemexConnectRequest;
import com.dalmemex.request.SubmitForceUpdateRequest;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.FaceBookUtils;
import com.dalmemex.util.GooglePlayUtil;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.Network;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import unnamed.FacebookLoginCallback;
import unnamed.ForceUpdateCancelListener;
import unnamed.PopupAccountClickListener;
import unnamed.NoticeOkListener;
import unnamed.ForceUpdateLinkListener;

/**
 * Login page offering Facebook login and Dalmemex Connect activation. Request results come back
 * through MyHandler as messages, identified by the message ids below.
 */
public class LoginPageActivity extends BaseActivity implements MyHandler.Callback {
    private static final String TAG = "LoginPageActivity";

    /**
     * Read permissions handed to the Facebook LoginButton in onCreate before its callback is
     * registered.
     */
    private static final List<String> readPermissions = Arrays.asList("public_profile", "contact_email", "user_friends", "email");

    private LoginButton fbLoginButton;
    private LinearLayout connectLayout;
    private FrameLayout connectFrame;

    // for command
    public static final int ACTION_NONE = 0x01;
    /**
     * Values of the "action" intent extra; activateDalmemexConnect picks its branch from them.
     */
    public static final int ACTION_ACTIVE_CC_ACCOUNT = 0x02;

    /**
     * Message ids are passed to the request starters and matched in handleMessage; dialog ids are
     * matched in onCreateDialog and onPrepareDialog.
     */
    private static final int checkUpdateMsgId = 105;
    public static final int activateConnectMsgId = 106;
    private static final int forceUpdateDialogId = 1008;
    private static final int noticeDialogId = 1009;
    private static final int popupDialogId = 1010;
    private static final int signupErrorDialogId = 1012;
    private static final int warningDialogId = 1013;
    /**
     * Static, so these payloads are shared by every instance; queryPayload and connectPayload are
     * created in onCreate and nulled in onDestroy, while updatePayload lives for the whole
     * process.
     */
    private static AsyncRequest.Payload queryPayload = null;
    private static AsyncRequest.Payload updatePayload = new AsyncRequest.Payload();
    private static AsyncRequest.Payload connectPayload = null;
    /**
     * Routes request results to handleMessage on this instance.
     */
    private MyHandler handler = new MyHandler(this);

    /**
     * Can return null after onDestroy has cleared the static field.
     */
    public static AsyncRequest.Payload getConnectPayload() {
        return connectPayload;
    }

    // command from external, it includes:
    // NONE=0x01: default, activated at first.
    // ACTION_ACTIVE_CC_ACCOUNT = 0x2:  activate dalmemex connect account
    private int launchCommand = ACTION_NONE;


    /**
     * Selects SubmitForceUpdateRequest when true, otherwise QueryLatestVersionRequest, in
     * checkForceUpdate.
     */
    protected boolean mUseNewForceUpdate = false; // this flag used to control
                                                  // use old or new
                                                  // forceUpdate interface

    private String fbAccessToken = "";  //token queried from facebook
    /**
     * Facebook profile fields are written through the static setters below and read by updateUI.
     */
    private String fbUserId = "";
    private String fbUserName = "";
    private String fbIconUrl = "";
    private String selectedOwnerUuid = "";
    private String fbEmail = "";
    private CallbackManager callbackManager;

    /**
     * Time in milliseconds before which no version check runs; it starts at 0, so the first check
     * is always due.
     */
    static long nextUpdateCheck = 0;


    /**
     * Enabled visible phone list taken once in onCreate; it drives the ACTION_ACTIVE_CC_ACCOUNT
     * branch of activateDalmemexConnect.
     */
    private ArrayList<String> dalmemexConnectAccounts = new ArrayList<String>();

    /**
     * Static accessors take the activity as an argument so other classes can read and write its
     * private fields; each setter returns the value it assigned.
     */
    public static String getFbUserId(LoginPageActivity activity) {
        return activity.fbUserId;
    }

    public static String setFbAccessToken(LoginPageActivity activity,
            String fbAccessToken) {
        return activity.fbAccessToken = fbAccessToken;
    }

    public static String getFbUserName(LoginPageActivity activity) {
        return activity.fbUserName;
    }

    public static String setFbUserId(LoginPageActivity activity, String fbUserId) {
        return activity.fbUserId = fbUserId;
    }

    public static String getFbIconUrl(LoginPageActivity activity) {
        return activity.fbIconUrl;
    }

    public static String setFbUserName(LoginPageActivity activity,
            String fbUserName) {
        return activity.fbUserName = fbUserName;
    }

    public static String setFbIconUrl(LoginPageActivity activity,
            String fbIconUrl) {
        return activity.fbIconUrl = fbIconUrl;
    }

    /**
     * Lets an outside callback run updateUI after it has stored the Facebook token and profile
     * fields.
     */
    public static void triggerUpdateUI(LoginPageActivity activity) {
        activity.updateUI();
    }

    public static String getFbEmail(LoginPageActivity activity) {
        return activity.fbEmail;
    }

    public static String setSelectedOwnerUuid(LoginPageActivity activity,
            String selectedOwnerUuid) {
        return activity.selectedOwnerUuid = selectedOwnerUuid;
    }

    public static String getSelectedOwnerUuid(LoginPageActivity activity) {
        return activity.selectedOwnerUuid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialised before setContentView inflates the layout holding the
        // LoginButton, and the callback manager must exist before the button's callback is
        // registered.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        // get intent extras
        Intent intent = getIntent();
        if (intent != null) {
            launchCommand = intent.getIntExtra("action",
                    ACTION_NONE);
            // Snapshot taken once at creation, so phone numbers added later are not seen until a
            // new instance is created.
            dalmemexConnectAccounts = (ArrayList<String>) AccountsUtils
                    .getEnableVisiblePhoneList(getApplicationContext());
        }
        setContentView(R.layout.activity_loginpage);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setTitle(R.string.regPage_title);

        earnHintView = (TextView) findViewById(R.id.earn_hint);
        earnHintView.setVisibility(View.GONE);

        fbLoginButton = (LoginButton) findViewById(R.id.fblogin_button);
        connectLayout = (LinearLayout) findViewById(R.id.dalmemex_connect_login);
        connectFrame = (FrameLayout) findViewById(R.id.dalmemex_connect_frame);

        TextView termsText = (TextView) findViewById(R.id.dalmemex_team);
        String terms = getString(R.string.terms_and_policy);
        SpannableString spannableTerms = new SpannableString(terms);
        // Underlines the whole terms string, from index 0 to its length.
        spannableTerms.setSpan(new UnderlineSpan(), 0, terms.length(), 0);

        fbLoginButton.setText(getString(R.string.action_loginfb));
        termsText.setText(spannableTerms);
        termsText.setTextColor(getResources().getColor(R.color.whee_logo_blue));

        // The earn hint shows only in India with no enabled visible phone numbers; its text is
        // replaced only when the earnable amount is nonzero, otherwise the layout's text stays.
        if (CountryUtils.isIndia(getApplicationContext())) {

            if (AccountsUtils.getEnabledVisiblePhoneNums(this).size() == 0) {
                earnHintView.setVisibility(View.VISIBLE);
                if (WalletUtils.getCanEarnMoney(this) != 0) {
                    // The format receives the earnable amount first and the contact count second.
                    String message = getResources().getString(R.string.earn_hint,
                            WalletUtils.getCanEarnMoney(this), WalletUtils.getnumOFContact(this));
                    earnHintView.setText(message);
                }
            }
        }
        // Hide the Dalmemex Connect option once a connect account is logged in.
        if (AccountsUtils.haveLoginDalmemexConnect(this)) {
            connectLayout.setVisibility(View.GONE);
            connectFrame.setVisibility(View.GONE);
        }

        fbLoginButton.setReadPermissions(readPermissions);

        // Callback registration
        fbLoginButton.registerCallback(callbackManager, new FacebookLoginCallback(
                LoginPageActivity.this));
        // Fresh payloads for this instance replace any left in the static fields by an earlier
        // one.
        queryPayload = new AsyncRequest.Payload();
        connectPayload = new AsyncRequest.Payload();
    }

    private void loadFacebookFriends() {
        Log.d(TAG, "getFriends()");

        // When offline and running, the no-network dialog shows and nothing is queried; offline
        // while not running continues to the jid check.
        if (!Network.isConnected(LoginPageActivity.this) && mIsRunning) {
            showDialog(1101);
            return;
        }
        JidManager jidManager = MainApplication.getJidManager(this);
        // Without a valid jid, a new one is requested; the second check below runs the friend
        // query only if a valid jid exists by then.
        if (!jidManager.hasValidJid()) {
            if (mIsRunning)
                showDialog(1101);
            jidManager.requestNewJid();
        }

        if (jidManager.hasValidJid()) {
            // Facebook friend ids are handed to the profile manager for a Dalmemex user query.
            List<String> list = FaceBookUtils.requestMyAppFacebookFriends(); // get
                                                                             // all
                                                                             // friend
                                                                             // id
                                                                             // list
            Log.d("requestMyAppFacebookFriends....", list.toString());
            ((MainApplication) getApplication()).getProfileManager()
                    .doDalmemexUserQuery(list, true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume mLaunchCommand = " + launchCommand
                + " mActiveCc = " + dalmemexConnectAccounts);
        if (fbLoginButton != null) {
            // The Facebook button is disabled once a Facebook account is logged in and re-enabled
            // otherwise, on every resume.
            ViewUtils.enableButton(fbLoginButton,
                    !AccountsUtils.haveLoginFacebookAccount(getApplicationContext()));
        }
        // The payloads are static, so another instance's onDestroy may have nulled them; they are
        // recreated before a handler is attached.
        if (queryPayload == null) {
            queryPayload = new AsyncRequest.Payload();
        }
        if (connectPayload == null) {
            connectPayload = new AsyncRequest.Payload();
        }
        // Results reach this activity only while it is resumed; onPause removes these references.
        queryPayload.handler = handler;
        connectPayload.handler = handler;

        // check force update now.
        checkForceUpdate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the handler references so the static payloads do not hold this activity's handler
        // while it is paused.
        if (queryPayload != null) {
            queryPayload.handler = null;
        }
        if (connectPayload != null) {
            connectPayload.handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the shared static payloads; a newer instance recreates them in onCreate or
        // onResume.
        queryPayload = null;
        connectPayload = null;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            // Both the sudoku menu item and the action bar home button act as back.
            case R.id.menu_sudoku:
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                break;
        }

        return result;
    }

    private TextView earnHintView;

    /**
     * Click handler wired from the layout: both terms views open the policy URL in a browser, and
     * the connect button starts activation.
     */
    public void onClick(View v) {
        Log.d(TAG, "onClick(", v.getId(), ")");

        switch (v.getId()) {
            case R.id.dalmemex_team:
            case R.id.terms_policy:
                String url = getString(R.string.terms_policy_url);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(browserIntent);
                break;
            case R.id.button_dalmemex_connect:
                activateDalmemexConnect();
                break;
            default:
                break;
        }
    }

    private void activateDalmemexConnect() {
        boolean hasDalmemex = AccountsUtils.haveLoginDalmemexConnect(getApplicationContext());
        // With ACTION_NONE and no connect login: zero owner numbers opens the add-phone screen,
        // and exactly one is used as owner for the request; with a connect login present, the
        // add-phone screen opens.
        if (launchCommand == ACTION_NONE) {
            if (!hasDalmemex) {
                List<String> ownerList = AccountsUtils
                        .getEnabledVisiblePhoneNums(getApplicationContext());
                if (ownerList.isEmpty()) {
                    // do not have any phone number, start add
                    // second phone number
                    NavigationUtils.finishAllstartAddPhoneNumberActivity(this);
                } else if (1 == ownerList.size()) {
                    // only have one phone number, use it by
                    // default
                    selectedOwnerUuid = ownerList.get(0);
                    // Progress dialog shown while the request runs; handleRegisterResponse
                    // dismisses it.
                    showDialog(1100);
                    // The result comes back to the handler as activateConnectMsgId through
                    // connectPayload.
                    SubmitActiveDalmemexConnectRequest.start(getApplicationContext(),
                            connectPayload, activateConnectMsgId, selectedOwnerUuid, true);
                }
            } else {
                NavigationUtils.finishAllstartAddPhoneNumberActivity(this);
            }
        } else if (launchCommand == ACTION_ACTIVE_CC_ACCOUNT) {
            // ACTION_ACTIVE_CC_ACCOUNT uses the list from onCreate: one entry is submitted
            // directly, several open a picker, and none opens the add-phone screen.
            if (!dalmemexConnectAccounts.isEmpty()) {
                if (1 == dalmemexConnectAccounts.size()) {
                    // only have one phone number, use it by
                    // default
                    selectedOwnerUuid = dalmemexConnectAccounts.get(0);
                    showDialog(1100);
                    SubmitActiveDalmemexConnectRequest.start(getApplicationContext(),
                            connectPayload, activateConnectMsgId, selectedOwnerUuid, true);
                } else {
                    // show a dialog to select
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("dalmemex_connect",
                            dalmemexConnectAccounts);
                    // The bundle reaches onPrepareDialog, which loads these accounts into the
                    // picker's adapter.
                    showDialog(popupDialogId, bundle);
                }
            } else {
                NavigationUtils.finishAllstartAddPhoneNumberActivity(this);
            }
        }

    }

    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Log.i(TAG, "onCreateDialog(", id, ")");
        // Each dialog is built once per id and then reused, so values that change between shows
        // are set in onPrepareDialog.
        Dialog dialog = null;
        switch (id) {
            case forceUpdateDialogId:
                // The positive button starts with no listener and is replaced in onPrepareDialog
                // by a link listener carrying the update URL and size; the dialog cannot be
                // cancelled, leaving only OK or cancel.
                dialog = new AlertDialog.Builder(LoginPageActivity.this)
                        .setTitle(R.string.version_update_caption)
                        .setMessage(R.string.fb_err_msg).setPositiveButton(R.string.button_ok, null)
                        .setNegativeButton(R.string.button_cancel,
                                new ForceUpdateCancelListener(LoginPageActivity.this)).setCancelable(false).create();
                break;
            case signupErrorDialogId:
                dialog = new AlertDialog.Builder(LoginPageActivity.this)
                        .setTitle(R.string.register_dialog_title)
                        .setMessage(R.string.signup_err_msg).setPositiveButton(R.string.button_ok, null).setCancelable(false)
                        .create();
                break;
            case noticeDialogId:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.title_important_notice)
                        .setMessage(R.string.important_notice_msg)
                        .setPositiveButton(R.string.button_ok, new NoticeOkListener(this))
                        .setCancelable(false).create();
                break;
            case warningDialogId:
                dialog = new AlertDialog.Builder(this).setIcon(R.drawable.alert_dialog_icon)
                        .setTitle(R.string.caption_wiki_warning).setMessage(R.string.ask_reset_warning)
                        .setNegativeButton(R.string.button_ok, null).create();
                break;
            case popupDialogId: {
                // The adapter starts empty; onPrepareDialog supplies the account list and the
                // click listener receives the same adapter.
                PopupAccountAdapter adapter = new PopupAccountAdapter(this);
                dialog = new AlertDialog.Builder(LoginPageActivity.this)
                        .setTitle(R.string.dalmemex_connect_hint)
                        .setAdapter(adapter, new PopupAccountClickListener(this, adapter))
                        .setNegativeButton(R.string.button_cancel, null).create();
                break;
            }

            case 1101:
                // Not cancellable, so the user has to press OK to close it.
                dialog = DialogHelper.onCreateNoNetWorkDialog(this, R.string.button_ok,
                        null);
                dialog.setCancelable(false);
                // making call to show() will show the dialog ~right away, which is what we want
                dialog.show();
                break;
            default:
                // Any other id, including 1100, goes to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @SuppressWarnings("deprecation")
    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Log.i(TAG, "onPrepareDialog(", id, ")");
        // Runs before every show, so both cases read the bundle passed to showDialog; both callers
        // in this class pass one.
        super.onPrepareDialog(id, dialog, args);

        switch (id) {
            case forceUpdateDialogId: {
                // The URL may already have been replaced by the Play Store URL in handleMessage.
                String updateUrl = args.getString("url");
                long fileSize = args.getLong("size");
                AlertDialog alert = ((AlertDialog) dialog);
                alert.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.force_update),
                        new ForceUpdateLinkListener(LoginPageActivity.this, fileSize, updateUrl));
                break;
            }
            case popupDialogId: {
                ArrayList<String> accounts = args.getStringArrayList("dalmemex_connect");
                AlertDialog alert = ((AlertDialog) dialog);
                // Retrieves the adapter given to the builder in onCreateDialog, so the picker
                // shows the current list.
                PopupAccountAdapter adapter = (PopupAccountAdapter) alert.getListView()
                        .getAdapter();
                adapter.setItems(accounts);
                break;
            }

        }
    }

    private void updateUI() {
        Log.d(TAG, "updateUI");

        // Proceeds only when no Facebook account is logged in yet and a user id was stored; it
        // then loads friends, opens Facebook registration with the stored fields and finishes this
        // page.
        if (fbAccessToken != null) {
            Log.d("FbUserId..", fbUserId, "\nFbUserName..", fbUserName, "\nFbIconUrl..", fbIconUrl,
                    "\nmFbAccessToken..", fbAccessToken);
            if (!AccountsUtils.haveLoginFacebookAccount(this) && !fbUserId.isEmpty()) {
                loadFacebookFriends();
                NavigationUtils.startRegFbAccountActivity(this, fbUserId, fbUserName, fbIconUrl, fbAccessToken);
                finish();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult" + " requestCode = " + requestCode
                + " resultCode - " + resultCode + " data - " + data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    // due once the next check time has passed, or when it lies more than an hour ahead
    @SuppressLint("SimpleDateFormat")
    private boolean isUpdateCheckDue() {
        Log.d(TAG, "isNextCheckUpdate at :", android.text.format.DateFormat.format("yyyy-MM-dd hh:mm:ss", nextUpdateCheck));
        long now = System.currentTimeMillis();
        // Due when now is past the stored time, or when the stored time lies more than one hour
        // ahead. Example: next=0 is due at once; next two hours ahead gives now-next of minus two
        // hours, below minus one hour, so it is due; next thirty minutes ahead is not due.
        return (now > nextUpdateCheck || ((now - nextUpdateCheck) < -AlarmManager.INTERVAL_HOUR));
    }

    private void checkForceUpdate() {
        // use local stored  nextUpdateCheck  time to check if it is time to
        // perform dalmemex version force update check
        if (isUpdateCheckDue()) {
            Log.d(TAG, "running check force update...");
            // The handler is set on the shared update payload each time, since onPause does not
            // clear it; the result returns as checkUpdateMsgId.
            updatePayload.handler = handler;
            if (mUseNewForceUpdate) {
                SubmitForceUpdateRequest.start(this, updatePayload,
                        checkUpdateMsgId);
            } else {
                QueryLatestVersionRequest.start(this, updatePayload,
                        checkUpdateMsgId);
            }

        }
    }

    @Override
    public void handleMessage(Message msg) {
        Log.d(TAG, "event id = " + msg.what);
        // While not running the message is dropped and the payload keeps its bundle.
        if (!mIsRunning) {
            return;
        }
        switch (msg.what) {
            case checkUpdateMsgId:
                // A null bundle means there is no result to act on yet.
                if (updatePayload.bundle != null) {
                    int resultCode = updatePayload.resultCode;
                    Bundle bundle = updatePayload.bundle;
                    Log.i(TAG,
                            "MSG_ID_CHECK_FORCE_UPDATE result code = "
                                    + resultCode);
                    Log.d(TAG, " MSG_ID_CHECK_FORCE_UPDATE bundle = " + bundle);
                    // Reset before acting, so a repeated message finds a null bundle and does not
                    // show the dialog twice.
                    updatePayload.reset();
                    // Only status 200 is examined, and the update dialog appears only when the
                    // response sets force_update.
                    if (200 == resultCode) {
                        ReportUtils.getInstance().clear();

                        if (bundle.getBoolean("force_update")) {
                            String url = bundle.getString("url");
                            Long size = bundle.getLong("size");
                            // When Play Services are available, the Play Store URL replaces the
                            // server URL in the bundle, which is what onPrepareDialog reads.
                            if (GooglePlayUtil.checkPlayServices(this)) {
                                bundle.putString("url",
                                        GooglePlayUtil.getGooglePlayUrl());
                                url = GooglePlayUtil.getGooglePlayUrl();
                            }
                            Log.d(TAG, "URL=", url, ", size=", size);
                            showDialog(forceUpdateDialogId, bundle);
                        }
                    }
                }
                break;
            case activateConnectMsgId:
                handleRegisterResponse();
                break;
            default:
                break;
        }
    }

    private void handleRegisterResponse() {
        // The progress dialog shown when the request started is dismissed before the response is
        // examined.
        tryDismissDialog(1100);
        if (connectPayload != null && connectPayload.bundle != null) {
            // get response from bundle
            String response = connectPayload.bundle.getString("response");
            // An unparseable response yields null, and then no dialog or navigation follows.
            JSONObject responseJson = JsonHelper.stringToJSONObject(response);
            if (responseJson != null) {
                int resp = JsonHelper.getIntFromJson(responseJson, "resp");
                // A resp of 202 leads to one of three outcomes; any other value shows the warning
                // dialog.
                if (resp == 202) {
                    // open congratulation page
                    String number = JsonHelper.getStringFromJson(responseJson, "cid");
                    Log.d(TAG, "dalmemex_number= " + number
                            + " mSelectedOwnerUuid = " + selectedOwnerUuid);
                    // An id greater than 0 means the returned number already exists locally.
                    long id = AccountsUtils.getId(
                            getApplicationContext(), number);
                    // Three outcomes. A number already known locally is updated with the owner's
                    // profile name and leads to the congratulations page. Otherwise, owning any
                    // Dalmemex number leads to the congratulations page. Otherwise the number is
                    // added under the owner and auto-registration starts.
                    if (id > 0) {
                        // Nothing happens in this case when either the number or the selected
                        // owner is empty.
                        if (number != null && !number.isEmpty()
                                && !selectedOwnerUuid.isEmpty()) {
                            // this is active account, no regist necessary
                            AccountsUtils.updateAccountStatus(this, number, 1,
                                    true);
                            String ownerProfileName = AccountsUtils
                                    .getProfileName(this,
                                            selectedOwnerUuid);
                            AccountsUtils.setProfileName(this, number,
                                    ownerProfileName);
                            //show dialog and turn to pick dalmemex number
                            showDialog(signupErrorDialogId);
                            Log.d(TAG, "congratulation page");
                            NavigationUtils.startCongratulationsActivity(this);
                        }
                    } else if (AccountsUtils.getEnabledVisibleDalmemexNum(this).size() != 0) {
                        //already have number directly jump to congratulation page
                        showDialog(signupErrorDialogId);
                        Log.d(TAG, "congratulation page");
                        NavigationUtils.startCongratulationsActivity(this);
                    } else if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(selectedOwnerUuid)) {
                        // add it is not active
                        AccountsUtils.addDalmemexNumber(this, number,
                                selectedOwnerUuid);
                        showDialog(signupErrorDialogId);
                        Log.d(TAG, "AutoReg page");
                        // Auto-registration receives the new number and its owner's uuid as
                        // extras.
                        Intent intent = new Intent(this, AutoRegDalmemexNumberActivity.class);
                        intent.putExtra("dalmemex_number", number);
                        intent.putExtra("uuid", selectedOwnerUuid);
                        startActivity(intent);
                    }

                } else {
                    // some problem
                    showDialog(warningDialogId);
                }

            }

        }
    }
}
