package com.dalmemex.client.app.base.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Base for the app's dialog fragments: a title and a cancelable flag that subclasses fill from
 * their arguments.
 */
public class BaseDialogFragment extends DialogFragment {

    protected String mTitle;

    protected boolean mCancelable = true;

    private DialogFragmentInterFace.OnDismissListener mOnDismissListener;

    public void setOnDismissListener(DialogFragmentInterFace.OnDismissListener listener) {
        mOnDismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }
}
