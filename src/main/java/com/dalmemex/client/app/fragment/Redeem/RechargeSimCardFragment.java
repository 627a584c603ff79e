/*
 * Lets the user spend a points balance on a top-up for one SIM number. The profile arrives as JSON
 * in the arguments and is refreshed from saved state. updateViews fills the screen from it:
 * formatted number, amount, operator and payment plan. It swaps in a zero-amount panel when there
 * is nothing to spend, or a waiting panel when the last recharge record is under thirty minutes
 * from server time. The plus and minus buttons move the amount in steps between the step size and
 * the balance read from the host RedeemPointsActivity. Operator and plan choices are written to
 * the profile, WalletUtils and the host activity. Redeem results arrive through MyHandler and
 * payload: a success panel shows first, then the waiting panel five seconds later.
 */
package com.dalmemex.client.app.fragment.Redeem;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.client.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.BaseFragment;
import com.dalmemex.client.app.dalmemex_point.RedeemPointsActivity;
import com.dalmemex.client.app.dalmemex_point.TelecomActivity;
import com.dalmemex.client.app.fragment.dialog.recharge.RechargeConfirmDialogFragment;
import com.dalmemex.client.model.wallet.SimCardProfile;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.util.WalletUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.NavigationUtils;
import com.dalmemex.util.TelecomUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

/**
 * Acts as click listener for every button in the layout and as MyHandler callback, so onClick and
 * handleMessage switch on view ids and message codes.
 */
