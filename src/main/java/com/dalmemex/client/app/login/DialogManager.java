/*
 * Lazily created singleton that shows the registration dialogs. It tracks a single progress dialog
 * through a weak reference, so each new progress dialog first dismisses the previous one and
 * dismissProgressDialog closes whichever is current. The no-network and server-error alerts are
 * not tracked; each call builds and shows a new one.
 */
package com.dalmemex.client.app.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;

import com.dalmemex.R;
import com.dalmemex.util.DialogHelper;

import java.lang.ref.WeakReference;

public class DialogManager {
    private static DialogManager instance;
    public static DialogManager getInstance() {
        if (instance == null) {
            instance = new DialogManager();
        }
        return instance;
    }

    /**
     * The weak reference lets a dialog and its context be collected although the manager lives on.
     * A collected dialog reads back as null and is treated as no dialog.
     */
    private WeakReference<Dialog> progressDialogRef;

    public void showProgressDialog(Context context) {
        // The cast holds because only ProgressDialog instances are ever stored in
        // progressDialogRef.
        ProgressDialog dialog = progressDialogRef != null ? (ProgressDialog) progressDialogRef.get() : null;
        if (dialog != null) {
            dismissProgressDialog();
        }
        dialog = new ProgressDialog(context);
        progressDialogRef = new WeakReference<Dialog>(dialog);
        dialog.setMessage(context.getString(R.string.loading_ellipsis));
        // A non-cancelable dialog ignores the back button, so only dismissProgressDialog closes
        // it.
        dialog.setCancelable(false);
        dialog.show();
    }

    public void showCustomProgressDialog(Context context, String msg){
        ProgressDialog dialog = progressDialogRef != null ? (ProgressDialog) progressDialogRef.get() : null;
        if (dialog != null) {
            dismissProgressDialog();
        }
        dialog = new ProgressDialog(context);
        progressDialogRef = new WeakReference<Dialog>(dialog);
        dialog.setMessage(msg);
        dialog.setCancelable(false);
        dialog.show();
    }

    public void dismissProgressDialog() {
        if (progressDialogRef != null) {
            // The reference is not cleared after dismissing, so the same dialog, or null once
            // collected, is passed on every call.
            DialogHelper.tryDismissDialog(progressDialogRef.get());
        }
    }

    public void showNoNetworkDialog(Context context) {
        // The OK button has no listener, so it only closes the alert.
        DialogHelper.getAlertBuilder(context)
                    .setIcon(R.drawable.ic_action_warning)
                    .setTitle(R.string.reg_dlg_cannot_connect_title)
                    .setMessage(R.string.reg_dlg_no_internet)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
    }

    public void showServerErrorDialog(Context context) {
        DialogHelper.getAlertBuilder(context)
                    .setIcon(R.drawable.ic_action_warning)
                    .setTitle(R.string.dialog_server_error_title)
                    .setMessage(R.string.dialog_server_error)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
    }
}
