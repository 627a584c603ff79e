/*
 * Gson model for a JSON object whose "user_ids" member maps each key to a user's display name.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class RefsResponse {
    @SerializedName("user_ids")
    private Map<String, UserData> userIds;

    /**
     * Null when the JSON has no "user_ids" key.
     */
    public Map<String, UserData> getUserIds(){
        return userIds;
    }

    public static class UserData{
        @SerializedName("display_name")
        public String displayName;
    }
}
