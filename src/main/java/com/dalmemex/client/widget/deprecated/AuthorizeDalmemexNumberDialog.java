/*
 * Shows a confirm-or-cancel alert for one number authorization request stored as a row of the
 * profiles events table. The constructor reads that row by id, takes the request fields from its
 * JSON data, and builds and shows the dialog only when the number, jid and device are all
 * non-empty. The listener classes reach back through the static accessors, and postResult passes
 * the user's choice to the caller's Handler. If the row or its data is incomplete, no dialog is
 * shown and no listener exists to send a result.
 */
package com.dalmemex.client.widget.deprecated;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.TextView;

import com.dalmemex.R;

import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.util.DalmemexNumberHelper;
import com.dalmemex.util.Log;

import org.json.JSONObject;

import unnamed.CancelClickListener;
import unnamed.ConfirmClickListener;
import unnamed.DialogCancelListener;

/**
 * A dialog to confirm or cancel an incoming number authorization request.
 */
public class AuthorizeDalmemexNumberDialog {

    private Context mContext;
    private Handler mHandler;
    private int mMessageWhat;
    /**
     * Stays -1 unless the row is found; getRowId hands it to the listener classes.
     */
    private long mRowId = -1;
    /**
     * Set together with mJid only when the dialog is shown; sendResult joins the two as
     * "number,jid".
     */
    private String mChatzNumber = "";
    private String mJid = "";

    // Accessors used by the dialog's listener classes.
    public static Context getContext(AuthorizeDalmemexNumberDialog dialog) {
        return dialog.mContext;
    }

    public static void postResult(AuthorizeDalmemexNumberDialog dialog, int result) {
        dialog.sendResult(result);
    }

    public static long getRowId(AuthorizeDalmemexNumberDialog dialog) {
        return dialog.mRowId;
    }

    /**
     * Loads the event row and shows the dialog when the request data is complete.
     */
    public AuthorizeDalmemexNumberDialog(Context context, Handler handler, int messageWhat, long rowId) {
        mContext = context;
        mHandler = handler;
        mMessageWhat = messageWhat;

        String dalmemexNumber = "";
        String jid = "";
        String device = "";
        String imei = "";
        String securityCode = "";
        // The selection matches the primary key, so at most one row is read.
        Cursor cursor = context.getContentResolver().query(ProfilesContract.Events.CONTENT_URI, null, "_id=?", new String[]{Long.toString(rowId)}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    mRowId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                    JSONObject dataJson = DalmemexNumberHelper.getJsonData(cursor);
                    if (dataJson != null) {
                        // Each getString throws when its key is missing, and that stops the fields
                        // after it from being read. For example, a missing "device" leaves device,
                        // imei and securityCode empty, so no dialog is shown, while a missing
                        // "imei" still shows it with empty imei and security code.
                        try {
                            dalmemexNumber = dataJson.getString("dalmemex_number");
                            jid = dataJson.getString("jid");
                            device = dataJson.getString("device");
                            imei = dataJson.getString("imei");
                            securityCode = dataJson.getString("security_code");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    Log.e("AuthorizeDalmemexNumberDialog", e.getMessage());
                }
            }

            cursor.close();
        }

        // imei and the security code are not required; an empty security code only selects the
        // other message text.
        if (TextUtils.isEmpty(dalmemexNumber) == false && TextUtils.isEmpty(jid) == false && TextUtils.isEmpty(device) == false) {
            mChatzNumber = dalmemexNumber;
            mJid = jid;

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.dalmemex_number_authorize_request_title);

            if (TextUtils.isEmpty(securityCode)) {
                builder.setMessage(mContext.getString(R.string.dalmemex_number_authorize_request_empty_secruity_message, dalmemexNumber, device, imei));
            } else {
                builder.setMessage(mContext.getString(R.string.dalmemex_number_authorize_request_valid_secruity_message, dalmemexNumber, device, imei, securityCode));
            }

            builder.setPositiveButton(R.string.confirm_button, new ConfirmClickListener(this));
            builder.setNegativeButton(R.string.cancel, new CancelClickListener(this));
            builder.setOnCancelListener(new DialogCancelListener(this));
            // The back key does not dismiss the dialog, so the user has to press one of the two
            // buttons.
            builder.setCancelable(false);

            AlertDialog alertDialog = builder.show();
            // The message view exists only after show(), so the lookup has to come after it.
            TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
            messageText.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Posts the result with the caller's what code, the listener's result in arg1 and "number,jid"
     * in obj.
     */
    private void sendResult(int result) {
        Message message = new Message();
        message.what = mMessageWhat;
        message.arg1 = result;
        message.obj = mChatzNumber + "," + mJid;

        mHandler.sendMessage(message);
    }

}
