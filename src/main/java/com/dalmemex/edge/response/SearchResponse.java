/*
 * Gson model for a paged search result whose "data" array holds entries parsed as
 * UserProfileResponse.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SearchResponse  extends PagerResponseTemplate{

    @SerializedName("data")
    public List<Data> data;

    public static class Data extends UserProfileResponse {

    }
}
