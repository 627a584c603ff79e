/*
 * Paged recommended friends list: the PagerResponseTemplate paging fields, RecommendedFriendsData
 * entries in data, and a refs object.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendedFriendsRespond extends PagerResponseTemplate {

    @SerializedName("data")
    private List<RecommendedFriendsData> data;

    @SerializedName("refs")
    private RefsResponse refs;

    public List<RecommendedFriendsData> getData() {
        return data;
    }

    public RefsResponse getRefs() {
        return refs;
    }
}
