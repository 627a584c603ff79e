/*
 * Gson model holding three maps from Facebook id, phone number or chat id to a user profile.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class UsersProfileResponse {

    @SerializedName("facebook_ids")
    public Map<String, UserProfileResponse> facebookIds;

    @SerializedName("phone_numbers")
    public Map<String, UserProfileResponse> phoneNumbers;

    @SerializedName("chat_ids")
    public Map<String, UserProfileResponse> chatIds;

}
