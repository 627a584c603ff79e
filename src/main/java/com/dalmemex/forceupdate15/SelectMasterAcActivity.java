/*
 * Lets the user pick a master account from the enabled phone and Facebook accounts, then finishes
 * creating a Dalmemex ID. A static request payload outlives any one instance and is bound to this
 * instance's handler only while it is resumed, so async replies arrive in handleMessage. A
 * requestDoneWhat reply whose JSON "resp" is OK or 202 supplies a cid. That cid and the intent's
 * id go to DalmemexSessionManager.createDalmemexId, whose Callback stores a preference, logs in
 * and then either registers the number or returns to the main screen. A failed creation comes back
 * as a requestFailWhat message, and its status code picks the error dialog.
 */
package com.dalmemex.forceupdate15;

import com.dalmemex.client.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.view.MenuItem;
import android.text.TextUtils;
import android.widget.ListView;

import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.widget.ProfilesAdapter;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.client.app.account.chaatznumber.AutoRegDalmemexNumberActivity;
import android.preference.PreferenceManager;
import android.content.SharedPreferences;
import com.dalmemex.util.ServerReplyUtils;

import org.json.JSONObject;

import unnamed.SelectMasterDialogButtonListener;
import unnamed.SelectMasterItemClickListener;

/**
 * Reached from SetDalmemexIDActivity with the chosen id in the "dalmemex_id" extra. It lists enabled
 * phone and Facebook accounts, and an async request, reported through handleMessage, decides which
 * dialog or screen follows.
 */
public class SelectMasterAcActivity extends BaseActivity implements MyHandler.Callback{
    private ListView listView;
    /**
     * Backs the adapter for the activity's whole life and is closed in onDestroy.
     */
    private Cursor cursor;
    private String logTag = SelectMasterAcActivity.class.getSimpleName();
    /**
     * Public, so it can be read outside this class; requestFailWhat is private and is used only
     * here and by the nested Callback.
     */
    public final int requestDoneWhat = 101;
    private final int requestFailWhat = 102;
    /**
     * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog; the last three
     * share their numbers with SetDalmemexIDActivity.
     */
    private final int invalidIdDialogId = 1001;
    private final int forbiddenDialogId = 1015;
    private final int serverErrorDialogId = 1016;
    private final int notFoundDialogId = 1017;
    /**
     * Handler that reports to this activity as its MyHandler.Callback; onResume puts it into the
     * shared payload.
     */
    private final MyHandler handler = new MyHandler(this);
    private ProfilesAdapter adapter = null;
    /**
     * Static, so every instance of this activity shares one payload and it survives a recreation;
     * only its handler field changes per instance.
     */
    private static AsyncRequest.Payload requestPayload = null;

