/*
 * Gson-mapped token data for the account, holding the access token, its lifetime and expiry time,
 * and the refresh token, read and written through plain getters and setters.
 */
package com.dalmemex.client.controller.account;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class UserToken {
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("expires_in")
    private Long accessTokenExpiresIn;

    /**
     * Gson parses this into a Date; AccountManager compares its millisecond value with the clock
     * to decide whether to refresh.
     */
    @SerializedName("expires_at")
    private Date accessTokenExpiresAt;

    @SerializedName("refresh_token")
    private String refreshToken;

    /**
     * A non-empty value here is what AccountManager treats as a signed-in user.
     */
    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public Long getAccessTokenExpriesIn() {
        return accessTokenExpiresIn;
    }

    public void setAccessTokenExpriesIn(Long accessTokenExpriesIn) {
        this.accessTokenExpiresIn = accessTokenExpriesIn;
    }

    public Date getAccessTokenExpriesAt() {
        return accessTokenExpiresAt;
    }

    public void setAccessTokenExpriesAt(Date accessTokenExpriesAt) {
        this.accessTokenExpiresAt = accessTokenExpriesAt;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }
}
