/*
 * Paged list of user profiles. Paging fields come from PagerResponseTemplate, and data is
 * package-visible with a getter.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MayKnowListResponse extends PagerResponseTemplate {

    @SerializedName("data")
    List<UserProfileResponse> data;

    public List<UserProfileResponse> getData() {
        return data;
    }

}
