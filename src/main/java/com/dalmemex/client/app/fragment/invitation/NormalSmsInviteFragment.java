/*
 * Invites contacts who are not yet users through the device's own SMS app. onResume shows the paid
 * SMS view, lists the contacts, hides select-all and the full_item view, and enables send only if
 * the selection is non-empty. Send asks for confirmation with SendSmsListener and
 * CancelSmsListener, both built with this fragment. openSmsComposer, also reachable through
 * invokeOpenSmsComposer, builds an sms: URI for the chosen contacts and starts the composer for a
 * result. When the composer returns, each selected contact is recorded in ReportUtils and the
 * selection is cleared.
 */
package com.dalmemex.client.app.fragment.invitation;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalmemex.client.R;
import com.dalmemex.client.app.contact.InviteContactActivityNew;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.dm.ReportUtils;
import com.dalmemex.util.ContactsUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.util.List;

import unnamed.CancelSmsListener;
import unnamed.SendSmsListener;

// 短信邀请界面
public class NormalSmsInviteFragment extends SmsInviteFragment implements View.OnClickListener {

    /**
     * Matched in onActivityResult to recognize a return from the SMS composer.
     */
    private final int smsRequestCode = 100;
    private final String logTag = "NormalSmsInviteFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        mPaidSmsInviteView.setVisibility(View.VISIBLE);
        mFreeSmsInviteView.setVisibility(View.GONE);

        InviteContactActivityNew activity = getInviteContactActivity();
        if (activity != null) {
            // Passes false where FreeSmsInviteFragment passes true, so the two screens can get
            // different contact lists.
            List<ContactsUtils.ContactData> noDalmemexUserList = activity.queryNonDalmemexUser(false);
            mAdapter.setObjects(noDalmemexUserList);
            mAdapter.notifyDataSetChanged();
            mTvTotal.setText(getString(R.string.xx_friends, noDalmemexUserList.size()));
        }
        if (mBtnSendInvitation != null) {
            mBtnSendInvitation.setOnClickListener(this);
        }
        if (mCheckBox != null) {
            mCheckBox.setVisibility(View.GONE);
        }
        // getView is non-null in onResume because the view has been created by then.
        getView().findViewById(R.id.full_item).setVisibility(View.GONE);
        if (mBtnSendInvitation != null && mAdapter != null) {
            // Send is enabled only when at least one contact is already selected, for example
            // after returning to the screen.
            ViewUtils.enableButton(mBtnSendInvitation, !mAdapter.getSelectedList().isEmpty());//非空为真
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_send_invitation://发送短信按钮
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.send_short_message)
                        .setPositiveButton(getString(R.string.sms_invite_send),
                                new SendSmsListener(this))
                        .setNegativeButton(getString(R.string.cancel), new CancelSmsListener(this))
                        .show();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag, "onActivityResult()");
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so any return from the composer records the selected
        // contacts.
        int what = requestCode;
        switch (what) {
            case smsRequestCode:
                Log.d(logTag, "EVENT_SEND_SMS_COMPLETED");

                final List<ContactsUtils.ContactData> dataList = mAdapter.getSelectedList();
                for (ContactsUtils.ContactData contactData : dataList) {
                    // Adds one SMS record with count 1 per selected number.
                    ReportUtils.getInstance().addRecord(ReportUtils.TYPE_SMS,
                            null, contactData.number, 1);
                }

                // The selection is cleared only after reporting, because the loop reads it.
                mAdapter.clearSelectedList();
                break;
        }
    }

    public static void invokeOpenSmsComposer(NormalSmsInviteFragment target, List<ContactsUtils.ContactData> mCheckedListSelecteds) {
        target.openSmsComposer(mCheckedListSelecteds);
    }

    /**
     * The list is the one passed in rather than the adapter's selection.
     */
    private void openSmsComposer(List<ContactsUtils.ContactData> dataList) {

        StringBuilder sb = new StringBuilder();
        sb.append("sms:");
        String sign = MyPhoneUtils.getSmsSign();
        // Numbers are joined with the separator from getSmsSign and no trailing separator; for
        // example, A, B, C gives "sms:A<sign>B<sign>C". An empty list gives just "sms:".
        for (int i = 0, size = dataList.size(); i < size; i++) {
            ContactsUtils.ContactData data = dataList.get(i);
            sb.append(Helper.trimPhoneNumber(data.number));
            boolean isLast = (i == size - 1);
            if (!isLast) {
                sb.append(sign);
            }
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(sb.toString()));
        // The sms_body extra prefills the composer with the invitation text.
        intent.putExtra("sms_body", getString(R.string.invite_sms_new));
        startActivityForResult(intent, smsRequestCode);
    }
}
