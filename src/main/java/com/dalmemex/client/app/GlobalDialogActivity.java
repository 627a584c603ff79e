/*
 * Dialog-only activity that can be started from non-activity contexts through two static helpers.
 * Each helper reads the "data" JSON of a cursor row into intent extras along with a dialog id.
 * onCreate shows the dialog named by the "dialog" extra and passes all extras as args, so
 * onPrepareDialog fills in the message and buttons from them. The accept and reject listeners
 * report through dispatchUserResult, which sends an authorization reply through the service
 * manager's adapter. Cancelling a dialog finishes the activity.
 */
package com.dalmemex.client.app;

import com.dalmemex.client.R;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.SubmitBindJidRequest;
import com.dalmemex.util.DalmemexNumberHelper;
import com.dalmemex.util.Log;

import org.json.JSONObject;

import unnamed.ChaatzNumberAcceptListener;
import unnamed.ChaatzNumberRejectListener;
import unnamed.TransferSuccessOkListener;

public class GlobalDialogActivity extends Activity implements DialogInterface.OnCancelListener {
    /**
     * Dialog ids carried in the "dialog" extra; onCreate passes the extra straight to showDialog.
     */
    public static final int DIALOG_ID_REQUEST_DALMEMEX_NUMBER = 1000;	
    public static final int DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS = 1001;
    
    private ServiceManager serviceManager;
    /**
     * Starts this activity with the transfer request dialog for the given cursor row.
     */
    public static void displayTransferDalmemexNumberDialog(Context context, Cursor c) {
        Log.d("GlobalDialogActivity", "displayDialogNewRequest()");
        
        try {
            long id = c.getLong(c.getColumnIndexOrThrow("_id"));
            // Empty defaults mean a failed parse leaves the required fields empty, and the check
            // below then skips the launch.
            String dalmemexNumber = "";
            String jid = "";
            String device = "";
            String imei = "";
            String securityCode = "";
            String dataString = c.getString(c.getColumnIndexOrThrow("data"));
            if (!TextUtils.isEmpty(dataString)) {
                try {
                    // The JSON comes from DalmemexNumberHelper.getJsonData(c), not from
                    // dataString, which serves only as the emptiness check.
                    JSONObject data = DalmemexNumberHelper.getJsonData(c);
                    dalmemexNumber = data.getString("dalmemex_number");
                    jid = data.getString("jid");
                    device = data.getString("device");
                    imei = data.getString("imei");
                    securityCode = data.getString("security_code");
                } catch (Exception e) { e.printStackTrace(); }
    
                // Only the number, jid and device are required; imei and security code may be
                // empty.
                if (!TextUtils.isEmpty(dalmemexNumber) && !TextUtils.isEmpty(jid) && !TextUtils.isEmpty(device)) {
                    Intent i = new Intent(context, GlobalDialogActivity.class);
                    i.putExtra("dialog", DIALOG_ID_REQUEST_DALMEMEX_NUMBER);
                    i.putExtra("id", id);
                    i.putExtra("dalmemex_number",dalmemexNumber );
                    i.putExtra("jid",jid);
                    i.putExtra("device",device );
                    i.putExtra("imei", imei);
                    i.putExtra("security_code", securityCode);
    
                    // Needed because the context may not be an activity.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(i);
                }
            }
        } catch (Exception e) { e.printStackTrace(); }
        finally {
            // The cursor is closed on every path, including when the launch is skipped, so callers
            // must not use it afterwards.
            if (c != null) {
                c.close();
            }
        }
    }
    
