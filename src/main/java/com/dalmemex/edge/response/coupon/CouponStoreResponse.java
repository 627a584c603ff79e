/*
 * Unpaged Gson model mapping the JSON "data" array to a list of coupon stores.
 */
package com.dalmemex.edge.response.coupon;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CouponStoreResponse {

    @SerializedName("data")
    private List<CouponStoreResponseModel> stores;

    public List<CouponStoreResponseModel> getData() {
        return stores;
    }
}
