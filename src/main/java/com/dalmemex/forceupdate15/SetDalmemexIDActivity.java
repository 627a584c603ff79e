/*
 * Reads a Dalmemex ID from a text field, checks it locally and asks for confirmation before a
 * lookup request runs. Checking trims and filters the text and requires a length within the min
 * and max integer resources. The result is kept in dalmemexId, which also survives recreation. A
 * static payload, bound to this instance's handler while resumed, brings the reply to
 * handleMessage, whose status picks the next screen or error dialog. Static accessors expose the
 * input field, the id and the payload to other classes.
 */
package com.dalmemex.forceupdate15;

import com.dalmemex.client.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.util.Log;
import com.dalmemex.util.Network;
import com.dalmemex.util.TextFilterUtils;

import unnamed.ChaatzIdTextWatcher;
import unnamed.SetChaatzIdConfirmListener;
import unnamed.SetChaatzIdMenuActionListener;

/**
 * Lets the user enter a Dalmemex ID. A 404 from the lookup means the id is free, and it is handed on
 * to SelectMasterAcActivity.
 */
public class SetDalmemexIDActivity extends BaseActivity implements MyHandler.Callback{

    private EditText dalmemexIdInput;
    private ChaatzIdTextWatcher textWatcher;
    private String logTag = SetDalmemexIDActivity.class.getSimpleName();
    /**
     * Public, so it can be read outside this class.
     */
    public final int requestDoneWhat = 101;
    private final int confirmDialogId = 1000;
    private final int forbiddenDialogId = 1015;
    private final int serverErrorDialogId = 1016;
    private final int notFoundDialogId = 1017;
    /**
     * The last validated id, not the live input text; the confirm dialog and the next activity
     * both use it.
     */
    private String dalmemexId = "";

