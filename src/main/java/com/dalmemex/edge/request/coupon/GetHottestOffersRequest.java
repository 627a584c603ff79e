/*
 * Requests the hottest coupon offers ten at a time, optionally continuing from a cursor. The
 * constructor keeps only a non-empty cursor, and newBuilder adds it after the fixed limit.
 */
package com.dalmemex.edge.request.coupon;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;

/**
 * Get Hottest offers request
 */
public class GetHottestOffersRequest extends EdgeRequest {

    public static final String RELATIVE_URL = "/v1/coupon/offers";


    public static final String LIMIT = "?limit=10";

    private String after = null;


    public GetHottestOffersRequest( Handler target, int msgId, String after) {
        super(target, msgId);

        if (after != null && !after.isEmpty())
            this.after = after;

    }

    @Override
    protected Builder newBuilder() {

        StringBuilder relativeUrl = new StringBuilder(RELATIVE_URL);

        // LIMIT begins with "?", so the cursor is joined with "&", e.g.
        // "/v1/coupon/offers?limit=10&after=p2".
        relativeUrl.append(LIMIT);
        if (!TextUtils.isEmpty(this.after)) {
            relativeUrl.append("&after=").append(this.after);
        }

        return new Builder().relativeUrl(relativeUrl.toString());
    }
}
