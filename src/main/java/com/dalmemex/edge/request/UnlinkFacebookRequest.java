/*
 * Removes a linked Facebook id by calling delete() on /v1/auth/facebook/{id}, and also sends the
 * id in a facebook_id header. On success it logs a Profile_Facebook_Delete event with that id. The
 * bundle is passed to the base class whether or not the call succeeded.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.util.statics.StaticTracker;

public class UnlinkFacebookRequest extends EdgeRequest {
    private final String facebookId;

    public UnlinkFacebookRequest(Receiver receiver, String facebookId) {
        super(receiver);
        this.facebookId = facebookId;
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().addHeader("facebook_id", facebookId)
                .relativeUrl("/v1/auth/facebook/" + facebookId)
                .delete();
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            boolean isScs = bundle.getBoolean("is_scs");
            if (isScs) {
                StaticTracker.trackUnlinkAccountEvent(
                        MainApplication.getInstance(), "Profile_Facebook_Delete", facebookId);
            }
        }
        super.sendResult(bundle);
    }
}
