/*
 * Posts a phone number to /v1/invitations. Both constructors store the number, and newBuilder
 * wraps it in a small body object.
 */
package com.dalmemex.edge.request.invitations;

import android.os.Handler;

import com.dalmemex.edge.request.EdgeRequest;
import com.google.gson.annotations.SerializedName;

public class CreateInvitationRequest extends EdgeRequest {

    private final String phoneNumber;

    public CreateInvitationRequest(Handler handler, int msgId, String phoneNumber) {
        // The Handler form also passes the phone number to the base constructor, along with the
        // message id.
        super(handler, msgId, phoneNumber);
        this.phoneNumber = phoneNumber;
    }

    public CreateInvitationRequest(Receiver receiver, String phoneNumber) {
        super(receiver);
        this.phoneNumber = phoneNumber;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/invitations")
                .post(new PhoneNumberBody(phoneNumber));
    }

    /**
     * Inner body class whose SerializedName annotation sends the number under the key
     * phone_number. Each newBuilder call makes a new instance.
     */
    class PhoneNumberBody {
        @SerializedName("phone_number")
        public String phoneNumber;

        PhoneNumberBody(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }
}
