/*
 * Requests the top coupon stores from the fixed path "/v1/coupon/stores", with no paging or
 * parameters. newBuilder sets only the relative URL, so the method and body are left to the
 * Builder defaults.
 */
package com.dalmemex.edge.request.coupon;

import android.os.Handler;

import com.dalmemex.edge.request.EdgeRequest;

/**
 * Get top stores list request
 */
public class GetTopStoresRequest extends  EdgeRequest {


    public static final String RELATIVE_URL = "/v1/coupon/stores";

    public GetTopStoresRequest(Handler target, int msgId) {
        super(target, msgId);

    }

    @Override
    protected Builder newBuilder() {
        StringBuilder relativeUrl = new StringBuilder(RELATIVE_URL);


        return new Builder().relativeUrl(relativeUrl.toString());

    }
}
