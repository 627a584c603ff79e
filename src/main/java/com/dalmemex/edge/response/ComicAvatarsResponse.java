/*
 * Parsed list of avatars as key and URL pairs, with count, limit and total numbers in public
 * fields.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

public class ComicAvatarsResponse {

    @SerializedName("count")
    public int count;

    @SerializedName("limit")
    public int limit;

    @SerializedName("total")
    public int total;

    @SerializedName("data")
    public KeyUrlPair[] data;

}
