/*
 * Removes a linked phone number by calling delete() on /v1/auth/phone/{number}, and also sends the
 * number in a phone_number header. On success it logs a Profile_SMS_Delete event, drops the number
 * from the stored account's phone list and saves the account. The bundle is passed on in every
 * case.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.util.statics.StaticTracker;

public class UnlinkPhoneRequest extends EdgeRequest {
    private final String phoneNumber;

    public UnlinkPhoneRequest(Receiver receiver, String phoneNumber) {
        super(receiver);
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().addHeader("phone_number", phoneNumber)
                .relativeUrl("/v1/auth/phone/" + phoneNumber)
                .delete();
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            boolean isScs = bundle.getBoolean("is_scs");
            if (isScs) {
                StaticTracker.trackUnlinkAccountEvent(
                        MainApplication.getInstance(), "Profile_SMS_Delete", phoneNumber);
                AccountManager manager = AccountManager.getInstance();
                AccountInfo accountInfo = manager.getAccountInfo();
                // The contains check limits removal to numbers the account actually lists; the
                // account is saved either way.
                if (accountInfo.getPhoneNumber().contains(phoneNumber)) {
                    accountInfo.removePhoneNumber(phoneNumber);
                }
                manager.updateAccountInfo(accountInfo);
            }
        }
        super.sendResult(bundle);
    }
}