public class RechargeSimCardFragment extends BaseFragment
        implements View.OnClickListener, MyHandler.Callback {
    private final String logTag = "RechargeSimCardFragment";

    /**
     * Request code passed to startActivityForResult for TelecomActivity and matched in
     * onActivityResult.
     */
    private final int requestTelecom = 1002;
    /**
     * Message codes for handleMessage: the redeem result, then the delayed switch from the success
     * panel to the waiting panel.
     */
    private final int eventRedeemPoints = 1003;
    private final int eventUpdateUi = 1004;
    /**
     * Dialog ids accepted by showDialog.
     */
    private final int dialogProgress = 1000;
    private final int dialogNoNetwork = 1008;

    /**
     * Cooldown length, used both for the time check in updateViews and as the number shown in the
     * waiting panel's tip.
     */
    private final int waitMinutes = 30;

    private View normalView;
    private View waitingView;
    private View zeroAmountView;
    private View redeemSuccessView;
    private FrameLayout container;
    private Dialog dialog;
    private Button confirmButton;
    private Button plusButton;
    private Button minusButton;
    private View moreButton;
    private TextView phoneNumberView;
    private TextView amountView;
    private TextView operatorView;
    private Spinner paymentPlanSpinner;
    private ArrayAdapter<String> paymentPlanAdapter;

    /**
     * Current SIM profile; operator and payment plan edits change it in place, and
     * onSaveInstanceState serialises it, so edits survive recreation.
     */
    private SimCardProfile simCardProfile;
    /**
     * Position id given by the caller, passed back to RedeemPointsActivity.updateOperator so the
     * host can update the same entry.
     */
    private int simCardId;

    /**
     * Amount selected for recharge; updateViews starts it at the rounded balance and the plus and
     * minus buttons then move it.
     */
    private int rechargeAmount;
    /**
     * Granularity of both the amount buttons and the balance rounding in getCurrentAmount.
     */
    private int amountStep = 10;
    /**
     * Upper bound for the plus button, rounded down to a multiple of amountStep whenever
     * getCurrentAmount reads it from the host.
     */
    private Double balance;

    /**
     * Container whose bundle handleMessage reads for the redeem response; setMenuVisibility
     * decides whether it carries this fragment's handler.
     */
    private AsyncRequest.Payload payload = new AsyncRequest.Payload();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rechargeAmount = 0;

        Bundle bundle = getArguments();
        if (null != bundle) {
            // Saved state under "number" wins over the arguments, so a profile edited before
            // recreation is not replaced by the original one; the id always comes from the
            // arguments.
            String json = (null != savedInstanceState && savedInstanceState.containsKey("number"))
                    ? savedInstanceState.getString("number") : bundle.getString("number");
            simCardId = bundle.getInt("id");

            if (!TextUtils.isEmpty(json)) {
                // The TypeToken gives Gson the target type; for a plain class this is equivalent
                // to passing SimCardProfile.class.
                Type fileType = new TypeToken<SimCardProfile>() {
                }.getType();
                simCardProfile = new Gson().fromJson(json, fileType);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate( R.layout.fragment_recharge_simcard, null );

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views must be bound before updateViews, which writes into them and may add panels to the
        // container.
        initViews(view);
        updateViews();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Same key onCreate and onActivityCreated read back.
        outState.putString("number", new Gson().toJson(simCardProfile));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onViewCreated; onCreate has already loaded the same restored profile
        // before the views were filled.
        if (savedInstanceState != null) {
            String json = savedInstanceState.getString("number");

            if (!TextUtils.isEmpty(json)) {
                Type fileType = new TypeToken<SimCardProfile>() {
                }.getType();
                simCardProfile = new Gson().fromJson(json, fileType);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Detaches this fragment as click listener from the buttons and drops view references so they
     * are not kept alive past the fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        rechargeAmount = 0;
        normalView = null;
        waitingView = null;
        operatorView = null;
        container = null;
        if(plusButton != null )
            plusButton.setOnClickListener(null);
        if(minusButton != null )
            minusButton.setOnClickListener(null);
        if(confirmButton != null )
            confirmButton.setOnClickListener(null);
        if(moreButton != null )
            moreButton.setOnClickListener(null);
    }

    /**
     * The handler is set on the payload only while this fragment's menu is visible; when hidden it
     * is null, so no redeem message can be routed here through the payload.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        if( menuVisible ) {
            payload.handler = handler;
        } else {
            payload.handler = null;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i( logTag, "onActivityResult()]" );
        super.onActivityResult(requestCode, resultCode, data);

        switch( requestCode ) {
            case requestTelecom: {
                if( Activity.RESULT_OK == resultCode ) {
                    // The selected operator's index comes back under "result"; -1 when absent,
                    // which the null check below turns into a no-op as long as the list has no
                    // entry for it.
                    int telecomId = data.getIntExtra("result", -1);
                    TelecomUtils.TelecomData telecom = TelecomUtils.TELECOM_LIST.get(telecomId);
                    if(null == telecom) {
                        break;
                    }

                    Log.d(logTag, "Telecom result" + telecom.operator);
                    operatorView.setText(telecom.operator);
                    // The operator code is stored in the profile, in the wallet storage keyed by
                    // phone number, and in the host activity, so all three stay in step.
                    simCardProfile.setOperator( telecom.operator_code );
                    WalletUtils.updateSimNumberOperator( getActivity(), simCardProfile.getPhoneNumber(), telecom.operator_code );

                    // Confirm is enabled here once an operator exists, without checking the
                    // payment plan.
                    ViewUtils.enableButton(confirmButton, true);
                    FragmentActivity activity = getActivity();
                    if (null != activity && activity instanceof RedeemPointsActivity) {
                        RedeemPointsActivity mainActivity = (RedeemPointsActivity) activity;
                        mainActivity.updateOperator(simCardId, telecom.operator_code);
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Dispatches on the clicked view id; the same listener serves the amount buttons, confirm,
        // overflow menu, invite button in the zero-amount panel and operator label.
        switch (v.getId()) {
            case R.id.recharge_minus_buttong: {
                // Decrements only while above one step, so the amount never goes below amountStep.
                // Example with step 10: 30 goes to 20, then 20 goes to 10, and at 10 minus is
                // disabled and a toast shows; a further tap does nothing.
                if ( rechargeAmount > amountStep) {
                    ViewUtils.enableButton(minusButton, true);
                    ViewUtils.enableButton(plusButton, true);
                    rechargeAmount = rechargeAmount - amountStep;
                    amountView.setText(Integer.toString(rechargeAmount));
                    Log.d(logTag, "mRechargeAmount", Integer.toString(rechargeAmount));
                    if (rechargeAmount == amountStep ) {
                        ViewUtils.enableButton(minusButton, false);
                        ViewUtils.enableButton(plusButton, true);
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.recharge_toast_minus), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case R.id.recharge_plus_button: {
                // rechargeAmount is unboxed and compared with the Double balance. Since
                // updateViews starts the amount at the balance, plus has an effect only after
                // minus has lowered it. Example: balance 50, amount 40, plus gives 50, which
                // equals the balance, so plus is disabled.
                if (rechargeAmount < balance ) {
                    ViewUtils.enableButton(minusButton, true);
                    ViewUtils.enableButton(plusButton, true);
                    rechargeAmount = rechargeAmount + amountStep;
                    amountView.setText(Integer.toString(rechargeAmount));
                    Log.d(logTag, "mRechargeAmount", Integer.toString(rechargeAmount));
                    if (rechargeAmount == balance ) {
                        ViewUtils.enableButton(plusButton, false);
                        ViewUtils.enableButton(minusButton, true);
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.recharge_toast_plus), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
            case R.id.recharge_btn_confirm: {
                // The confirm dialog gets the profile and the amount text as displayed; its
                // positive action comes back through RechargeConfirmListener.
                RechargeConfirmDialogFragment dialogFragement = RechargeConfirmDialogFragment.newInstance( simCardProfile, amountView.getText().toString(), new RechargeConfirmListener() );
                dialogFragement.show( getChildFragmentManager(), dialogFragement.getClass().getName() );
                break;
            }
            case com.dalmemex.client.R.id.recharge_more:
                PopupMenu popupMenu = new PopupMenu(getActivity(), v);
                popupMenu.getMenuInflater().inflate( com.dalmemex.client.R.menu.menu_recharge_main_manage_num, popupMenu.getMenu());
                // The entry for switching to another number is removed when the wallet stores at
                // most one SIM number.
                if( !hasMultipleSimCards() ) {
                    popupMenu.getMenu().removeItem(com.dalmemex.client.R.id.recharge_update_mobile);
                }
                popupMenu.setOnMenuItemClickListener(new MenuItemClickListener());
                popupMenu.show();
                break;
            case R.id.btn_invite:
                NavigationUtils.startInviteContactActivity(getActivity());
                break;
            // Result handled in onActivityResult under requestTelecom; REORDER_TO_FRONT reuses an
            // existing TelecomActivity instance in the task.
            case R.id.recharge_phone_operator:
                Intent intent = new Intent(getActivity(), TelecomActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivityForResult(intent, requestTelecom);
                break;
        }
    }

    /**
     * Binds views and wires listeners; operatorView and the invite button get their listeners
     * later in updateViews.
     */
    private void initViews(View rootView) {
        phoneNumberView = (TextView) rootView.findViewById(R.id.recharge_txt_phonenumber);
        amountView = (TextView) rootView.findViewById(R.id.recharge_txt_amount);

        operatorView = (TextView) rootView.findViewById(R.id.recharge_phone_operator);

        confirmButton = (Button) rootView.findViewById(R.id.recharge_btn_confirm);
        plusButton = (Button) rootView.findViewById(R.id.recharge_plus_button);
        plusButton.setOnClickListener(this);
        minusButton = (Button) rootView.findViewById(R.id.recharge_minus_buttong);
        minusButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        moreButton = rootView.findViewById(R.id.recharge_more);
        moreButton.setOnClickListener(this);

        container = (FrameLayout) rootView.findViewById(R.id.redeem_points_container);

        normalView = rootView.findViewById(R.id.normal_recharge);

        paymentPlanSpinner = (Spinner) rootView.findViewById(R.id.recharge_payment_plan_spinner);
        String[] paymentPlans = getActivity().getResources().getStringArray(R.array.payment_plans);
        // The adapter is kept across view recreation and only built the first time, from the
        // payment_plans string array.
        if (null == paymentPlanAdapter) {
            paymentPlanAdapter = new ArrayAdapter<String>(getActivity(),
                    R.layout.spinner_list_item_1,
                    paymentPlans);
        }
        paymentPlanSpinner.setAdapter(paymentPlanAdapter);
        paymentPlanSpinner.setOnItemSelectedListener(new PaymentPlanSelectListener());
    }

    /**
     * Shows the recharge-cooldown warning with its message centred; both buttons just dismiss it.
     */
    private void showConfirmDialog() {
        AlertDialog.Builder builder = DialogHelper.createBaseAlertDialog(getActivity(),
                0,
                R.string.warning_waiting_for_next_recharge,
                0);
        builder.setPositiveButton(R.string.timeout_dialog_ok, new ConfirmPositiveListener());
        builder.setNegativeButton(R.string.cancel, new ConfirmNegativeListener());
        AlertDialog confirmDialog = builder.show();
        TextView message = (TextView) confirmDialog.findViewById(android.R.id.message);
        message.setGravity(Gravity.CENTER);
    }

    /**
     * Does nothing when no profile was loaded. Otherwise it sets the amount from the current
     * balance, enables confirm only when both operator and payment plan are set, and chooses which
     * panel covers the normal view.
     */
    private void updateViews(){
        if ( simCardProfile != null ) {
            // Builds the international form from country code and local number, e.g. "+" plus "1"
            // plus "5551234567" for formatting.
            String full_number = "+" + simCardProfile.getCountryCode() + simCardProfile.getPhoneNumber();
            phoneNumberView.setText( MyPhoneUtils.formatPhoneNumber( full_number ));
            // Reads the balance twice, once for display and once for the stored amount; both are
            // the rounded value from getCurrentAmount.
            amountView.setText(String.valueOf((int) getCurrentAmount()));
            rechargeAmount = (int) getCurrentAmount();

            if (!TextUtils.isEmpty(simCardProfile.getOperator())) {
                operatorView.setText(TelecomUtils.getTelecomName(simCardProfile.getOperator()));
            }
            operatorView.setOnClickListener(this);

            boolean enabled = true;
            if (TextUtils.isEmpty(simCardProfile.getOperator()) || TextUtils.isEmpty(simCardProfile.getPaymentPlan())) {
                enabled = false;
            }
            ViewUtils.enableButton(confirmButton, enabled);
            if (TextUtils.isEmpty(simCardProfile.getPaymentPlan())) {
                paymentPlanSpinner.setSelection(0);
            } else {
                // Exact match here: anything other than "prepaid", including "Prepaid", selects
                // the second entry; the case-insensitive check at the end of this method then
                // overrides it.
                paymentPlanSpinner.setSelection("prepaid".equals(simCardProfile.getPaymentPlan()) ? 0 : 1);
            }

            // With a balance below one step the rounded amount is 0, so the invite panel replaces
            // the normal view.
            if (rechargeAmount <= 0) {
                zeroAmountView = createZeroAmountView();
                normalView.setVisibility(View.GONE);
                container.addView(zeroAmountView);
                Button view = (Button) zeroAmountView.findViewById(R.id.btn_invite);
                view.setOnClickListener(this);
            }

            Cursor cursor = WalletUtils.getLastRechargeRecord(getActivity());
            long lastRedeemTime = 0;
            // Only the first row of the last-recharge query counts; without a row the time stays 0
            // and no cooldown applies.
            if (cursor != null) {
                if(cursor.moveToFirst()){
                    lastRedeemTime = cursor.getLong(cursor.getColumnIndex("last_redeem_time"));
                }
                cursor.close();
            }
            // Absolute difference, so a record stamped ahead of server time also counts as recent.
            long timeDelta = Math.abs(lastRedeemTime - XmppTimeUtils.getInstance().getServerTime());
            // Thirty minutes converts to 1,800,000 ms. Example: a record 10 minutes old gives
            // 600,000 ms, so the waiting panel is added over the normal view. Otherwise a waiting
            // panel left from earlier is removed and the normal view restored.
            if ( lastRedeemTime > 0 &&
                    timeDelta < TimeUnit.MILLISECONDS.convert(waitMinutes, TimeUnit.MINUTES)) {
                waitingView = createWaitingView();
                normalView.setVisibility(View.GONE);
                container.addView(waitingView);
            } else if (null != waitingView){
                container.removeView(waitingView);
                normalView.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(simCardProfile.getPaymentPlan())) {
                paymentPlanSpinner.setSelection("prepaid".equalsIgnoreCase(simCardProfile.getPaymentPlan()) ? 0 : 1);
            }
        }
    }

    /**
     * True only when the SIM number table returns more than one row; a null cursor counts as
     * false.
     */
    private boolean hasMultipleSimCards() {
        boolean exists = false;
        Cursor cursor = WalletUtils.getSimNumberList( getActivity(), new String[] { "_id" }, null, null, null );
        if( null != cursor ) {
            exists = (cursor.getCount() > 1);
            cursor.close();
        }

        return exists;
    }

    /**
     * Public entry without extra arguments, so the progress dialog always shows the default
     * loading text through this path.
     */
    public synchronized void showDialog(int id) {
        showDialogInternal(id, null);
    }

    private synchronized void showDialogInternal(int id, Bundle args) {
        // Dialogs are skipped while the fragment is detached or not visible, which keeps them off
        // a hidden page.
        if (isDetached() || !isVisible()) {
            return;
        }

        Log.e(logTag, "dialog id = ", id);

        // Any previous dialog is dismissed first, so the dialog field tracks at most one shown
        // dialog.
        DialogHelper.tryDismissDialog(dialog);
        switch (id) {
            case dialogProgress:  {
                String message;
                if(args != null && args.containsKey("message")) {
                    message = args.getString("message");
                } else {
                    message = getString(R.string.contacts_process_loading);
                }
                // Indeterminate and not cancelable, so it stays until code dismisses it, as
                // handleMessage does on the redeem result.
                dialog = ProgressDialog.show( getActivity(), "", message, true, false );

                break;
            }
            case dialogNoNetwork: {
                dialog = DialogHelper.onCreateNoNetWorkDialog(getActivity(), R.string.contacts_process_loading_not_complete, null);
                // Not cancelable, so back cannot dismiss it.
                dialog.setCancelable(false);
                dialog.show();
                break;
            }
        }
    }

    /**
     * Serialises the profile under "number" and stores the id under "id", the keys onCreate reads.
     */
    public static RechargeSimCardFragment newInstance(SimCardProfile profile, int id) {
        String json = new Gson().toJson(profile);
        Bundle args = new Bundle();
        args.putString("number", json);
        args.putInt("id", id);
        RechargeSimCardFragment fragment = new RechargeSimCardFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Takes the balance from RedeemPointsActivity when that is the host, rounding it down to a
     * multiple of amountStep. Otherwise it returns the value last stored by setCurrentAmount.
     */
    public double getCurrentAmount()   {
        FragmentActivity activity = getActivity();
        if( null != activity && activity instanceof RedeemPointsActivity ) {
            RedeemPointsActivity mainActivity = (RedeemPointsActivity) activity;
            balance = mainActivity.getBalance();
            // Round the balance down to a whole multiple of the step
            int intBalance = balance.intValue();
            // Example with step 10: a balance of 57.9 truncates to 57, and 57 minus 57 % 10 gives
            // 50.0.
            balance = (double) intBalance - intBalance % amountStep;
        }
        return balance;
    }

    private View createWaitingView() {
        View waiting = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_recharge_waiting_layout, null, false);
        TextView txtWaitMin = (TextView) waiting.findViewById(R.id.recharge_minutes);
        // The tip is formatted with waitMinutes, so the shown wait matches the cooldown check.
        txtWaitMin.setText(getString(R.string.redeem_points_wait_tips, waitMinutes));

        return waiting;
    }

    /**
     * Inflates the invite panel; updateViews attaches the click listener to its btn_invite button.
     */
    private View createZeroAmountView() {
        View zeroAmount = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_recharge_zero_amount_layout, null, false);
        TextView txtInvite = (TextView) zeroAmount.findViewById(R.id.recharge_minutes);

        return zeroAmount;
    }

    /**
     * Sets the balance directly; the next getCurrentAmount call with a RedeemPointsActivity host
     * overwrites it.
     */
    public void setCurrentAmount( double value )   {
        this.balance = value;
    }

    /**
     * Carries messages back to handleMessage on this fragment; setMenuVisibility hands it to the
     * payload.
     */
    private MyHandler handler = new MyHandler( this );

    @Override
    public void handleMessage(Message msg) {
        // Messages arriving while detached or hidden are dropped, including the delayed
        // eventUpdateUi, which then never switches panels.
        if( isDetached() || !isVisible() ) {
            return;
        }

        switch( msg.what ) {
            // Redeem result: clears any progress dialog, then shows the success panel only when
            // the payload holds a bundle.
            case eventRedeemPoints: {
                Log.d(logTag, "handle msg = EVENT_REDEEM_POINTS");
                DialogHelper.tryDismissDialog(dialog);

                if( null != payload && null != payload.bundle ) {
                    Bundle data = payload.bundle;
                    String response = data.getString("response");
                    Log.d(logTag, "response = ", response);

                    // Stores the redeem time for this number, which is the record updateViews
                    // checks on the next open to show the waiting panel.
                    WalletUtils.updateLastRedeemTime( getActivity(), simCardProfile.getPhoneNumber() );
                    normalView.setVisibility(View.GONE);
                    redeemSuccessView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_redeem_success_layout, null, false );
                    TextView txtTips = (TextView) redeemSuccessView.findViewById(R.id.redeem_tips);
                    // The tip uses rechargeAmount, the amount chosen with the buttons when this
                    // message arrives.
                    txtTips.setText( getString( R.string.redeem_points_success_tips,
                            MyPhoneUtils.formatPhoneNumber("+" + simCardProfile.getCountryCode() + simCardProfile.getPhoneNumber()),
                            String.valueOf( rechargeAmount )
                    ) );
                    container.addView( redeemSuccessView );
                    // After five seconds the success panel is replaced by the waiting panel in
                    // eventUpdateUi.
                    handler.sendEmptyMessageDelayed( eventUpdateUi, 5*1000 );
                }
                break;
            }

            case eventUpdateUi: {
                Log.d( logTag, "handle msg = EVENT_UPDATE_UI_WAIT_FOR_NEXT_RECHARGE" );
                // Runs only after a success panel was created, so a stray eventUpdateUi changes
                // nothing. The normal view stays hidden, and the host activity is told to refresh
                // its data.
                if(null != redeemSuccessView){
                    container.removeView( redeemSuccessView );
                    waitingView = createWaitingView();
                    container.addView( waitingView );

                    FragmentActivity activity = getActivity();
                    if( null != activity && activity instanceof RedeemPointsActivity ) {
                        RedeemPointsActivity mainActivity = (RedeemPointsActivity) activity;
                        mainActivity.notifiyDataSetChange();
                    }
                }
                break;
            }
        }
    }

    /**
     * Positive and negative buttons of the cooldown warning; each only dismisses it.
     */
    private final class ConfirmPositiveListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private final class ConfirmNegativeListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    }

    private class PaymentPlanSelectListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 0 maps to "prepaid" and any other position to "postpaid". The choice goes
            // into the profile and the wallet storage keyed by phone number.
            simCardProfile.setPaymentPlan(0 == position ? "prepaid" : "postpaid");
            WalletUtils.updateSimNumberPaymentPlan(getActivity(), simCardProfile.getPhoneNumber(), simCardProfile.getPaymentPlan());
            // A plan now always exists, so confirm depends only on whether an operator is set.
            ViewUtils.enableButton(confirmButton, !TextUtils.isEmpty(simCardProfile.getOperator()));
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    }

    /**
     * Receives the confirm dialog's button click, dismisses it and then shows the cooldown
     * warning.
     */
    private class RechargeConfirmListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();

            showConfirmDialog();
        }
    }

    /**
     * Handles the overflow menu; only the number-switch entry does anything, and only when the
     * host is RedeemPointsActivity.
     */
    private class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            FragmentActivity activity = getActivity();
            if (null != activity && activity instanceof RedeemPointsActivity) {
                RedeemPointsActivity mainActivity = (RedeemPointsActivity) activity;
                switch (item.getItemId()) {
                    case R.id.recharge_update_mobile:
                        mainActivity.showUserNumberList();
                        break;
                    default:
                }
            }

            // Returning false tells PopupMenu the click was not consumed.
            return false;
        }
    }
}
