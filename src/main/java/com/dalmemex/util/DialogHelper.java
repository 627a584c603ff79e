/*
 * Builds app-styled alert and progress dialogs, both AppCompat and platform ones, and dismisses
 * dialogs without letting an IllegalArgumentException from dismiss propagate. The int overloads
 * resolve string resources and pass them to the String version of createBaseAlertDialog, which the
 * other platform builders here go through.
 */
package com.dalmemex.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v7.app.AlertDialog;

import com.dalmemex.R;

public class DialogHelper {


    /**
     * A null dialog is only logged; an IllegalArgumentException thrown by dismiss, as when its
     * window is no longer attached, is printed and swallowed.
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
        return new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
    }

    /**
     * The positive button has no listener, so pressing it only closes the dialog.
     */
    public static AlertDialog.Builder getCustomAlertBuilder(Context context, String title, String message, String buttonText){
        return getAlertBuilder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(buttonText, null);
    }

    /**
     * A platform alert builder with the given title, message and icon; a 0 or null title or icon
     * leaves it out.
     */
    public static android.app.AlertDialog.Builder createBaseAlertDialog(Context context, String title, String message, int icon) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context).setMessage(message);
        if (title != null) builder.setTitle(title);
        if (icon != 0) builder.setIcon(icon);
        return builder;
    }

    public static android.app.AlertDialog.Builder createBaseAlertDialog(Context context, int title, int message, int icon) {
        // A title id of 0 means no title, but the message id is always resolved, so it must name
        // an existing string.
        return createBaseAlertDialog(context, title == 0 ? null : context.getString(title), context.getString(message), icon);
    }

    /** A platform alert with a title, a message and only an OK button. */
    public static android.app.AlertDialog.Builder createAlertDialogOnlyOkButton(Context context, int title, int message, android.content.DialogInterface.OnClickListener okListener, boolean cancelable) {
        return createBaseAlertDialog(context, title, message, 0).setPositiveButton(R.string.ok, okListener).setCancelable(cancelable);
    }

    public static ProgressDialog getProgressDialog(Context context, String message) {
        // Neither back nor an outside touch cancels it, so the caller must dismiss it, for example
        // through tryDismissDialog.
        ProgressDialog dialog = new ProgressDialog(context, R.style.AppCompatAlertDialogStyle);
        dialog.setMessage(message);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    /** The no-network alert, with one button of the given text and listener. */
    public static Dialog onCreateNoNetWorkDialog(Context context, int buttonText, android.content.DialogInterface.OnClickListener listener) {
        // Returns the created dialog without showing it; the title and message are the warning and
        // noNetwork strings.
        return createBaseAlertDialog(context, R.string.warning, R.string.noNetwork, 0).setPositiveButton(buttonText, listener).create();
    }
}