    /**
     * Set from outside through setUuid, and added to the AutoRegDalmemexNumberActivity intent only
     * when it is non-empty.
     */
    private String uuid = "";
    /**
     * Package-private, so the nested Callback reads these directly; dalmemexNumber comes from the
     * server's "cid" and accountExists turns true once that number is found locally.
     */
    String dalmemexNumber = "";
    String dalmemexId = "";
    Boolean accountExists = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_master_ac);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent myIntent = getIntent();
        if (myIntent != null){
            // Null when the extra is missing; handleMessage then shows the invalid-id dialog
            // instead of calling createDalmemexId.
            dalmemexId = myIntent.getStringExtra("dalmemex_id");
            Log.d(logTag, "mDalmemexId =" + dalmemexId);
        }

        listView = (ListView) findViewById(R.id.listpane);
        cursor = AccountsUtils.getEnabledPhoneAndFbCursor(this);
        adapter = new ProfilesAdapter(this, cursor);
        listView.setAdapter(adapter);
        // The item listener gets this activity and can reach the adapter and uuid through the
        // static accessors below.
        listView.setOnItemClickListener(new SelectMasterItemClickListener(SelectMasterAcActivity.this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Created once; later resumes reuse the same object and only rebind its handler.
        if (requestPayload == null) {
            requestPayload = new AsyncRequest.Payload();
        }
        requestPayload.handler = handler;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (requestPayload != null) {
            // Unbinds the handler so the payload does not point at this paused instance.
            requestPayload.handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only for the two back ids; any other item reports false.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.type_back_button:
                onBackPressed();
                handled = true;
                break;
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        return handled;
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Log.i(logTag, "onCreateDialog(", id, ")");
        Dialog dialog = null;
        switch(id){
            case invalidIdDialogId:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.setup_invalid_id_dialog_title)
                        .setMessage(R.string.setup_invalid_id_dialog_body)
                        .setPositiveButton(R.string.button_done, null)
                        .create();
                break;
            // Progress dialog. It cannot be cancelled, so it stays up until handleMessage calls
            // tryDismissDialog(DIALOG_ID_IN_PROGRESS).
            case DIALOG_ID_IN_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setCancelable(false);
                break;
            case DIALOG_ID_NO_NETWORK:
                dialog = DialogHelper.onCreateNoNetWorkDialog(this, R.string.button_done, null);
                // Cannot be dismissed with back; only its done button closes it.
                dialog.setCancelable(false);
                dialog.show();
                break;
            // Built with only a negative button; onPrepareDialog adds the positive one.
            case forbiddenDialogId:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setMessage(R.string.dialog_cid_used_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.button_done, null)
                        .create();
                break;
            case notFoundDialogId:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setMessage(R.string.dialog_cid_not_available_message)
                        .setCancelable(false)
                        .setNegativeButton(R.string.button_done, null)
                        .create();
                break;
            case serverErrorDialogId:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_server_error_title)
                        .setMessage(R.string.dialog_server_error_message)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_done, null)
                        .create();
                break;
            default:
                // Unknown ids go to the one-argument super method, so args is not passed on.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    @Deprecated
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        Log.i(logTag, "onPrepareDialog(", id, ")");
        super.onPrepareDialog(id, dialog, args);
        switch(id){
            // Sets the positive button to SelectMasterDialogButtonListener before every showing of
            // the forbidden dialog.
            case forbiddenDialogId:
                ((AlertDialog)dialog).setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.button_done),
                        new SelectMasterDialogButtonListener(this));
                break;

            case DIALOG_ID_IN_PROGRESS:
                // Uses the "message" entry from args; with no args, or an empty entry, it falls
                // back to the please-wait text.
                CharSequence message = null;
                if (args != null) {
                    message = args.getCharSequence("message");
                }
                if (TextUtils.isEmpty(message)) {
                    message = getText(R.string.msg_please_wait);
                }
                ((ProgressDialog)dialog).setMessage(message);
                break;

        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what){
            case requestDoneWhat:
                // The progress dialog is dismissed first, whatever the outcome.
                tryDismissDialog(DIALOG_ID_IN_PROGRESS);
                // Result code and bundle are copied into locals before reset(), and only these
                // copies are used below.
                int resultCode = requestPayload.resultCode;
                Bundle bundle = requestPayload.bundle;
                requestPayload.reset();

                // Only HTTP 200 is parsed; a 200 with a null bundle or empty "response" shows no
                // dialog at all.
                if (200 == resultCode) {
                    if (bundle != null) {
                        String response = bundle.getString("response");
                        if (!TextUtils.isEmpty(response)){
                            JSONObject jsonObject = JsonHelper.stringToJSONObject(response);
                            int resp = JsonHelper.getIntFromJson(jsonObject, "resp");
                            Log.d(logTag, "resp = " + resp);
                            // Success is a JSON "resp" equal to ServerReplyUtils.OK or 202; any
                            // other value, e.g. 400, shows the invalid-id dialog.
                            if (ServerReplyUtils.OK == resp || 202 == resp) { //success
                                dalmemexNumber = JsonHelper.getStringFromJson(jsonObject, "cid");
                                //you already have this account in your list
                                for (String number : AccountsUtils.getEnabledVisibleDalmemexNum(this)){
                                    if (number.equals(dalmemexNumber))
                                        accountExists = true;
                                }

                                // Both the server cid and the id from the intent are needed. The
                                // callback later reads dalmemexNumber, dalmemexId and accountExists
                                // from these fields.
                                if (!TextUtils.isEmpty(dalmemexNumber) && !TextUtils.isEmpty(dalmemexId)){
                                    DalmemexSessionManager.getInstance().createDalmemexId(dalmemexNumber, dalmemexId, new Callback(this));
                                }
                                else
                                    showDialog(invalidIdDialogId);
                            } else {
                                showDialog(invalidIdDialogId);
                            }
                        }
                    }
                }
                else {
                    showDialog(invalidIdDialogId);
                }
                break;
            case requestFailWhat:
                // The status comes in arg2: 400 shows not-found, 403 shows forbidden, and anything
                // else, e.g. 500, shows the server-error dialog.
                switch(msg.arg2){
                    case 400:
                        showDialog(notFoundDialogId);
                        break;
                    case 403:
                        showDialog(forbiddenDialogId);
                        break;
                    default:
                        showDialog(serverErrorDialogId);
                        break;
                }
                break;
        }
    }


    /**
     * Static accessors give other classes access to private state; setUuid returns the stored
     * value.
     */
    public static ProfilesAdapter getAdapter(SelectMasterAcActivity activity) {
        return activity.adapter;
    }

    public static AsyncRequest.Payload getRequestPayload() {
        return requestPayload;
    }

    public static String setUuid(SelectMasterAcActivity activity, String uuid) {
        activity.uuid = uuid;
        return activity.uuid;
    }

    public static String getLogTag(SelectMasterAcActivity activity) {
        return activity.logTag;
    }

    public static String getUuid(SelectMasterAcActivity activity) {
        return activity.uuid;
    }

    /**
     * Receives the result of createDalmemexId, which is started in SelectMasterAcActivity.handleMessage.
     * It uses the activity's dalmemexId, dalmemexNumber and accountExists fields, not the callback
     * arguments.
     */
    static class Callback implements DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack {
        /**
         * Holds the activity so success can read its fields and failure can post to its handler.
         */
        final SelectMasterAcActivity activity;

        Callback(SelectMasterAcActivity activity){
            this.activity = activity;
        }

        @Override
        public void onCreateSuccess(String dalmemexId, String dalmemexNumber) {
            Log.d(SelectMasterAcActivity.getLogTag(activity), "onCreateSuccess");
            SharedPreferences defaultSharePrefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // Clears the "upgrade_version_15" flag with a synchronous commit before any
            // navigation.
            defaultSharePrefs.edit().putBoolean("upgrade_version_15", false).commit();

            if (!TextUtils.isEmpty(activity.dalmemexId) && !TextUtils.isEmpty(activity.dalmemexNumber)){
                // Updates the stored id and logs in only when both the id and the number are
                // non-empty.
                DalmemexSessionManager.getInstance().updateDalmemexId(activity.dalmemexId, activity.dalmemexNumber);
                DalmemexSessionManager.getInstance().login();
            }

            // Three outcomes: a new number is added with status 1 and
            // AutoRegDalmemexNumberActivity is opened; a known number gets its status updated and
            // the main screen opens; an empty number only opens the main screen.
            if (!activity.accountExists && !TextUtils.isEmpty(activity.dalmemexNumber)){
                if(!TextUtils.isEmpty(activity.dalmemexNumber)) {
                    AccountsUtils.addDalmemexNumber(activity, activity.dalmemexNumber, "");
                    AccountsUtils.setAccountStatus(activity, activity.dalmemexNumber, 1);
                }


                // Carries the number and, when set, the uuid.
                final Intent intent = new Intent(activity, AutoRegDalmemexNumberActivity.class);
                intent.putExtra("dalmemex_number", activity.dalmemexNumber);
                if (!TextUtils.isEmpty(SelectMasterAcActivity.getUuid(activity)))
                    intent.putExtra("uuid", SelectMasterAcActivity.getUuid(activity));
                activity.startActivity(intent);
            }
            else if (activity.accountExists && !TextUtils.isEmpty(activity.dalmemexNumber)){
                AccountsUtils.updateAccountStatus(activity, activity.dalmemexNumber, 1, true);

                // You already have this account in your list.
                NavigationUtils.finishAllAndstartMainActivity(activity);
            }
            else {
                // Reached when dalmemexNumber is empty.
                NavigationUtils.finishAllAndstartMainActivity(activity);

            }
        }

        @Override
        public void onCreateFail(int resultCode, String response) {
            // arg2 holds the status that the activity's requestFailWhat branch reads.
            Message msg = new Message();
            // The nested class can read the activity's private requestFailWhat.
            msg.what = activity.requestFailWhat;
            Log.d(SelectMasterAcActivity.getLogTag(activity), "onCreateFail response = " + response);
            msg.arg2 = resultCode;
            // Goes to the activity's handler, so handleMessage's requestFailWhat branch picks the
            // dialog.
            activity.handler.sendMessage(msg);
        }
    }
}
