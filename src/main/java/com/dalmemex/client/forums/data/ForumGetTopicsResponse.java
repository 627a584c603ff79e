/*
 * Gson model of one page of topics, laid out like the comments page: topics in data, shared
 * references in refs, paging counts and offsets, and a next cursor for the following page.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumGetTopicsResponse {
    @SerializedName("count")
    public int count;

    @SerializedName("total")
    public int total;

    @SerializedName("data")
    public ForumTopic[] data;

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
