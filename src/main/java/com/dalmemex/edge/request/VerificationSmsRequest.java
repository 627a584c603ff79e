/*
 * Posts a phone number to the SMS verification endpoint. Through the sendResult override, it
 * merges extras supplied by the caller into the result Bundle before the base class delivers it.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;

import com.dalmemex.edge.postdata.VerificationSmsData;

public class VerificationSmsRequest extends EdgeRequest {

    private final String phoneNumber;
    /**
     * Optional; it is null when the three-argument constructor is used, and sendResult then adds
     * nothing.
     */
    private final Bundle extras;

    @Deprecated
    public VerificationSmsRequest(Handler target, int msgId, String phoneNumber, Bundle extras) {
        super(target, msgId);

        this.phoneNumber = phoneNumber;
        this.extras = extras;
    }

    public VerificationSmsRequest(Handler target, int msgId, String phoneNumber) {
        this(target, msgId, phoneNumber, null);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder()
                .relativeUrl("/v1/verification/sms")
                .post(new VerificationSmsData(this.phoneNumber));
    }

    @Override
    protected void sendResult(Bundle result) {
        if (extras != null) {
            // Keys from extras overwrite any keys of the same name already in the result, because
            // putAll replaces existing entries.
            result.putAll(extras);
        }

        super.sendResult(result);
    }
}
