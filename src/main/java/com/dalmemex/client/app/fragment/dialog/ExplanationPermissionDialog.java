/*
 * Shows why a permission is needed before it is requested, choosing the message from a permission
 * key stored in the arguments. onCreate maps the key to a string resource and throws
 * IllegalStateException for an empty or unknown key, so a bad key fails before any dialog is
 * built. Both buttons forward their button id to the listener given to newInstance, passing null
 * as the dialog. The listener is kept in a field rather than in the arguments bundle.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;

/**
 * This dialog display explanation of permission before request permission
 */

public class ExplanationPermissionDialog extends BaseDialogFragment {
    /**
     * Keys accepted under PERMISSION; each maps to one explanation string in onCreate.
     */
    public static final String PERMISSION_USING_DALMEMEX = "permission_using_dalmemex";
    public static final String PERMISSION_SMS = "permission_sms";
    public static final String PERMISSION_STORAGE = "permission_storage";
    public static final String PERMISSION = "permission";

    private int messageResId;
    private DialogInterface.OnClickListener permissionListener;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments are present, as newInstance always sets them.
        String permission = getArguments().getString(PERMISSION);
        if (TextUtils.isEmpty(permission)) {
            // Covers both a null and an empty key.
            throw new IllegalStateException("permission should not be null ");
        }
        switch (permission) {
            case PERMISSION_USING_DALMEMEX:
                messageResId = R.string.dialog_explain_login_and_request_using_dalmemex_permission;
                break;
            case PERMISSION_SMS:
                messageResId = R.string.dialog_explain_login_and_request_sms_permission;
                break;
            case PERMISSION_STORAGE:
                messageResId = R.string.dialog_explain_permission_storage_msg;
                break;
            default:
                throw new IllegalStateException("input permission not match with any predefine permission ");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);

        builder.setMessage(messageResId);

        builder.setPositiveButton(R.string.dialog_explain_permission_continue, new
                        android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (permissionListener != null) {
                                    // The listener receives null instead of the dialog, so it has
                                    // to act on whichButton alone.
                                    permissionListener.onClick(null, whichButton);        // request permission
                                    // The continue button dismisses only when a listener is set;
                                    // without one, tapping it leaves the dialog open.
                                    dismiss();
                                }
                            }
                        }
        );

        builder.setNegativeButton(R.string.dialog_explain_permission_not_now, new
                        android.content.DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (permissionListener != null) {
                                    permissionListener.onClick(null, whichButton);
                                }
                                // "Not now" always dismisses, whether or not a listener is set.
                                dismiss();
                            }
                        }
        );

        return builder.create();
    }

    /**
     * Private, so newInstance is the only place the listener is set.
     */
    private void setPermissionListener(DialogInterface.OnClickListener listener) {
        this.permissionListener = listener;
    }

    /**
     * Puts the key into the arguments, where onCreate checks it, and attaches the listener to the
     * new instance.
     */
    public static ExplanationPermissionDialog newInstance(String permission,
                                                          DialogInterface.OnClickListener listener) {
        Bundle params = new Bundle();
        params.putString(PERMISSION, permission);
        ExplanationPermissionDialog explain = new ExplanationPermissionDialog();
        explain.setPermissionListener(listener);
        explain.setArguments(params);
        return explain;
    }
}
