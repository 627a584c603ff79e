/*
 * Wraps the list of user ids sent as "user_ids" in a last-seen query.
 */
package com.dalmemex.client.model.request.iq;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class GetLastSeenRequest {

    @SerializedName("user_ids")
    private List<String> userIds = new ArrayList<>();

    public GetLastSeenRequest(List<String> userList) {
        // Replaces the initial empty list, so a null argument leaves userIds null.
        this.userIds = userList;
    }

}
