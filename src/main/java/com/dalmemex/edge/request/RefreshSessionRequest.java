/*
 * Trades the stored refresh token for new tokens at /v1/auth/token and saves them on the account.
 * newBuilder sends the refresh token in an X-Refresh-Token header, turns off the access-token
 * header and uses an empty post body. On success, sendResult replaces the whole UserToken,
 * including the refresh token, with the values from the response. It saves the account before
 * passing the bundle on.
 */
package com.dalmemex.edge.request;

import android.os.Bundle;
import android.os.Handler;

import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.account.UserToken;
import com.dalmemex.edge.response.AuthResponse;
import com.dalmemex.util.GsonHelper;

/**
 * @brief 更新访问令牌
 */
public class RefreshSessionRequest extends EdgeRequest {

    public RefreshSessionRequest(Handler handler, int requestCode) {
        super(handler, requestCode);
    }

    public RefreshSessionRequest(Receiver receiver) {
        super(receiver);
    }

    @Override
    protected Builder newBuilder() {
        // Reads the account at build time, so an account with a user token must already exist when
        // the request is built.
        return new Builder().relativeUrl("/v1/auth/token")
                .disableXAccessToken()
                .addHeader("X-Refresh-Token", AccountManager.getInstance().getAccountInfo().getUserToken()
                        .getRefreshToken())
                .post(null);
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            boolean isScs = bundle.getBoolean("is_scs");
            if (isScs) {
                AuthResponse authResponse = GsonHelper.fromJson(bundle.getString("body"), AuthResponse.class);
                UserToken token = new UserToken();
                token.setAccessToken(authResponse.getAccessToken());
                token.setAccessTokenExpriesAt(authResponse.getExpiresAt());
                token.setRefreshToken(authResponse.getRefreshToken());
                AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                accountInfo.setUserToken(token);
                AccountManager.getInstance().updateAccountInfo(accountInfo);
            }
        }
        super.sendResult(bundle);
    }
}
