/*
 * Paged Gson model whose JSON "data" array becomes the list of coupon offers that getData returns;
 * null if the key is absent.
 */
package com.dalmemex.edge.response.coupon;

import com.dalmemex.edge.response.PagerResponseTemplate;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CouponOffersResponse extends PagerResponseTemplate{

    @SerializedName("data")
    private List<CouponOfferResponseModel> offers;

    public List<CouponOfferResponseModel> getData() {
        return offers;
    }
}
