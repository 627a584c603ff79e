/*
 * Marks an offer as liked by sending a PUT with no body to "/v1/coupon/offers/{offerId}/likes".
 * The id from the constructor is placed in the path unchanged.
 */
package com.dalmemex.edge.request.coupon;

import android.os.Handler;

import com.dalmemex.edge.request.EdgeRequest;

/**
 * Like an offer request
 */
public class LikeAnOfferRequest extends EdgeRequest {

    private String offerId;

    public LikeAnOfferRequest(Handler target, int msgId, String offerId) {
        super(target, msgId);

        this.offerId = offerId;
    }

    @Override
    protected Builder newBuilder() {
        String relativeUrl = "/v1/coupon/offers/" + this.offerId + "/likes";
        return new EdgeRequest.Builder()
                .relativeUrl(relativeUrl)
                .put(null);

    }

}