    /**
     * Static, so every instance shares one payload and it survives recreation; only its handler is
     * swapped per instance.
     */
    private static AsyncRequest.Payload requestPayload = null;
    private MyHandler handler = new MyHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup2);
        dalmemexIdInput = (EditText)findViewById(R.id.chaatzid_input);
        // The watcher gets this activity and a null second argument.
        textWatcher = new ChaatzIdTextWatcher(SetDalmemexIDActivity.this, null);
        dalmemexIdInput.addTextChangedListener(textWatcher);
        // Restores the validated id so a confirm dialog brought back after recreation shows the
        // same text.
        if (savedInstanceState != null && savedInstanceState.containsKey("dalmemex_id")) {
            dalmemexId = savedInstanceState.getString("dalmemex_id");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("dalmemex_id", dalmemexId);
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (requestPayload == null) {
            requestPayload = new AsyncRequest.Payload();
        }
        // Binds this instance's handler so replies reach this instance's handleMessage.
        requestPayload.handler = handler;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (requestPayload != null) {
            requestPayload.handler = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the watcher and drops both references so neither keeps the destroyed activity
        // reachable.
        if (dalmemexIdInput != null) {
            dalmemexIdInput.removeTextChangedListener(textWatcher);
            dalmemexIdInput = null;
        }
        textWatcher = null;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_done:
                // Without a network the input is not checked at all. The no-network dialog is not built
                // here, so it falls to the base activity.
                if (!Network.isConnected(this)){
                    showDialog(DIALOG_ID_NO_NETWORK);
                    break;
                }

                // Empty text gets the toast; otherwise the length is checked after trim and
                // filter, and a length outside the two limits gets the same toast.
                if (!TextUtils.isEmpty(dalmemexIdInput.getText().toString())) {
                    dalmemexId = TextFilterUtils.stringFilter(dalmemexIdInput.getText().toString().trim());
                    int dalmemexIdMinLength = getResources().getInteger(R.integer.min_dalmemex_id_length);
                    int dalmemexIdMaxLength = getResources().getInteger(R.integer.max_dalmemex_id_length);
                    if (dalmemexId.length() >= dalmemexIdMinLength && dalmemexId.length() <= dalmemexIdMaxLength) {
                        // The confirm dialog shows dalmemexId. onPrepareDialog refreshes that text,
                        // because onCreateDialog runs only once per id.
                        showDialog(confirmDialogId);
                    }
                    else
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_invalid_dalmemex_id), Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_invalid_dalmemex_id), Toast.LENGTH_SHORT).show();

                break;
        }
        // Returns false even after menu_done has been handled.
        return false;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_done, menu);

        MenuItem menuDone = menu.findItem(R.id.menu_done);
        if (menuDone != null) {
            // The action view has its own click listener, which gets the menu and the item.
            menuDone.getActionView().setOnClickListener(new SetChaatzIdMenuActionListener(this, menu, menuDone));
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Log.i(logTag, "onCreateDialog(", id, ")");
        Dialog dialog = null;
        switch(id){
            case confirmDialogId:
                // The message is set here only once; onPrepareDialog replaces it on every later
                // showing.
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_setup_confirm_title)
                        .setMessage(this.dalmemexId)
                        .setCancelable(false)
                        .setPositiveButton(R.string.button_done, new SetChaatzIdConfirmListener(SetDalmemexIDActivity.this))
                        .setNegativeButton(R.string.button_cancel, null)
                        .create();
                break;
            case DIALOG_ID_IN_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setCancelable(false);
                break;
            // Unlike the matching dialogs in SelectMasterAcActivity, these three can be cancelled
            // with back.
            case forbiddenDialogId:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setMessage(R.string.dialog_cid_used_message)
                        .setNegativeButton(R.string.button_done, null)
                        .create();
                break;

            case notFoundDialogId:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setMessage(R.string.dialog_cid_not_available_message)
                        .setNegativeButton(R.string.button_done, null)
                        .create();
                break;

            case serverErrorDialogId:
                dialog = new AlertDialog.Builder(this)
                        .setIcon(R.drawable.ic_dialog_alert)
                        .setTitle(R.string.dialog_server_error_title)
                        .setMessage(R.string.dialog_server_error_message)
                        .setPositiveButton(R.string.button_done, null)
                        .create();
                break;
            default:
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
            case confirmDialogId:
                ((AlertDialog)dialog).setMessage(this.dalmemexId);
                break;

            case DIALOG_ID_IN_PROGRESS:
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
                tryDismissDialog(DIALOG_ID_IN_PROGRESS);
                // With no payload or no bundle it returns right after dismissing progress, without
                // calling reset().
                if (requestPayload == null || requestPayload.bundle == null)
                    return;

                int resultCode = requestPayload.resultCode;
                Bundle bundle = requestPayload.bundle;
                // Both values are copied first, so reset() can run before the branches below.
                requestPayload.reset();

                Log.d(logTag, "the Get DalmemexId Request resultCode =" + resultCode + " bundle = " + bundle);
                // 404 opens SelectMasterAcActivity; 200 shows the forbidden dialog; 400 shows
                // not-found; any other code, e.g. 500, shows server error.
                if (404 == resultCode) {
                    Intent intent = new Intent(SetDalmemexIDActivity.this, SelectMasterAcActivity.class);
                    // Sends the validated field, not the current text of the input.
                    intent.putExtra("dalmemex_id", dalmemexId);
                    startActivity(intent);
                }
                else if (200 == resultCode){
                    showDialog(forbiddenDialogId);
                } else if (400 == resultCode) {
                    showDialog(notFoundDialogId);
                } else
                    showDialog(serverErrorDialogId);

                break;

        }
    }

    public static String getLogTag(SetDalmemexIDActivity activity) {
        return activity.logTag;
    }

    /**
     * Stores the id and returns it.
     */
    public static String setDalmemexId(SetDalmemexIDActivity activity, String dalmemexId) {
        activity.dalmemexId = dalmemexId;
        return activity.dalmemexId;
    }

    public static String getDalmemexId(SetDalmemexIDActivity activity) {
        return activity.dalmemexId;
    }

    public static EditText getDalmemexIdInput(SetDalmemexIDActivity activity) {
        return activity.dalmemexIdInput;
    }

    public static AsyncRequest.Payload getRequestPayload() {
        return requestPayload;
    }
}
