/*
 * Holds the parsed result of an authentication call: access and refresh tokens with their expiry,
 * user id, provider, push token, a new-user flag and the chat login as a MyChatResponse. Gson
 * fills the private fields by their SerializedName keys, and the class has only getters.
 */
package com.dalmemex.edge.response;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class AuthResponse {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("user_id")
    private String userId;

    /**
     * expires_in and expires_at are kept separately. When a key is absent the int stays 0 and the
     * Date stays null.
     */
    @SerializedName("expires_in")
    private int expiresIn;

    @SerializedName("expires_at")
    private Date expiresAt;

    @SerializedName("refresh_token")
    private String refreshToken;

    @SerializedName("provider")
    private String provider;

    @SerializedName("push_token")
    private String pushToken;

    /**
     * Stays false when is_new_user is absent.
     */
    @SerializedName("is_new_user")
    private boolean newUser;

    @SerializedName("chat")
    private MyChatResponse chat;

    public String getAccessToken() {
        return accessToken;
    }

    public String getUserId() {
        return userId;
    }

    public int getExpiresIn() {
        return expiresIn;
    }

    public Date getExpiresAt() {
        return expiresAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public String getProvider() {
        return provider;
    }

    public String getPushToken() {
        return pushToken;
    }

    public boolean isNewUser() {
        return newUser;
    }

    public MyChatResponse getChat() {
        return chat;
    }


}
