/*
 * A user profile plus the ids of common friends, with equality defined by id, display name and
 * thumbnail URL.
 */
package com.dalmemex.edge.response;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RecommendedFriendsData extends UserProfileResponse {

    @SerializedName("common_friend_user_ids")
    private List<String> commonFriendUserIds;

    public List<String> getCfUserIds() {
        return commonFriendUserIds;
    }

    @Override
    public boolean equals(Object object) {
        boolean same = false;

        // Only objects of exactly this class can match, so a subclass instance is never equal to
        // an instance of this class.
        if (object != null && getClass() == object.getClass()) {
            RecommendedFriendsData recommendedFriendData = (RecommendedFriendsData) object;
            same = Objects.equal(getId(), recommendedFriendData.getId())
                    && Objects.equal(getDisplayName(), recommendedFriendData.getDisplayName())
                    && Objects.equal(getThumbnailUrl(), recommendedFriendData.getThumbnailUrl());
        }

        return same;
    }

    @Override
    public int hashCode() {
        // Hashes the id alone, which stays consistent with equals because equal objects share an
        // id. Entries with the same id but different names hash the same yet are unequal.
        return Objects.hashCode(getId());
    }

}
