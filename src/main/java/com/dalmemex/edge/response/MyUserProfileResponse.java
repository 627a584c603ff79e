/*
 * Profile parsed from JSON: display name, status, image and thumbnail URLs, a list of profile
 * canopy key and URL pairs, phone numbers, Facebook id and nested profile, email, language,
 * timezone, chat login, online and location state, and country code. Gson fills the private fields
 * by their keys, and only getters are exposed.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MyUserProfileResponse {
    @SerializedName("id")
    private String id;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("status_message")
    private String statusMessage;

    @SerializedName("profile_image_url")
    private String profileImageUrl;

    @SerializedName("profile_canopys")
    private List<MyProfileCanopyResponse> profileCanopys;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("phone_numbers")
    private List<String> phoneNumbers;

    @SerializedName("facebook_id")
    private String facebookId;

    @SerializedName("facebook_profile")
    private FacebookProfileResponse facebookProfile;

    @SerializedName("email")
    private String email;

    @SerializedName("language")
    private String language;

    /**
     * timezone is an int, so it reads 0 both when the key is absent and when the value is zero.
     */
    @SerializedName("timezone")
    private int timezone;

    @SerializedName("chat")
    private MyChatResponse chat;

    /**
     * last_online and geo_updated_at are kept as raw strings, not dates, so callers have to parse
     * them.
     */
    @SerializedName("last_online")
    private String lastOnline;

    /**
     * is_online and is_linking_to_account stay false when absent.
     */
    @SerializedName("is_online")
    private boolean online;

    @SerializedName("geohash")
    private String geohash;

    @SerializedName("geo_updated_at")
    private String geoUpdatedAt;

    @SerializedName("is_linking_to_account")
    private boolean linkingToAccount;

    /**
     * Read through getCountry.
     */
    @SerializedName("country_code")
    private String countryCode;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    /**
     * Returns the parsed list field directly, which is null when profile_canopys is absent.
     */
    public List<MyProfileCanopyResponse> getProfileCanopys() {
        return profileCanopys;
    }

    public List<String> getPhoneNumbers() {
        return phoneNumbers;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public String getEmail() {
        return email;
    }

    public String getLanguage() {
        return language;
    }

    public int getTimezone() {
        return timezone;
    }

    public MyChatResponse getChat() {
        return chat;
    }

    public String getLastOnline() {
        return lastOnline;
    }

    public boolean isOnline() {
        return online;
    }

    public String getGeohash() {
        return geohash;
    }

    public String getGeoUpdatedAt() {
        return geoUpdatedAt;
    }

    public boolean isLinkingToAccount() {
        return linkingToAccount;
    }

    public FacebookProfileResponse getFacebookProfile() {
        return facebookProfile;
    }

    public String getCountry() {
        return countryCode;
    }
}
