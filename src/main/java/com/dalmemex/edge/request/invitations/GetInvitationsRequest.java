/*
 * Issues a plain GET to /v1/invitations with no query or body. The constructors differ only in
 * passing a Handler and message id or a Receiver to the base class.
 */
package com.dalmemex.edge.request.invitations;

import android.os.Handler;

import com.dalmemex.edge.request.EdgeRequest;

public class GetInvitationsRequest extends EdgeRequest {

    public GetInvitationsRequest(Handler handler, int msgId) {
        super(handler, msgId);
    }

    public GetInvitationsRequest(Receiver receiver) {
        super(receiver);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().relativeUrl("/v1/invitations").get();
    }
}
