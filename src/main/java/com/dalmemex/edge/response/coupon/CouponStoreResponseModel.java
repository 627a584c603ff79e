/*
 * Gson model of a coupon store that also implements Android's Parcelable, so it can travel inside
 * an Intent or Bundle. writeToParcel and the Parcel constructor must handle the four fields in the
 * same order, because a Parcel is read back sequentially.
 */
package com.dalmemex.edge.response.coupon;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CouponStoreResponseModel implements Parcelable {

    @SerializedName("store_id")
    private String storeId;

    @SerializedName("store_name")
    private String storeName;

    @SerializedName("logo_url")
    private String logoUrl;

    @SerializedName("offers_count")
    private int offersCount;

    public String getStoreId() {
        return storeId;
    }

    public String getStoreName() {
        return storeName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public int getOffersCount() {
        return offersCount;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no special content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(storeId);
        parcel.writeString(storeName);
        parcel.writeString(logoUrl);
        parcel.writeInt(offersCount);

    }
    /**
     * Android finds this static CREATOR field by name when rebuilding instances from a Parcel.
     */
    public static final Parcelable.Creator<CouponStoreResponseModel> CREATOR = new Parcelable.Creator<CouponStoreResponseModel>() {
        @Override
        public CouponStoreResponseModel createFromParcel(Parcel in) {
            return new CouponStoreResponseModel(in);
        }

        @Override
        public CouponStoreResponseModel[] newArray(int size) {
            return new CouponStoreResponseModel[size];
        }
    };
    /**
     * Reads fields in exactly the order writeToParcel wrote them. Reordering either side shifts
     * every value read after the change.
     */
    protected CouponStoreResponseModel(Parcel in) {
        this.storeId = in.readString();
        this.storeName = in.readString();
        this.logoUrl = in.readString();
        this.offersCount = in.readInt();
    }

}
