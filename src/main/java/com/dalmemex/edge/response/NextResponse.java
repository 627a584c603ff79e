/*
 * Cursor for the next page: a limit and an after string, both read-only.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class NextResponse {

    @SerializedName("limit")
    private int limit;

    @SerializedName("after")
    private String after;

    public int getLimit() {
        return limit;
    }

    public String getAfter() {
        return after;
    }
}
