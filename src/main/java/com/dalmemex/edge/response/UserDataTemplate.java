/*
 * Plain Gson mapping of a user record. Every field is public and tied to its JSON key, so callers
 * read fields directly instead of through getters.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class UserDataTemplate {

    @SerializedName("id")
    public String id;

    @SerializedName("phone_numbers")
    public List<String> phoneNumbers;

    @SerializedName("display_name")
    public String displayName;

    @SerializedName("profile_image_url")
    public String profileImageUrl;

    @SerializedName("status_message")
    public String statusMessage;

    @SerializedName("country_code")
    public String countryCode;

    @SerializedName("profile_canopys")
    public List<MyProfileCanopyResponse> profileCanopys;

    @SerializedName("thumbnail_url")
    public String thumbnailUrl;

    /**
     * Absent boolean keys leave these false, because Gson keeps the Java default.
     */
    @SerializedName("is_linking_to_account")
    public boolean isLinkingToAccount;

    @SerializedName("is_may_know_user")
    public boolean isMayKnowUser;

    /**
     * Timestamps stay raw strings, and no date parsing happens here.
     */
    @SerializedName("created_at")
    public String createdAt;

    @SerializedName("updated_at")
    public String updatedAt;

}
