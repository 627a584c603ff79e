/*
 * Invites contacts who are not yet users by server-sent SMS that earns credit. onResume loads
 * those contacts into the inherited adapter, computes credit figures from the app config, and
 * wires the send button and the select-all checkbox. Send opens InvitationGetUserNameDialog; the
 * name it returns reaches sendInvitation, which is also reachable through invokeSendInvitation.
 * sendInvitation normalizes the selected numbers and starts SubmitInvitationRequest with the
 * shared payload. The request's result arrives on the MyHandler as a message with what equal to
 * sendInvitationRequestCode, and handleMessage reads payload.bundle to show a success or failure
 * dialog. onPause detaches the click listener and the payload's handler.
 */
package com.dalmemex.client.app.fragment.invitation;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import com.dalmemex.SharedConsts;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.MyHandler.Callback;
import com.dalmemex.client.app.contact.InviteContactActivityNew;
import com.dalmemex.client.app.fragment.dialog.InvitationGetUserNameDialog;
import com.dalmemex.client.controller.AppConfigManager;
import com.dalmemex.client.model.request.invation.Invitee;
import com.dalmemex.client.model.request.invation.WalletSMSInvitationRequest;
import com.dalmemex.client.model.response.config.AppConfig;
import com.dalmemex.client.model.response.error.GoApiErrorResponse;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitInvitationRequest;
import com.dalmemex.util.ContactsUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import unnamed.ErrorDismissListener;
import unnamed.ErrorResponseTypeToken;
import unnamed.InviteDoneListener;
import unnamed.InviteSuccessListener;
import unnamed.InviterNameCallback;
import unnamed.SearchExpandListener;
import unnamed.SelectAllCheckListener;

// 邀请好友界面
public class FreeSmsInviteFragment extends SmsInviteFragment implements View.OnClickListener, Callback {

    private final String logTag = "FreeSmsInviteFragment";

    /**
     * Kept so onPause can dismiss an open name dialog.
     */
    private InvitationGetUserNameDialog nameDialog;

    /**
     * Values: sendInvitationRequestCode 1000, inviterNameRequestCode 1001, contactsRequestCode
     * 1000 + 2 = 1002, pickerRequestCode 1002 + 1 = 1003.
     */
    private final int sendInvitationRequestCode = 1000;
    private final int inviterNameRequestCode = 1001;
    private final int contactsRequestCode = sendInvitationRequestCode + 2;
    private final int pickerRequestCode = contactsRequestCode + 1;

    /**
     * Shared between the request started in sendInvitation and handleMessage, which reads the
     * result from its bundle.
     */
    private AsyncRequest.Payload payload = null;

    public static void invokeSendInvitation(FreeSmsInviteFragment target, String inviterName) {
        target.sendInvitation(inviterName);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        if (mMenuItem != null) {
            mMenuItem.setOnActionExpandListener(new SearchExpandListener(this));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Created once and reused on later resumes; only its handler is re-pointed each time.
        if (payload == null) {
            payload = new AsyncRequest.Payload();
        }
        payload.handler = handler;
        InviteContactActivityNew activity = getInviteContactActivity();
        if (activity != null) {
            List<ContactsUtils.ContactData> contacts = activity.queryNonDalmemexUser(true);
            mAdapter.setObjects(contacts);

            // Falls back to the shared default unless the app config has event credit settings.
            int creditPerUser = SharedConsts.DEFAULT_CREDIT_PER_USER;
            AppConfig appConfig = AppConfigManager.getInstance().getAppConfig();
            if (appConfig != null && appConfig.getEventCredit() != null) {
                creditPerUser = appConfig.getEventCredit().getAmountPerUser();
            }

            if (contacts.size() > 0) {
                mListContact.setVisibility(View.VISIBLE);
                mBtnSendInvitation.setVisibility(View.VISIBLE);
                mBtnSendInvitation.setText(R.string.invite);

                // Total credit is per-user credit times the contact count; for example, 10 per
                // user and 5 contacts gives 50.
                int creditCount = creditPerUser * mAdapter.getCount();
                String freeSmsInvitationTitle = String.format(getResources().getString(R.string.invite_x_friend_to_earn_x_dalmemex_coin), creditCount);
                mFreeSMSInvitationTitle.setText(freeSmsInvitationTitle);

                // The computed total is saved under this preference key each time the list is
                // non-empty.
                MainApplication.getInstance().getConfig().putIntPrefs("com.dalmemex.wallet.earn_credit_count", creditCount);

                // The first showing selects everyone and enables send; later resumes clear the
                // selection and disable send.
                if (mFirstLaunch) {
                    mCheckBox.setChecked(true);
                    ViewUtils.enableButton(mBtnSendInvitation, true);
                    mAdapter.selectAllItem(true);
                    mFirstLaunch = false;
                } else {
                    ViewUtils.enableButton(mBtnSendInvitation, false);
                    mAdapter.selectAllItem(false);
                }
                mAdapter.notifyDataSetChanged();
            } else {
                // With no contacts, the list and button are hidden and the empty layout is shown.
                mBtnSendInvitation.setVisibility(View.GONE);
                mEnptyContactLayout.setVisibility(View.VISIBLE);
                mListContact.setVisibility(View.GONE);
                mFreeSMSInvitationTitle.setText(getString(R.string.friend_is_all_chaatzer));
            }

            // The per-person text, total count and body text are set whether or not the list is
            // empty.
            String eachPersonEarnXcoin = String.format(getResources().getString(R.string.each_person_earn_x_coin), creditPerUser);
            mEachPersonEarnMoney.setText(eachPersonEarnXcoin);
            mTvTotal.setText(getString(R.string.xx_friends, contacts.size()));

            String inviteBottom = String.format(getResources().getString(R.string.invite_to_earn_x_coin_body), creditPerUser);
            mFreeSMSInvitationBody.setText(inviteBottom);
        }


        if (mBtnSendInvitation != null) {
            mBtnSendInvitation.setOnClickListener(this);
        }

        // The free and paid SMS views share one layout; this screen shows the free one.
        mFreeSmsInviteView.setVisibility(View.VISIBLE);
        mPaidSmsInviteView.setVisibility(View.GONE);

        // A new select-all listener is attached on each resume.
        mCheckBox.setOnCheckedChangeListener(new SelectAllCheckListener(this));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mBtnSendInvitation != null) {
            mBtnSendInvitation.setOnClickListener(null);
        }

        // No null check is needed here because onResume always creates payload before onPause can
        // run.
        payload.handler = null;

        if (nameDialog != null) {
            nameDialog.dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_invitation://发送短信按钮
                // The name dialog's callback is built with this fragment, so the entered name
                // comes back to it.
                nameDialog = InvitationGetUserNameDialog.newInstance(new InviterNameCallback(this));
                nameDialog.show(getChildFragmentManager(), nameDialog.getClass().getName());
                break;
        }
    }

