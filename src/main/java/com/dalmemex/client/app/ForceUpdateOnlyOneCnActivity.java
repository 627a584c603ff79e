/*
 * Forces the user to activate exactly one of the enabled visible numbers. onCreate sets every
 * enabled visible number to status 3 and lists the phones, and each onResume shows a
 * non-cancelable force-update dialog. Tapping a row shows progress dialog 1100 and submits an
 * activation request that carries the static payload and result code 101. The reply reaches
 * handleMessage as message 101, and handleActivationResponse reads payload.bundle, records the
 * returned number and shows either the success or the failure dialog.
 */
package com.dalmemex.client.app;

import com.dalmemex.client.R;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.dalmemex.client.app.base.BaseListActivity;
import com.dalmemex.client.widget.ProfilesAdapter;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest.Payload;
import com.dalmemex.request.SubmitActiveDalmemexConnectRequest;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;

import org.json.JSONObject;

import unnamed.ForceUpdateOkListener;
import unnamed.SuccessDialogOkListener;

public class ForceUpdateOnlyOneCnActivity extends BaseListActivity implements MyHandler.Callback {
  private final String tag = "ForceUpdateOnlyOneCnActivity";
  /**
   * Passed with the activation request and matched in handleMessage to route the reply to
   * handleActivationResponse.
   */
  private final int activateResultWhat = 101;

  private Cursor cursor;
  private ProfilesAdapter adapter;
  private ListView listView;

  private final int dialogForceUpdate = 1001;
  private final int dialogSuccess = 1002;
  private final int dialogFailure = 1003;

  /**
   * Static and shared across instances: onResume sets it to this handler and onPause clears it.
   * handleActivationResponse reads the reply from its bundle.
   */
  private static Payload payload = new Payload();
  private MyHandler handler = new MyHandler(this);

  /**
   * The row value the user tapped; after a reply it is passed to addDalmemexNumber together with
   * the returned "cid".
   */
  private String selectedDalmemexNumber = "";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dalmemex_numbers);

    listView = getListView();

    for (String dalmemexNumber: AccountsUtils.getEnabledVisibleDalmemexNum(this)) {
      // Every enabled visible number gets status 3 before the user chooses. A successful
      // activation later sets the returned number to status 1.
      AccountsUtils.updateAccountStatus(this, dalmemexNumber, 3, false);
    }
    cursor = AccountsUtils.getEnableVisiblePhoneCursor(this);
    adapter = new ProfilesAdapter(this,cursor);
    setListAdapter(adapter);
    listView.setAdapter(adapter);
  }

  @Override
  protected void onResume() {
    // Shown on every resume; it cannot be cancelled, so the user must press OK, which
    // ForceUpdateOkListener handles.
    showDialog(dialogForceUpdate);
    super.onResume();
    payload.handler = handler;
  }

  @Override
  protected void onPause() {
    Log.d(tag,"onPause()"," [this=",this);
    super.onPause();
    payload.handler = null;
  }

  @Override
  protected void onDestroy() {
    if (cursor != null) {
      cursor.close();
    }
    super.onDestroy();
  }

  @Override
  protected void onListItemClick(ListView lv, View v, int position, long id) {
    int  size = adapter.getCount();
    Log.d(tag, "size : ",size," position : ",position);
    // Guards against a position past the adapter's current count.
    if(position < size) {
      selectedDalmemexNumber = adapter.getItem(position);
      // The progress dialog goes up before the request starts; handleActivationResponse dismisses
      // it first thing.
      showDialog(1100);
      SubmitActiveDalmemexConnectRequest.start(this,payload,activateResultWhat,selectedDalmemexNumber,true);
    }
  }

  @SuppressWarnings("deprecation")
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog d = null;

    switch (id) {
      case dialogForceUpdate :
        d = new AlertDialog.Builder(this)
        .setTitle(R.string.new_update_title)
        .setMessage(R.string.new_update_message_msg)
        .setPositiveButton(R.string.ok, new ForceUpdateOkListener(this))
        .setCancelable(false)
        .create();
        break;
      case dialogSuccess :
        d = new AlertDialog.Builder(this)
        .setTitle(R.string.success_msg_title)
        .setMessage(R.string.success_msg_desc)
        .setPositiveButton(R.string.ok, null)
        .setCancelable(false)
        .create();
        break;
      case dialogFailure :
        d = new AlertDialog.Builder(this)
        .setIcon(R.drawable.icon_dalmemex_error)
        .setTitle(R.string.failure_msg_title)
        .setMessage(R.string.failure_msg_desc)
        .setNegativeButton(R.string.ok, null)
        .create();
        break;
      case 1100:
          ProgressDialog progressDialog = new ProgressDialog(this);
          d = progressDialog;
          progressDialog.setCancelable(false);
          break;
          
      default:
        d = super.onCreateDialog(id);
    }

    return d;
  }

  @SuppressWarnings("deprecation")
  @Override
  protected void onPrepareDialog(int id, Dialog d, Bundle args) {
    Log.d(tag, "onPrepareDialog(" + id + ")");

    super.onPrepareDialog(id, d, args);

    switch (id) {
      case dialogSuccess:
        ((AlertDialog)d).setButton(Dialog.BUTTON_POSITIVE,getText(R.string.proceed), new SuccessDialogOkListener(this));
        break;
      case 1100:
          CharSequence msg = null;
          if(args != null) {
              msg = args.getCharSequence("message");
          }

          ((ProgressDialog)d).setMessage(TextUtils.isEmpty(msg)? getText(R.string.progress_submit_msg):msg);
          break;

    }
  }

  /**
   * Any missing payload, bundle or parsable JSON falls through to the failure dialog. Once JSON
   * parses, the "cid" number is added and set to status 1 whatever "resp" holds. Only resp 202
   * also updates that status, clears the force-update preference and shows success. Example:
   * {"resp":202,"cid":"X"} gives success, while {"resp":500,"cid":"X"} still adds X with status 1
   * but shows failure.
   */
  private void handleActivationResponse() {
    this.tryDismissDialog(1100);
    if(payload != null) {
      if(payload.bundle != null) {
        String strJson = payload.bundle.getString("response");
        JSONObject json = JsonHelper.stringToJSONObject(strJson);
        if(json != null) {
          int respCode = JsonHelper.getIntFromJson(json, "resp");
          String dalmemexNumber = JsonHelper.getStringFromJson(json, "cid");
          AccountsUtils.addDalmemexNumber(this,dalmemexNumber,selectedDalmemexNumber);
          AccountsUtils.setAccountStatus(this, dalmemexNumber, 1);
          if(respCode == 202) {
            AccountsUtils.updateAccountStatus(this, JsonHelper.getStringFromJson(json, "cid"), 1, true);
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("force_update_remove_extra_dalmemex_number", false).commit();
            showDialog(dialogSuccess);
            return;
          }
        }
      }
    }
    showDialog(dialogFailure);
  }
  
  @Override
  public void handleMessage(Message msg) {
    Log.i(tag, "handleMessage(what=", msg.what, ")");
    switch(msg.what) {
      case activateResultWhat:
        handleActivationResponse();
        break;
    }
  }
}
