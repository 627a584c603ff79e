/*
 * One entry of a blocking list response, carrying only user_id.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class BlockingListData {
    @SerializedName("user_id")
    private String userId;

    public String getUserId() {
        return userId;
    }
}
