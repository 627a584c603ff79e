/*
 * Fetches one offer by id with an explicit GET on "/v1/coupon/offers/{offerId}" and a JSON
 * Content-Type header.
 */
package com.dalmemex.edge.request.coupon;

import android.os.Handler;

import com.dalmemex.edge.request.EdgeRequest;

/**
 * Get offer detailed info request
 */
public class GetOfferDetailsRequest extends EdgeRequest {

    private String offerId;

    public GetOfferDetailsRequest(Handler target, int msgId, String offerId) {
        super(target, msgId);

        this.offerId = offerId;
    }

    @Override
    protected Builder newBuilder() {

        // The id is appended without encoding; id "7" gives "/v1/coupon/offers/7".
        String relativeUrl = "/v1/coupon/offers/" + this.offerId;
        return new EdgeRequest.Builder()
                .relativeUrl(relativeUrl)
                .get().addHeader("Content-Type", "application/json");


    }

}
