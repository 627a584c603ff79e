/*
 * A small dialog that asks for a user name and passes the typed text to an
 * onInputCompleteListener. newInstance hands the listener to the instance directly rather than
 * through arguments. createContentView caps the input length from a resource and starts the submit
 * button disabled. onTextChanged enables submit only while the trimmed text is non-empty. A submit
 * click dismisses the dialog and then reports the text.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalmemex.client.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.app.base.fragment.DialogFragmentInterFace;
import com.dalmemex.client.widget.LimitedEditText;

public class InvitationGetUserNameDialog extends BaseDialogFragment implements View.OnClickListener, TextWatcher{
    private LimitedEditText inputEditText;
    private Button submitButton;
    private DialogFragmentInterFace.onInputCompleteListener inputListener;

    public InvitationGetUserNameDialog() {
        inputEditText = null;
        submitButton = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(createContentView());

        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (submitButton != null) {
            submitButton.setOnClickListener(null);
            submitButton = null;
        }
        if (inputEditText != null) {
            // Removing this watcher stops the edit text from calling onTextChanged after the
            // button reference is gone.
            inputEditText.removeTextChangedListener(this);
            inputEditText = null;
        }

        inputListener = null;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.submit_butt: {
                // The dialog is dismissed before the listener runs. The listener gets the raw
                // text, not the trimmed one, so " bob " arrives with its spaces.
                getDialog().dismiss();
                if (inputListener != null) {
                    inputListener.onInputComplete(inputEditText.getText().toString());
                }
            }
            break;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        if (submitButton != null && inputEditText != null) {
            // Trimming means whitespace alone does not count: "   " keeps submit disabled, while "
            // a" enables it.
            String inputText = inputEditText.getText().toString().trim();
            boolean acceptable = !TextUtils.isEmpty(inputText);
            submitButton.setEnabled(acceptable);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }

    private View createContentView() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialogfragment_invitation_get_username, null);

        inputEditText = (LimitedEditText) view.findViewById(R.id.edit_text);

        // The maximum length comes from the max_user_name_length integer resource, so it is set in
        // resources, not here.
        int maxLength = getActivity().getResources().getInteger(R.integer.max_user_name_length);
        inputEditText.setMaxLength(maxLength);
        inputEditText.addTextChangedListener(this);

        submitButton = (Button) view.findViewById(R.id.submit_butt);
        submitButton.setOnClickListener(this);
        // Submit starts disabled because the field is empty, and only onTextChanged turns it on.
        submitButton.setEnabled(false);

        return view;
    }

    private void setInputListener(DialogFragmentInterFace.onInputCompleteListener listener) {
        inputListener = listener;
    }

    /**
     * The listener is kept only in the field, not in the arguments. An instance made any other way
     * has a null inputListener, and a submit click then just dismisses.
     */
    public static InvitationGetUserNameDialog newInstance(DialogFragmentInterFace.onInputCompleteListener listener) {
        InvitationGetUserNameDialog dialog = new InvitationGetUserNameDialog();
        dialog.setInputListener(listener);
        return dialog;
    }
}
