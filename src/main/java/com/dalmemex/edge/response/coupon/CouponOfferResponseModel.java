/*
 * Read-only Gson model of one coupon offer. Fields are filled from their JSON keys and exposed
 * only through getters, with no setters or other logic. The store comes as a nested
 * CouponStoreResponseModel.
 */
package com.dalmemex.edge.response.coupon;

import com.google.gson.annotations.SerializedName;

public class CouponOfferResponseModel {

    @SerializedName("offer_id")
    private String offerId;

    @SerializedName("title")
    private String title;

    @SerializedName("description")
    private String description;

    /**
     * False when "is_deal" is absent, because Gson leaves the Java default.
     */
    @SerializedName("is_deal")
    private boolean deal;

    @SerializedName("offer_url")
    private String offerUrl;

    @SerializedName("outlink_url")
    private String outLinkUrl;

    @SerializedName("coupon_code")
    private String couponCode;

    @SerializedName("share_url")
    private String shareUrl;

    /**
     * Counts stay 0 when their keys are missing from the JSON.
     */
    @SerializedName("views_count")
    private int viewCount;

    @SerializedName("likes_count")
    private int likeCount;

    /**
     * Nested store data, parsed in the same Gson pass; null when the JSON has no "store" object.
     */
    @SerializedName("store")
    private CouponStoreResponseModel store;


    public String getOfferId() {
        return offerId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public boolean isDeal() {
        return deal;
    }

    public String getOfferUrl() {
        return offerUrl;
    }

    public String getOutLinkUrl() {
        return outLinkUrl;
    }

    public String getCouponCode() {
        return couponCode;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public CouponStoreResponseModel getStore() {
        return store;
    }

    public int getViewCount() {
        return viewCount;
    }

    public int getLikeCount() {
        return likeCount;
    }
}
