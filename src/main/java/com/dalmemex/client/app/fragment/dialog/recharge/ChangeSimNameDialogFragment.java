/*
 * Shows a dialog where the user enters a SIM name in a LimitedEditText. The confirm button starts
 * disabled. On confirm, the trimmed text goes to the listener given to newInstance and the dialog
 * closes; cancel only closes it. onDestroy detaches the confirm click listener and the text
 * watcher and drops those view references. Static getters expose the input and the confirm button
 * to code holding a fragment instance.
 */
package com.dalmemex.client.app.fragment.dialog.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.app.base.fragment.DialogFragmentInterFace;
import com.dalmemex.client.widget.LimitedEditText;

import unnamed.NameInputWatcher;

public class ChangeSimNameDialogFragment extends BaseDialogFragment implements View.OnClickListener {
    private final String logTag = "ChangeSimNameDialog";

    private LimitedEditText nameInput = null;
    private Button confirmButton = null;
    private Button cancelButton = null;

    /**
     * Set only by newInstance and not saved in the arguments, so it can be null; onClick checks
     * for null before calling it.
     */
    private DialogFragmentInterFace.onInputCompleteListener listener;

    /**
     * Built with this fragment at construction and added to the input in buildContentView.
     * onDestroy removes this same instance.
     */
    private TextWatcher textWatcher = new NameInputWatcher(this);

    public static LimitedEditText getNameInput(ChangeSimNameDialogFragment fragment) {
        return fragment.nameInput;
    }

    public static Button getConfirmButton(ChangeSimNameDialogFragment fragment) {
        return fragment.confirmButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(buildContentView());
        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each reference is checked first because the view may never have been built if no dialog
        // was created.
        if (confirmButton != null) {
            confirmButton.setOnClickListener(null);
            confirmButton = null;
        }
        if (nameInput != null) {
            nameInput.removeTextChangedListener(textWatcher);
            nameInput = null;
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.confirm_button:
                if (listener != null) {
                    // The text is trimmed before delivery; for example, "  Work SIM " becomes
                    // "Work SIM". The dialog is dismissed whether or not a listener is set.
                    listener.onInputComplete(nameInput.getText().toString().trim());
                }
                getDialog().dismiss();
                break;
            case R.id.change_sim_name_cancel:
                getDialog().dismiss();
                break;
            default:
                break;
        }
    }

    private View buildContentView() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.change_sim_name_dialog, null);

        confirmButton = (Button) contentView.findViewById(R.id.confirm_button);
        cancelButton = (Button) contentView.findViewById(R.id.change_sim_name_cancel);
        nameInput = (LimitedEditText) contentView.findViewById(R.id.sim_card_name_input);
        nameInput.addTextChangedListener(textWatcher);

        confirmButton.setOnClickListener(this);
        // Disabled until other code enables it through getConfirmButton.
        confirmButton.setEnabled(false);

        cancelButton.setOnClickListener(this);
        return contentView;
    }

    private void setListener(DialogFragmentInterFace.onInputCompleteListener listener) {
        this.listener = listener;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ChangeSimNameDialogFragment.
     */
    public static ChangeSimNameDialogFragment newInstance(DialogFragmentInterFace.onInputCompleteListener listener) {
        ChangeSimNameDialogFragment fragment = new ChangeSimNameDialogFragment();
        // The listener is held in a field rather than in the arguments.
        fragment.setListener(listener);
        return fragment;
    }
}
