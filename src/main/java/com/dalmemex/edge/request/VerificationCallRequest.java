/*
 * Posts a phone number to "/v1/verification/call". The number given at construction is wrapped in
 * VerificationCallData when newBuilder builds the request, and the Handler and message id go to
 * the base class.
 */
package com.dalmemex.edge.request;

import android.os.Handler;

import com.dalmemex.edge.postdata.VerificationCallData;

public class VerificationCallRequest extends EdgeRequest {

    private final String phoneNumber;

    public VerificationCallRequest(Handler target, int msgId, String phoneNumber) {
        super(target, msgId);

        this.phoneNumber = phoneNumber;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder()
                .relativeUrl("/v1/verification/call")
                .post(new VerificationCallData(this.phoneNumber));
    }
}
