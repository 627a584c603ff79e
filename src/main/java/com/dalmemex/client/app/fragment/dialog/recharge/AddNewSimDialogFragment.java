/*
 * Shows a dialog that collects a new SIM profile: the device's default country calling code, an
 * operator picked in TelecomActivity, a typed phone number and a payment plan from a spinner.
 * onCreate reads the country code, and onCreateDialog then inflates and wires the views. The
 * operator choice comes back through onActivityResult and is kept as a display name plus an
 * operator code. On submit, if the host is RedeemPointsActivity, the fields are packed into a
 * SimCardProfile and handed to it; the dialog is dismissed either way. The static accessors give
 * code holding a fragment instance access to its private fields.
 */
package com.dalmemex.client.app.fragment.dialog.recharge;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.app.dalmemex_point.RedeemPointsActivity;
import com.dalmemex.client.app.dalmemex_point.TelecomActivity;
import com.dalmemex.client.model.wallet.SimCardProfile;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.TelecomUtils;

import unnamed.PhoneNumberWatcher;
import unnamed.PlanSpinnerListener;

public class AddNewSimDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private final String logTag = "AddNewSimDialogFragment";

    /**
     * Identifies the TelecomActivity result in onActivityResult. It can be a case label because it
     * is a final int with a constant initializer.
     */
    private final int telecomRequestCode = 1002;
    /**
     * Stored without a leading "+". The label adds "+" for display, and the profile receives the
     * bare value.
     */
    private String countryCode;
    private TextView operatorText;
    private TextView countryCodeText;
    private Button cancelButton;
    private Button submitButton;
    private EditText phoneNumberInput;
    private Spinner planSpinner;
    private ArrayAdapter<String> planAdapter;
    /**
     * Null until setPaymentPlan is called; submit copies whatever value is here, null included.
     */
    private String paymentPlan;
    /**
     * Set only when TelecomActivity returns RESULT_OK with an entry; until then submit sends a
     * null operator.
     */
    private String operatorCode;
    private TextWatcher textWatcher = new PhoneNumberWatcher(this);

    public static EditText getPhoneNumberInput(AddNewSimDialogFragment fragment) {
        return fragment.phoneNumberInput;
    }

    /**
     * Returns the stored value, so the caller can use the assignment as an expression.
     */
    public static String setPaymentPlan(AddNewSimDialogFragment fragment, String paymentPlan) {
        fragment.paymentPlan = paymentPlan;
        return paymentPlan;
    }

    public static String getCountryCode(AddNewSimDialogFragment fragment) {
        return fragment.countryCode;
    }

    public static Button getSubmitButton(AddNewSimDialogFragment fragment) {
        return fragment.submitButton;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onCreateDialog builds the view, so the country code label has a value
        // to show.
        countryCode = MyPhoneUtils.getDefaultCcc(getActivity());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        View contentView = buildContentView();
        builder.setView(contentView);

        Dialog dialog = builder.create();
        // Removes the title area, so only the inflated layout is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The operator label doubles as a button that opens the operator picker.
            case R.id.operator:
                Intent intent = new Intent(getActivity(), TelecomActivity.class);
                // REORDER_TO_FRONT brings an existing TelecomActivity in the task to the front
                // instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // Starting from the fragment routes the result to this fragment's onActivityResult
                // with the same request code.
                startActivityForResult(intent, telecomRequestCode);
                break;
            case R.id.cancel_button:
                getDialog().dismiss();
                break;
            case R.id.submit_button:
                FragmentActivity activity = getActivity();
                // Only a RedeemPointsActivity host receives the new profile; with any other host,
                // submit just closes the dialog.
                if (activity != null) {
                    if (activity instanceof RedeemPointsActivity) {
                        SimCardProfile profile = new SimCardProfile();
                        profile.setOperator(operatorCode);
                        profile.setCountryCode(countryCode);
                        // Only surrounding whitespace is trimmed; spaces or dashes inside the
                        // number are kept.
                        profile.setPhoneNumber(phoneNumberInput.getText().toString().trim());
                        profile.setPaymentPlan(paymentPlan);
                        ((RedeemPointsActivity) activity).addNewNumberAndUpdateUi(profile);
                    }
                }
                getDialog().dismiss();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag, "onActivityResult()]");
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case telecomRequestCode:
                if (Activity.RESULT_OK == resultCode) {
                    // The "result" extra is a position in TelecomUtils.TELECOM_LIST; for example,
                    // position 2 selects the third entry, whose name fills the label and whose
                    // operator_code is kept for the profile.
                    int position = data.getIntExtra("result", -1);
                    TelecomUtils.TelecomData profile = TelecomUtils.TELECOM_LIST.get(position);
                    if (profile != null) {
                        Log.d(logTag, "Telecom result" + profile.operator);
                        operatorText.setText(profile.operator);

                        operatorCode = profile.operator_code;
                    }
                }
                break;
        }
    }

    private View buildContentView() {

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View contentView = inflater.inflate(R.layout.add_new_sim_dialog, null);

        countryCodeText = (TextView) contentView.findViewById(R.id.country_code);
        // For example, countryCode "86" is shown as "+86".
        countryCodeText.setText("+" + countryCode);

        operatorText = (TextView) contentView.findViewById(R.id.operator);
        operatorText.setOnClickListener(this);

        cancelButton = (Button) contentView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this);

        submitButton = (Button) contentView.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        // Submit starts disabled; getSubmitButton exposes it so other code can enable it.
        submitButton.setEnabled(false);

        phoneNumberInput = (EditText) contentView.findViewById(R.id.sim_phone_number_input);
        // The watcher was built with this fragment at field initialization, so it exists before
        // the view does.
        phoneNumberInput.addTextChangedListener(textWatcher);

        planSpinner = (Spinner) contentView.findViewById(R.id.paymentPlanSpinner);
        String[] planString = getActivity().getResources().getStringArray(R.array.payment_plan);

        // The adapter is created once per fragment instance and reused if the content view is
        // built again.
        if (planAdapter == null) {
            planAdapter = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, planString);
        }

        planSpinner.setAdapter(planAdapter);
        planSpinner.setOnItemSelectedListener(new PlanSpinnerListener(this));
        // Defaults the spinner to the first entry of the payment_plan array.
        planSpinner.setSelection(0);
        return contentView;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AddNewSimDialogFragment.
     */
    public static AddNewSimDialogFragment newInstance() {
        // No arguments are set; all state comes from onCreate and user input.
        AddNewSimDialogFragment fragment = new AddNewSimDialogFragment();
        return fragment;
    }
}
