/*
 * A page of user profiles with limit, total and count numbers, an after date and next paging data,
 * read only through getters.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class FacebookFriendsResponse {

    @SerializedName("limit")
    private int limit;

    @SerializedName("total")
    private int total;

    @SerializedName("count")
    private int count;

    /**
     * after is parsed as a Date here, while NextResponse holds its after as a String.
     */
    @SerializedName("after")
    private Date after;

    @SerializedName("data")
    private List<UserProfileResponse> data;

    @SerializedName("next")
    private NextResponse next;

    public int getLimit() {
        return limit;
    }

    public int getTotal() {
        return total;
    }

    public int getCount() {
        return count;
    }

    public Date getAfter() {
        return after;
    }

    public List<UserProfileResponse> getData() {
        return data;
    }

    public NextResponse getNext() {
        return next;
    }
}
