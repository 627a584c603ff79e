/*
 * Paged Gson model for store search results, mapping the JSON "data" array to store models that
 * getData returns directly.
 */
package com.dalmemex.edge.response.coupon;

import com.dalmemex.edge.response.PagerResponseTemplate;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CouponSearchStoreResponse extends PagerResponseTemplate {
    @SerializedName("data")
    List<CouponStoreResponseModel> stores;

    public List<CouponStoreResponseModel> getData() {
        return stores;
    }
}
