/*
 * Searches coupon stores or offers by text. requestFrom fills the path segment between
 * "/v1/coupon/" and "/_search", and newBuilder appends the URL-encoded query, the page size and an
 * optional cursor. The query is also passed to the base constructor as a third argument.
 */
package com.dalmemex.edge.request.coupon;

import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.edge.request.EdgeRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Search stores or offers request
 */
public class CouponSearchStoreOrOfferRequest extends EdgeRequest {

    public static final String RELATIVE_URL_PREFIX = "/v1/coupon/";
    public static final String RELATIVE_URL_SUFFIX = "/_search";

    /**
     * Path segments for requestFrom; the string is placed in the path as is.
     */
    public static final String REQUEST_FROM_STORE = "stores";
    public static final String REQUEST_FROM_OFFER = "offers";


    /**
     * SEARCH_NAME opens the query string, so LIMIT and AFTER start with "&".
     */
    public static final String SEARCH_NAME = "?q=";
    public static final String LIMIT = "&limit=";
    public static final String AFTER = "&after=";


    private String query;
    private int limit;
    private String after;
    private String requestFrom;


    public CouponSearchStoreOrOfferRequest(Handler target, int what, String requestFrom, String query,
                                           int limit, String after) {
        super(target, what, query);

        this.requestFrom = requestFrom;
        this.query = query;
        this.limit = limit;
        this.after = after;
    }

    @Override
    protected Builder newBuilder() {

        StringBuilder url = new StringBuilder();

        url.append(RELATIVE_URL_PREFIX).append(requestFrom).append(RELATIVE_URL_SUFFIX);

        try {
            // URLEncoder uses form encoding, so a query "coffee & tea" becomes "coffee+%26+tea".
            // The Java platform always supports "utf-8", so the catch block only logs.
            url.append(SEARCH_NAME).append(URLEncoder.encode(query, "utf-8"));

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // With requestFrom "stores", query "pizza", limit 20 and no cursor, the path is
        // "/v1/coupon/stores/_search?q=pizza&limit=20".
        url.append(LIMIT).append(this.limit);

        if (!TextUtils.isEmpty(this.after)) {
            url.append(AFTER).append(this.after);
        }

        return new Builder().relativeUrl(url.toString());

    }

}
