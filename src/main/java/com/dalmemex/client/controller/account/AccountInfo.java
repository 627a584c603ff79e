/*
 * Holds the signed-in user's account data as a Gson-mapped object. Each annotated field maps to
 * the named JSON key, and AccountManager keeps one instance in memory and persists it as JSON.
 * Several setters also raise a non-serialized change flag, which callers read with isValueChanged
 * and clear with restValueChanged.
 */
package com.dalmemex.client.controller.account;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class AccountInfo {

    @SerializedName("user_id")
    private String userId;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("profile_image_url")
    private String profileImageUrl;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("user_token")
    private UserToken userToken;

    /**
     * The JSON key is singular but holds an array of numbers; the getter and setter keep the
     * singular name.
     */
    @SerializedName("phone_number")
    private List<String> phoneNumbers;

    @SerializedName("facebook_id")
    private String facebookId;

    @SerializedName("facebook_token")
    private String facebookToken;

    @SerializedName("language")
    private String language;

    /**
     * Whole-number timezone value; when the JSON key is missing it stays 0, the default for an int
     * field.
     */
    @SerializedName("timezone")
    private int timezone;

    @SerializedName("status_message")
    private String statusMessage;

    @SerializedName("canopy_info")
    private List<CanopyInfo> canopyInfos;

    @SerializedName("country")
    private String country;

    /**
     * Marked transient, so Gson neither writes nor reads it, and an instance rebuilt from JSON
     * always starts with false. The setters for id, names, image URLs, token, phone numbers and
     * Facebook fields raise it; the language, timezone, status, canopy and country setters leave
     * it as it is.
     */
    private transient boolean valueChanged;

    /**
     * Fills the phone list and token so a fresh account can be queried at once;
     * AccountManager.isValidUser calls getUserToken().getAccessToken() without a null check.
     */
    public AccountInfo() {
        phoneNumbers = new ArrayList<>();
        userToken = new UserToken();
    }

    /**
     * Stores the given list and token as passed, so the caller's list is shared with this object
     * and null arguments stay null.
     */
    public AccountInfo(String userId,
            List<String> phoneNumbers,
            UserToken userToken,
            String facebookId,
            String facebookToken) {
        this.userId = userId;
        this.phoneNumbers = phoneNumbers;
        this.userToken = userToken;
        this.facebookId = facebookId;
        this.facebookToken = facebookToken;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        valueChanged = true;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
        valueChanged = true;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public void setProfileImageUrl(String profileImageUrl) {
        this.profileImageUrl = profileImageUrl;
        valueChanged = true;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
        valueChanged = true;
    }

    public UserToken getUserToken() {
        return userToken;
    }

    public void setUserToken(UserToken userToken) {
        this.userToken = userToken;
        valueChanged = true;
    }

    /**
     * Never returns null: when the field is null a new empty list is returned, and adding to that
     * list does not change this account.
     */
    public List<String> getPhoneNumber() {
        return phoneNumbers == null ? new ArrayList<String>() : phoneNumbers;
    }

    public void setPhoneNumber(List<String> phoneNumbers) {
        this.phoneNumbers = phoneNumbers;
        valueChanged = true;
    }

    /**
     * Removes the first equal entry from the stored list directly; unlike setPhoneNumber it does
     * not raise the change flag.
     */
    public void removePhoneNumber(String number) {
        phoneNumbers.remove(number);
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
        valueChanged = true;
    }

    public String getFacebookToken() {
        return facebookToken;
    }

    public void setFacebookToken(String facebookToken) {
        this.facebookToken = facebookToken;
        valueChanged = true;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(final String language) {
        this.language = language;
    }

    public int getTimezone() {
        return timezone;
    }

    public void setTimezone(final int timezone) {
        this.timezone = timezone;
    }

    public boolean isValueChanged() {
        return valueChanged;
    }

    /**
     * The only method that lowers the change flag back to false.
     */
    public void restValueChanged() {
        valueChanged = false;
    }

    public void setStatusMessage(final String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public List<CanopyInfo> getCanopyInfos() {
        return canopyInfos;
    }

    public void setCanopyInfos(List<CanopyInfo> canopyInfos) {
        this.canopyInfos = canopyInfos;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

}
