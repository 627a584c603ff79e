/*
 * Searches within one store's offers, twenty per page, building
 * "/v1/coupon/stores/{storeId}/offers/_search" with an encoded query and an optional cursor. The
 * constructor stores only non-empty arguments.
 */
package com.dalmemex.edge.request.coupon;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;

/**
 * Search offers By Store ID request
 */
public class SearchOffersByStoreRequest extends EdgeRequest {

    public static final String RELATIVE_URL = "/v1/coupon/stores/";


    /**
     * query defaults to "", so an absent search term still produces "q=" with an empty value.
     */
    private String storeId, query = "";
    private String after = null;


    public SearchOffersByStoreRequest( Handler target, int msgId,String storeId,
                                       String query,String after) {
        super(target, msgId);

        if (after != null && !after.isEmpty())
            this.after = after;

        if (storeId != null && !storeId.isEmpty()) {
            this.storeId = storeId;
        }

        if (query != null && !query.isEmpty()) {
            this.query = query;
        }

    }

    @Override
    protected Builder newBuilder() {

        StringBuilder relativeUrl = new StringBuilder(RELATIVE_URL);

        relativeUrl.append(storeId+"/offers/_search?q=");
        // Uri.encode percent-encodes spaces, so "red shoes" becomes "red%20shoes", unlike the "+"
        // form that URLEncoder produces.
        relativeUrl.append(Uri.encode(query));

        // Store "s1", query "red shoes" and cursor "c2" give
        // "/v1/coupon/stores/s1/offers/_search?q=red%20shoes&limit=20&after=c2".
        relativeUrl.append("&limit=" + 20);

        if (!TextUtils.isEmpty(this.after)) {
            relativeUrl.append("&after=").append(this.after);
        }

        return new Builder().relativeUrl(relativeUrl.toString());
    }
}
