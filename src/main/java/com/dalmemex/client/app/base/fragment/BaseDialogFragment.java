package com.dalmemex.client.app.base.fragment;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;

/**
 * Base for the app's dialog fragments: a title and a cancelable flag that subclasses fill from
 * their arguments.
 */
public class BaseDialogFragment extends DialogFragment {

    protected String mTitle;

    protected boolean mCancelable = true;

    public boolean isShowing() {
        Dialog dialog = getDialog();
        return dialog != null && dialog.isShowing();
    }
}
