/*
 * Shows a two-button dialog with a phone choice and a Facebook choice, and reports which one was
 * tapped. newInsatnce puts the title and both button labels into the arguments bundle and sets the
 * listener. onCreate reads them back, and onCreateDialog builds a title-less Dialog whose content
 * comes from initView. A click on either button passes that button's view id to the
 * OnItemChooseListener; onClick does not dismiss the dialog.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import com.dalmemex.client.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;

/**
 * The fragment for account operation forum
 * 
 */
public class AccountChooserDialog extends BaseDialogFragment implements
        OnClickListener {
    /**
     * These view ids are also the values handed to the listener, so callers compare the reported
     * id against these constants; phone is the right button and Facebook the left.
     */
    public static final int PHONE_BTN_ID = R.id.right_button;
    public static final int FACEBOOK_BTN_ID = R.id.left_button;

    /**
     * Set only through the private setter from newInsatnce; when it is null, clicks are ignored.
     */
    private OnItemChooseListener onItemChooseListener;

    private Button phoneButton;
    private Button facebookButton;
    private String facebookText;
    private String phoneText;

    public AccountChooserDialog() {
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.support.v4.app.DialogFragment#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys must match exactly the ones newInsatnce writes. With no arguments, both labels
        // and the inherited mTitle stay null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            facebookText = bundle.getString("FbBtnString");
            phoneText = bundle.getString("PhoneBtnSting");
            mTitle = bundle.getString("title");
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity());

        // The title feature must be requested before setContentView adds content to the window.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setTitle(mTitle);
        dialog.setContentView(initView());
        return dialog;
    }

    public View initView() {
        // Inflated with no parent because setContentView on the dialog attaches it to the window.
        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.fragment_aco_chooser, null);

        phoneButton = (Button) v.findViewById(PHONE_BTN_ID);
        phoneButton.setText(phoneText);
        phoneButton.setOnClickListener(this);

        facebookButton = (Button) v.findViewById(FACEBOOK_BTN_ID);
        facebookButton.setText(facebookText);
        facebookButton.setOnClickListener(this);

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Both buttons take the same path and report their own id. Any other view id falls through
        // to the default case and does nothing.
        switch (v.getId()) {
        case PHONE_BTN_ID:
        case FACEBOOK_BTN_ID:
            if (onItemChooseListener != null) {
                onItemChooseListener.onItemChooseListener(v.getId());
            }
            break;
        default:
            break;
        }
    }

    private void setOnItemChooseListener(OnItemChooseListener l) {
        this.onItemChooseListener = l;
    }

    /**
     * The factory to create instance which ensures the caller will call the
     * method, which reflects DialogFragment.setArguments.
     */
    public static AccountChooserDialog newInsatnce(String dlgTitle,
            String facebookBtnTxt, String phoneBtnTxt,
            OnItemChooseListener l) {
        // Labels and title travel in the arguments bundle, which onCreate later reads.
        AccountChooserDialog dlg = new AccountChooserDialog();
        Bundle arg = new Bundle();
        arg.putString("FbBtnString", facebookBtnTxt);
        arg.putString("PhoneBtnSting", phoneBtnTxt);
        arg.putString("title", dlgTitle);
        dlg.setArguments(arg);
        dlg.setOnItemChooseListener(l);
        return dlg;
    }

    /**
     * The action listener will be invoked when user selected the operations.
     * 
     */
    public interface OnItemChooseListener {
        public void onItemChooseListener(int id);
    }
}
