/*
 * Shows a phone number above a progress bar whose maximum is countdownSeconds. On the first
 * onResume a PhoneCountdownThread is built with this fragment and started. The static accessors at
 * the end of the class reach the fragment's progress bar, elapsed-second counter and handler.
 * MyHandler is created in the constructor with this fragment as its callback, so its messages
 * arrive at handleMessage.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;

import unnamed.PhoneCountdownThread;

/**
 * Non-cancelable dialog that shows the phone number and a progress bar. The bar is driven by a
 * PhoneCountdownThread started on the first resume.
 */
public class PhoneVerificationDialogFragment extends BaseDialogFragment implements MyHandler.Callback{

    /**
     * Used as the progress bar maximum in createContentView, so each unit of progress stands for
     * one of 60 seconds.
     */
    private final int countdownSeconds = 60;
    private ProgressBar progressBar;
    private MyHandler handler;
    private String number;
    private int elapsedSeconds;
    private PhoneCountdownThread countdownThread;

    public PhoneVerificationDialogFragment() {
        progressBar = null;
        handler = new MyHandler(this);
        number = "";
        elapsedSeconds = 0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Replaces the empty-string default with the number passed to newInstance.
            number = args.getString("number");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The countdown thread is started only once, on the first onResume.
        if (countdownThread == null) {
            countdownThread = new PhoneCountdownThread(this, null);
            countdownThread.start();
        }
        // DialogFragment applies its own cancelable flag to the dialog after onCreateDialog, so
        // the flag is set again here for non-cancelable to hold on every resume.
        getDialog().setCancelable(false);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(createContentView());

        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void handleMessage(Message msg) {

    }

    private View createContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogfragment_phone_verify, null);
        progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        // The maximum must be set before any progress is applied, so that an elapsed count in
        // 0..60 maps straight onto the bar.
        progressBar.setMax(countdownSeconds);
        TextView textView = (TextView) view.findViewById(R.id.phone_number);
        textView.setText(number);
        return view;
    }

    public static PhoneVerificationDialogFragment newInstance(String number) {
        PhoneVerificationDialogFragment dialog = new PhoneVerificationDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("number", number);
        dialog.setArguments(bundle);

        return dialog;
    }

    public static ProgressBar getProgressBar(PhoneVerificationDialogFragment phoneVerificationDialogFragment) {
        return phoneVerificationDialogFragment.progressBar;
    }

    public static int getElapsedSeconds(PhoneVerificationDialogFragment phoneVerificationDialogFragment) {
        return phoneVerificationDialogFragment.elapsedSeconds;
    }

    /**
     * This is a post-increment, so the caller gets the count from before the step: with
     * elapsedSeconds at 0 it returns 0 and leaves the field at 1.
     */
    public static int incrementElapsedSeconds(PhoneVerificationDialogFragment phoneVerificationDialogFragment) {
        return phoneVerificationDialogFragment.elapsedSeconds++;
    }

    public static MyHandler getHandler(PhoneVerificationDialogFragment phoneVerificationDialogFragment) {
        return phoneVerificationDialogFragment.handler;
    }
}
