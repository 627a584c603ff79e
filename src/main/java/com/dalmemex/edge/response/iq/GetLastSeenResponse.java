/*
 * Gson model for last-seen lookups: a list of users, each with an id, a status string and a
 * numeric time.
 */
package com.dalmemex.edge.response.iq;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;

public class GetLastSeenResponse {

    @SerializedName("user_ids")
    private List<User> users = Collections.emptyList();

    public List<User> getUsers() {
        return users;
    }

    public static class User {

        @SerializedName("user_id")
        private String userId;

        @SerializedName("status")
        private String status;

        @SerializedName("time")
        private long time;


        public String getUserId() {
            return userId;
        }

        public String getStatus() {
            return status;
        }

        public long getTime() {
            return time;
        }
    }
}
