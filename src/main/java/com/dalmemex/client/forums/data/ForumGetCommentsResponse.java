/*
 * Gson model of one page of comments: the comments in data, the related topic, users and stars in
 * refs, paging counts and offsets, and a next cursor that ForumNext.valid checks.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumGetCommentsResponse {
    @SerializedName("count")
    public int count;

    @SerializedName("total")
    public int total;

    @SerializedName("data")
    public ForumComment[] data;

    @SerializedName("refs")
    public ForumRefs refs;

    @SerializedName("offset")
    public int offset;

    @SerializedName("limit")
    public int limit;

    @SerializedName("next")
    public ForumNext next;

    @SerializedName("order")
    public String order;
}