    /**
     * Unlike the request helper, this launches whenever the "data" string is non-empty, even if
     * parsing fails and the number and message stay empty. It also records reply 3 for the row
     * before launching, and it closes the cursor.
     */
    public static void displayTransferDalmemexNumberSuccessDialog(Context context, Cursor c) {
    	Log.d("GlobalDialogActivity", "displayTransferDalmemexNumberSuccessDialog()");
    	try {
            long id = c.getLong(c.getColumnIndexOrThrow("_id"));
            
	        String dalmemexNumber = "";
	        String message = "";
	        String dataString = c.getString(c.getColumnIndexOrThrow("data"));
	        Log.d("GlobalDialogActivity", "dataString : ", dataString);
	        if (!TextUtils.isEmpty(dataString)) {
	            try {
	                JSONObject data = DalmemexNumberHelper.getJsonData(c);
	                dalmemexNumber = data.getString("dalmemex_number");
	                message = data.getString("message");
	                Log.d("GlobalDialogActivity", "get dalmemex_number : ", dalmemexNumber, "msg : ",message);
	            } catch (Exception e) { 
	                e.printStackTrace(); 
	            }
	            
	            DalmemexNumberHelper.saveReply(context,id,3);
	            
	            Intent i = new Intent(context, GlobalDialogActivity.class);
	            i.putExtra("dialog", DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS);
	            i.putExtra("id", id);
	            i.putExtra("dalmemex_number", dalmemexNumber );
	            i.putExtra("message",message );
	
	            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(i);
	        }
    	} catch (Exception e) { 
    	    e.printStackTrace();
    	
    	} finally {
    	    
    	    if (c != null) {
                c.close();
            }
    	}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("GlobalDialogActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        serviceManager = MainApplication.getServiceManager(this);
        serviceManager.setActivity(this);
        
        Bundle args = getIntent().getExtras();
        // Extras must be present. A missing "dialog" value gives 0, which falls to the default
        // branch of onCreateDialog. Passing args to showDialog is what makes them available in
        // onPrepareDialog.
        int id = args.getInt("dialog");
        showDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        Log.d("GlobalDialogActivity", "onDestroy()");
        super.onDestroy();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Log.d("GlobalDialogActivity", "onCreateDialog()");
        Dialog d = null;
        switch (id) {
            case DIALOG_ID_REQUEST_DALMEMEX_NUMBER : 
            	// We will fill up the data of this dialog in onPrepareDialog.
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.request_dalmemex_number_dialog_title)
                    .setMessage(R.string.dialog_message_placeholder)
                    .setPositiveButton(R.string.request_dalmemex_number_dialog_accept, null)
                    .setNegativeButton(R.string.request_dalmemex_number_dialog_reject, null)
                    .setOnCancelListener(this)
                    .create();
            break;
            
            case DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS:
                d = new AlertDialog.Builder(this)
                    .setTitle(R.string.request_dalmemex_number_dialog_title)
                    .setMessage(R.string.dialog_message_placeholder)
                    .setNeutralButton(R.string.ok, null)
                    .setOnCancelListener(this)
                    .setCancelable(false)
                    .create();
            break;
            
            default : d = super.onCreateDialog(id);
        }
        
        return d;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog d, Bundle args) {
        Log.d("GlobalDialogActivity", "onPrepareDialog()");
        super.onPrepareDialog(id, d, args);
        switch (id) {
            case DIALOG_ID_REQUEST_DALMEMEX_NUMBER : {
            	AlertDialog alertDialog = (AlertDialog)d;
                long cursorId = args.getLong("id");
                String dalmemexNumber = args.getString("dalmemex_number");
                String jid = args.getString("jid");
                String device = args.getString("device");
                String imei = args.getString("imei");
                String securityCode = args.getString("security_code");
                // Without a security code the three-argument message is used; otherwise the code
                // is added as a fourth value.
                if (TextUtils.isEmpty(securityCode)) {
                    alertDialog.setMessage(getString(R.string.request_dalmemex_number_dialog_message,dalmemexNumber, device, imei));   
                } else {
                    alertDialog.setMessage(getString(R.string.request_dalmemex_number_dialog_message_securitycode, dalmemexNumber, device, imei, securityCode));
                }
                // Managed dialogs are built once per id and reused. Replacing both buttons on each
                // prepare makes the listeners carry this request's row id, number and jid instead
                // of the builder's null listeners.
                alertDialog.setButton(Dialog.BUTTON_POSITIVE, 
                    getString(R.string.request_dalmemex_number_dialog_accept), 
                    new ChaatzNumberAcceptListener(this,cursorId,dalmemexNumber,jid));
                alertDialog.setButton(Dialog.BUTTON_NEGATIVE, 
                    getString(R.string.request_dalmemex_number_dialog_reject), 
                    new ChaatzNumberRejectListener(this,cursorId,dalmemexNumber,jid));
            }    
            break;
            
            case DIALOG_ID_TRANSFER_DALMEMEX_NUM_SUCCESS : {
                @SuppressWarnings("unused")
                long cursorId = args.getLong("id");
                String message = args.getString("message");
                String dalmemexNumber = args.getString("dalmemex_number");
                
                AlertDialog alertDialog = (AlertDialog)d;
                // The message extra serves only as a presence check, and the shown text is built
                // from the number. With no message the placeholder stays.
                if (!TextUtils.isEmpty(message)) {
                    alertDialog.setMessage(getString(R.string.transfer_dalmemex_number_success_msg,dalmemexNumber));
                }
                
                alertDialog.setButton(Dialog.BUTTON_NEUTRAL, getString(R.string.ok), new TransferSuccessOkListener(this,dalmemexNumber));
            }
            break;
        }
    }
    
    @Override
    public void onCancel(DialogInterface dialog) {
        // Any cancelled dialog closes the activity, so it never lingers without a dialog.
        finish();
    }
    
    /**
     * Static entry point so the dialog listeners can reach the private onUserResult.
     */
    public static void dispatchUserResult(GlobalDialogActivity activity, int resultCode, String dalmemexNumber, String jid) {
        activity.onUserResult(resultCode, dalmemexNumber, jid);
    }

    private void onUserResult(int resultCode, String dalmemexNumber, String jid) {
        Log.d("GlobalDialogActivity", "onUserResult()");
        
        // Result code 3 sends no reply; every other code goes to sendMessageAuthorizationReply as
        // the status.
        if (resultCode != 3) {
            sendMessageAuthorizationReply(dalmemexNumber, jid, resultCode);
        }
    }
    
    public void sendMessageAuthorizationReply(String dalmemexNumber, String jid, int status) {
    	Log.d("GlobalDialogActivity", "sendMessageAuthorizationReply()");
        // With no adapter nothing is sent and no account state changes.
        if (serviceManager.mAdapter != null) {
            String reply="";
            // Only status 5 means accept: it clears the transfer, sets the number to status 5 and
            // starts a bind request before replying "accept". Any other status, for example 4,
            // replies "reject" with no account changes.
            if (status == 5) {
            	
            	reply="accept";
            	AccountsUtils.setTransfer(this, dalmemexNumber, "", 0L);
            	AccountsUtils.setAccountStatus(this, dalmemexNumber, 5);
            	SubmitBindJidRequest.start(this, null, 0);
            }else{
            	reply="reject";
            	
            }
            String messageBody = DalmemexNumberHelper.getMessageBodyReply(dalmemexNumber, reply, AccountsUtils.getOwnerUuid(this, dalmemexNumber));
            serviceManager.mAdapter.sendAuthorizationMessage(ChatsContract.Messages.TYPE_CHANUM_AUTHORIZATION_RESPONSE, jid, messageBody);
        }
    }
}
