/*
 * Paged followers list. PagerResponseTemplate supplies the paging fields, and data holds the
 * profiles.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class FollowersResponse extends PagerResponseTemplate {
    @SerializedName("data")
    public List<Data> data;

    /**
     * Adds nothing to UserProfileResponse.
     */
    public static class Data extends UserProfileResponse {

    }
}
