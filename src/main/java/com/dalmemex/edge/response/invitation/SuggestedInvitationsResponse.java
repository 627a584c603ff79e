/*
 * Paged Gson model for suggested invitations, where each entry names its common friends only by
 * user id. The separate "refs" object maps those ids to full user records. Callers resolve an
 * entry's friends by looking up each id in refs.userMap.
 */
package com.dalmemex.edge.response.invitation;

import com.dalmemex.edge.response.PagerResponseTemplate;
import com.dalmemex.edge.response.UserDataTemplate;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class SuggestedInvitationsResponse extends PagerResponseTemplate {
    @SerializedName("data")
    public List<Data> data;
    @SerializedName("refs")
    public Refs refs;

    public static class Refs {

        @SerializedName("user_ids")
        public Map<String, UserDataTemplate> userMap;
    }

    public static class Data {
        @SerializedName("other_friends_total")
        public int otherFriendsTotal;

        @SerializedName("phone_number")
        public String phoneNumber;

        @SerializedName("created_at")
        public String createdAt;

        @SerializedName("updated_at")
        public String updatedAt;

        /**
         * Ids to resolve through refs.userMap.
         */
        @SerializedName("common_friend_user_ids")
        public List<String> commonFriendUserIds;

    }
}