    private void sendInvitation(String inviterName) {

        WalletSMSInvitationRequest invitationData = new WalletSMSInvitationRequest();
        invitationData.setInviterName(inviterName);

        // The cast requires getSelectedList to return an ArrayList.
        final ArrayList<ContactsUtils.ContactData> contactList = (ArrayList<ContactsUtils.ContactData>) mAdapter.getSelectedList();

        ArrayList<Invitee> invitees = new ArrayList<>();

        String defaultCcc = MyPhoneUtils.getDefaultCcc(MainApplication.getInstance());

        for (ContactsUtils.ContactData data : contactList) {
            Invitee invitee = new Invitee();
            invitee.setName(data.name);
            String number = data.number;
            // Numbers without "+" get the default calling code; then "+", whitespace and "-" are
            // removed. For example, "138 0000-0000" with code "86" becomes "8613800000000", and
            // "+1 555-0100" becomes "15550100".
            if (!number.startsWith("+")) {
                number = defaultCcc + number;
            }
            number = number.replaceAll("\\+", "").replaceAll("\\s", "").replace("-", "");//去掉号码中的+、空白和-
            invitee.setNumber(number);

            invitees.add(invitee);
        }
        invitationData.setInvitees(invitees);
        // The result comes back later as a handler message whose what equals
        // sendInvitationRequestCode.
        SubmitInvitationRequest.start(payload, sendInvitationRequestCode, invitationData);
    }

    /**
     * Created when the fragment is constructed, so it exists before onResume assigns it to the
     * payload.
     */
    private MyHandler handler = new MyHandler(this);

    @Override
    public void handleMessage(Message msg) {
        // Results are ignored while the fragment is detached or hidden, since they are shown
        // through dialogs on the activity.
        if (this.isDetached()) {
            return;
        }
        if (!this.isVisible()) {
            return;
        }
        switch (msg.what) {
            case sendInvitationRequestCode:
                if (payload != null) {
                    if (payload.bundle != null) {
                        // The bundle is held in a local before payload.reset(), so reading
                        // continues regardless of what reset clears.
                        Bundle bundle = payload.bundle;
                        payload.reset();
                        int resultCode = bundle.getInt("result_code");
                        // HTTP 201 or 202 counts as success; any other code takes the failure
                        // branch.
                        if (resultCode == 201 || resultCode == 202) {
                            Log.d(logTag, "send invitation success");
                            // This flag is set only after a successful send.
                            MainApplication.getInstance().getConfig().putBooleanPrefs("com.dalmemex.wallet.invite.filter_out_dalmemex_user", true);

                            int size = bundle.getInt("size");
                            String msgText = String.format(getResources().getString(R.string.success_count), size);

                            // More than one invitee shows the count message; 0 or 1 shows the
                            // generic success text.
                            if (1 < size) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(msgText)
                                        .setPositiveButton(getString(R.string.ok), new InviteSuccessListener(this)).show();
                            } else {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.invite_success))
                                        .setPositiveButton(getString(R.string.ok), new InviteDoneListener(this))
                                        .show();
                            }
                        } else {
                            // Whatever the response body contains, the user sees the same
                            // try-again message.
                            String jsonResult = bundle.getString("response");
                            Type type = new ErrorResponseTypeToken(this).getType();
                            GoApiErrorResponse errorResponse = new Gson().fromJson(jsonResult, type);
                            new AlertDialog.Builder(getActivity())
                                    .setMessage(getString(R.string.invitation_failed_try_again_later))
                                    .setPositiveButton(getString(R.string.ok), new ErrorDismissListener(this))
                                    .show();
                        }
                    }
                }
                break;
        }
    }

}
