/*
 * Asks the user to confirm a recharge for one SIM profile. newInstance serializes the profile to
 * JSON with Gson and stores it with the amount in the arguments; onCreate parses them back.
 * onCreateDialog shows the phone number, payment plan, operator name and a message containing the
 * amount. OK invokes RechargeConfirmListener2 and Cancel only closes the dialog. The positive
 * listener from newInstance lives in a field, and code holding a fragment reaches it through
 * getPositiveListener.
 */
package com.dalmemex.client.app.fragment.dialog.recharge;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.model.wallet.SimCardProfile;
import com.dalmemex.util.TelecomUtils;
import com.google.gson.Gson;

import java.lang.reflect.Type;

import unnamed.RechargeConfirmListener2;
import unnamed.SimCardProfileTypeToken2;

public class RechargeConfirmDialogFragment extends BaseDialogFragment {

    /**
     * Rebuilt in onCreate from the "result" argument; buildContentView reads it without a null
     * check, so that argument must be non-empty.
     */
    private SimCardProfile profile;
    private DialogInterface.OnClickListener positiveListener;
    /**
     * Substituted into the confirmation message format string as is.
     */
    private String amount;

    public static DialogInterface.OnClickListener getPositiveListener(RechargeConfirmDialogFragment fragment) {
        return fragment.positiveListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {

            // Uses the same "result" key that newInstance writes the JSON under.
            String jsonTxt = args.getString("result");

            if (!TextUtils.isEmpty(jsonTxt)) {
                // A TypeToken subclass supplies the generic Type that Gson needs to rebuild the
                // profile.
                Type type = new SimCardProfileTypeToken2(this).getType();
                profile = new Gson().fromJson(jsonTxt, type);
            }

            amount = args.getString("amount");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(buildContentView());

        // A null listener makes Cancel just close the dialog.
        builder.setNegativeButton(R.string.wallet_cancel, null);
        builder.setPositiveButton(R.string.wallet_ok, new RechargeConfirmListener2(this));

        Dialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    private View buildContentView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The plan label shows "prepaid" only when the plan equals "prepaid" ignoring case; any
        // other value, including null, shows the postpaid text.
        View contentView = inflater.inflate(R.layout.recharge_confirm_dialog, null);
        ((TextView) contentView.findViewById(R.id.phone_number)).setText(profile.getPhoneNumber());
        ((TextView) contentView.findViewById(R.id.payment_plan)).setText(
                "prepaid".equalsIgnoreCase(profile.getPaymentPlan()) ? getString(R.string.wallet_prepaid) : getString(R.string.wallet_postpaid));

        TextView operator = (TextView) contentView.findViewById(R.id.recharge_confirm_operator);
        // The stored operator code is mapped to a display name; an empty code leaves the layout's
        // default text.
        if (!TextUtils.isEmpty(profile.getOperator())) {
            operator.setText(TelecomUtils.getTelecomName(profile.getOperator()));
        }
        ((TextView) contentView.findViewById(R.id.message)).setText(getResources().getString(R.string.wallet_recharge_confirm_message, amount));

        // By this point the message view holds the wallet_recharge_confirm_message text with
        // amount inserted as its format argument.
        return contentView;
    }

    private void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment RechargeConfirmDialogFragment.
     */
    public static RechargeConfirmDialogFragment newInstance(SimCardProfile profile, String amount, DialogInterface.OnClickListener positiveListener) {
        RechargeConfirmDialogFragment fragment = new RechargeConfirmDialogFragment();
        Bundle args = new Bundle();
        // The profile travels as a JSON string so it fits in a Bundle without being Parcelable.
        String result = new Gson().toJson(profile);
        args.putString("result", result);
        args.putString("amount", amount);
        // The listener is not put in the Bundle; it stays only on this instance.
        fragment.setPositiveListener(positiveListener);
        fragment.setArguments(args);
        return fragment;
    }
}
