/*
 * Holds one user's profile as parsed by Gson and exposes it only through getters. Its equals and
 * hashCode reach past the nested chat object to two of its ids. They do this through helpers that
 * tolerate a null chat, so profiles without a chat still compare without error.
 */
package com.dalmemex.edge.response;

import com.google.common.base.Objects;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserProfileResponse {

    @SerializedName("id")
    private String id;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("profile_image_url")
    private String profileImageUrl;

    @SerializedName("thumbnail_url")
    private String thumbnailUrl;

    @SerializedName("status_message")
    private String statusMessage;

    /**
     * Gson has to turn the JSON value into a Date here, so the accepted format depends on how the
     * Gson instance is configured.
     */
    @SerializedName("updated_at")
    private Date updatedAt;

    @SerializedName("chat")
    private ChatResponse chat;

    @SerializedName("profile_canopys")
    private ArrayList<MyProfileCanopyResponse> canopys;

    @SerializedName("is_dalmemex_team_user")
    private boolean dalmemexTeamUser;

    @SerializedName("is_linking_to_account")
    private boolean linkToAccount;

    @SerializedName("is_may_know_user")
    private boolean mayKnowUser;


    @SerializedName("is_special_user")
    private boolean specialUser;

    @SerializedName("about")
    private String about;

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public ChatResponse getChat() {
        return chat;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Hands out the stored list itself, so a caller that modifies it changes this profile.
     */
    public List<MyProfileCanopyResponse> getCanopys() {
        return canopys;
    }

    public boolean isDalmemexTeamUser() {
        return dalmemexTeamUser;
    }

    public boolean isLinkToAccount() {
        return linkToAccount;
    }

    public boolean isMayKnowUser() {
        return mayKnowUser;
    }

    public boolean isSpecialUser() {
        return specialUser;
    }

    public String getAbout() {
        return about;
    }

    /**
     * Equality uses only chat id, display name, thumbnail URL and chat dalmemexId; every other field
     * is ignored.
     */
    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // Uses an exact class match rather than instanceof, so a SearchResponse.Data never equals
        // a plain UserProfileResponse holding the same values.
        if(obj != null && this.getClass() == obj.getClass()){
            UserProfileResponse otherObject = (UserProfileResponse)obj;
            result = Objects.equal(this.chatId(), otherObject.chatId())
                    && Objects.equal(this.getDisplayName(), otherObject.getDisplayName())
                    && Objects.equal(this.getThumbnailUrl(), otherObject.getThumbnailUrl())
                    && Objects.equal(this.chatDalmemexId(), otherObject.chatDalmemexId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same four values that equals compares, which keeps equal profiles at equal
        // hash codes.
        return Objects.hashCode(chatId(), getDisplayName(), getThumbnailUrl(), chatDalmemexId());
    }

    /**
     * Yields null when no chat was parsed, so two chatless profiles match on this value instead of
     * throwing.
     */
    private Object chatId() {
        return chat == null ? null : chat.getId();
    }

    /**
     * Same null handling as chatId, applied to the chat's dalmemexId.
     */
    private Object chatDalmemexId() {
        return chat == null ? null : chat.getDalmemexId();
    }
}
