/*
 * Recognizes coupon links by a fixed host substring and extracts the offer id that follows
 * "offers/".
 */
package com.dalmemex.util;

import android.text.TextUtils;

public class CouponUtils {

    public static String COUPONS_URL_IDENTIFIER = "coupon.app.example";

    public static String getOfferID(String url)
    {
        String id = null;

        if (!TextUtils.isEmpty(url))
        {
            int index = url.indexOf("offers/");

            if (index == -1)
                return id;

            // ".../offers/123" gives "123"; anything after the id, such as a query string, is
            // kept.
            id = url.substring(index + "offers/".length());
        }

        return id;
    }

    public static boolean isCouponUrl(String url)
    {
        return !TextUtils.isEmpty(url) && url.contains(COUPONS_URL_IDENTIFIER);
    }
}
