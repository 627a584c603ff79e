/*
 * Gson model whose JSON "data" array becomes a list of explore entries, each holding profile
 * lookup maps.
 */
package com.dalmemex.edge.response.explore;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ExploreUsersResponse {

    @SerializedName("data")
    private List<ExploreUsersData> users;

    public List<ExploreUsersData> getData() {
        return users;
    }
}
