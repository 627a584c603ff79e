/*
 * Shows an alert with one action link whose target depends on an int argument stored under the key
 * "preview". Preview mode sends the user to the login page and lets the dialog be cancelled;
 * normal mode opens the wallet and makes the dialog non-cancellable. newInstance sets no
 * arguments, so the mode stays 0 unless a caller adds them. With mode 0, cancelability is left as
 * it is and the action opens the wallet.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.wallet.MyWalletActivity;

public class WalletAlertDialogFragment extends BaseDialogFragment implements View.OnClickListener{

    public static final String TAG = "WalletAlertDialogFragment";
    public static int ACTION_PREVIEW = 1;
    public static int ACTION_NORMAL = 2;
    /**
     * The argument key, not a mode value.
     */
    public static final String ACTION_TYPE = "preview";
    private int actionMode;
    private TextView actionView;

    /**
     * Initial one dialog fragment
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments, actionMode keeps its default of 0.
        if(args != null) {
            actionMode = args.getInt(ACTION_TYPE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // This is set in onResume because getDialog() returns the dialog only after onCreateDialog
        // has run; any other mode leaves cancelability unchanged.
        if(actionMode == ACTION_PREVIEW){
            getDialog().setCancelable(true);
        }else if(actionMode == ACTION_NORMAL){
            getDialog().setCancelable(false);
        }
    }

    /**
     * Create Custom view for normal fragment
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder buillder = new AlertDialog.Builder(getActivity());
        buillder.setView(createView());
        Dialog dialog = buillder.create();
        // The title feature is requested on the built dialog before it is first shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Create the custom widget
     */
    private View createView() {
        LayoutInflater mLayoutInflater = LayoutInflater.from(getActivity());
        View v = mLayoutInflater.inflate(R.layout.dialog_wallet_alert, null);
        actionView = (TextView) v.findViewById(R.id.wallet_alert_action);
        actionView.setOnClickListener(this);

        return v;
    }

    /**
     * Dialog Destroy
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Detach dialog
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }


    /**
     * Create instance of the android dialog
     */
    public static WalletAlertDialogFragment newInstance() {
        WalletAlertDialogFragment walletDialog = new WalletAlertDialogFragment();
        return  walletDialog;
    }

    /**
     * on Callback click
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.wallet_alert_action:
                // Every mode other than preview, including 0, opens the wallet; either way the
                // dialog closes after the activity starts.
                if(actionMode == ACTION_PREVIEW) {
                    Intent intent = new Intent(getActivity(), LoginPageActivity.class);
                    startActivity(intent);
                    getDialog().dismiss();
                }else{
                    Intent intent = new Intent(getActivity(), MyWalletActivity.class);
                    startActivity(intent);
                    getDialog().dismiss();
                }


                break;
        }
    }
}
