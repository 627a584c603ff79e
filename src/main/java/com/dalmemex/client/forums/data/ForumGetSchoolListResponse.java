/*
 * Gson model of a page of schools, where count, limit and offset describe which slice of the list
 * data holds.
 */
package com.dalmemex.client.forums.data;

import com.google.gson.annotations.SerializedName;

public class ForumGetSchoolListResponse {
    @SerializedName("count")
    public int count;

    @SerializedName("data")
    public ForumSchool[] data;

    @SerializedName("limit")
    public int limit;

    @SerializedName("offset")
    public int offset;
}
