/*
 * Requests one page of offers for a store at "/v1/coupon/stores/{storeId}/offers", ten per page,
 * with an optional cursor. The constructor keeps storeId and after only when they are non-empty,
 * and newBuilder assembles the path from them.
 */
package com.dalmemex.edge.request.coupon;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;

/**
 * Get Offers By Store ID request
 */
public class GetCouponOffersByStoreRequest extends EdgeRequest {

    public static final String RELATIVE_URL = "/v1/coupon/stores/";


    public static final String LIMIT = "?limit=10";

    private String storeId;
    private String after = null;


    public GetCouponOffersByStoreRequest( Handler target, int msgId,String storeId,
                                         String after) {
        super(target, msgId);

        // An empty cursor leaves the field null, which newBuilder treats as no cursor.
        if (after != null && !after.isEmpty())
            this.after = after;

        if (storeId != null && !storeId.isEmpty()) {
            this.storeId = storeId;
        }
    }

    @Override
    protected Builder newBuilder() {

        StringBuilder relativeUrl = new StringBuilder(RELATIVE_URL);

        // Store "s1" with cursor "c9" gives "/v1/coupon/stores/s1/offers?limit=10&after=c9".
        relativeUrl.append(storeId+"/offers");

        relativeUrl.append(LIMIT);
        if (!TextUtils.isEmpty(this.after)) {
            relativeUrl.append("&after=").append(this.after);
        }

        return new Builder().relativeUrl(relativeUrl.toString());
    }
}
