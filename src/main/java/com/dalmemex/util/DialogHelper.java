package com.dalmemex.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.dalmemex.R;

public class DialogHelper {


    /**
     * A null dialog is ignored, and an IllegalArgumentException from dismiss is only printed.
     */
    public static void tryDismissDialog(Dialog dialog) {
        if (dialog != null) {
            try {
                dialog.dismiss();
                Log.d("DialogHelper", "dialog = ",dialog.getClass().getName()," , dialog memory address = ",dialog);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("DialogHelper","dialog is null ");
        }
    }

    public static AlertDialog.Builder getAlertBuilder(Context context) {
        AlertDialog.Builder builder =  new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        return builder;
    }

    public static AlertDialog.Builder getCustomAlertBuilder(Context context, String title, String message, String btn_complain_report){
        // A null listener on the positive button means tapping it just closes the dialog.
        AlertDialog.Builder builder = getAlertBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(btn_complain_report, null);
        return builder;
    }

    public static ProgressDialog getProgressDialog(Context context, String message) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        dialog.setMessage(message);
        // Neither Back nor a touch outside cancels it, so the caller must dismiss it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /** A platform alert builder with the given title and message, and an icon when iconId is not 0. */
    public static android.app.AlertDialog.Builder createBaseAlertDialog(Activity activity, String title, String message, int iconId) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity).setTitle(title).setMessage(message);
        if (iconId != 0) {
            builder.setIcon(iconId);
        }
        return builder;
    }

    /** The no-network alert, with the given button text and listener. */
    public static Dialog onCreateNoNetWorkDialog(Activity activity, int buttonText, android.content.DialogInterface.OnClickListener listener) {
        return new android.app.AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage(R.string.noNetwork)
                .setPositiveButton(buttonText, listener).create();
    }
}
