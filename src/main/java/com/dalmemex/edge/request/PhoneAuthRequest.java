/*
 * Posts a phone number, country code, one-time code and device id to /v1/auth/phone and, on
 * success, signs the app in with the returned credentials. The request carries an
 * X-Transfer-Policy header of keep_current_and_unlink_other. On success, sendResult stores the new
 * tokens and user id on the account and saves the chat config and push registration id. It records
 * whether the user is new, both in the bundle and in an onboarding preference. It then marks the
 * terms as accepted and may restart the chat connection before passing the bundle on.
 */
package com.dalmemex.edge.request;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.account.UserToken;
import com.dalmemex.edge.postdata.PhoneAuthData;
import com.dalmemex.edge.response.AuthResponse;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.service.xmpp.ConnectionState;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.GsonHelper;

/**
 * @brief 验证电话号码
 */
public class PhoneAuthRequest extends EdgeRequest {
    /**
     * Built once in the constructor. PhoneAuthData takes the phone number before the country code,
     * the reverse of the constructor's parameter order.
     */
    private final PhoneAuthData authData;

    public PhoneAuthRequest(Handler handler, int requestCode, String countryCode, String phoneNumber, String
            otp, String deviceId) {
        super(handler, requestCode);
        authData = new PhoneAuthData(phoneNumber, countryCode, otp, deviceId);
    }

    public PhoneAuthRequest(Receiver receiver, String countryCode, String phoneNumber, String otp, String deviceId) {
        super(receiver);
        authData = new PhoneAuthData(phoneNumber, countryCode, otp, deviceId);
    }

    @Override
    protected Builder newBuilder() {
        return new Builder().addHeader("X-Transfer-Policy", "keep_current_and_unlink_other")
                .relativeUrl("/v1/auth/phone")
                .post(authData);
    }

    @Override
    protected void sendResult(Bundle bundle) {
        if (bundle != null) {
            boolean isScs = bundle.getBoolean("is_scs");
            if (isScs) {
                MainApplication app = MainApplication.getInstance();
                AuthResponse authResponse = GsonHelper.fromJson(bundle.getString("body"), AuthResponse.class);
                if (authResponse != null) {
                    AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                    UserToken token = new UserToken();
                    token.setAccessToken(authResponse.getAccessToken());
                    token.setAccessTokenExpriesAt(authResponse.getExpiresAt());
                    token.setRefreshToken(authResponse.getRefreshToken());
                    accountInfo.setUserId(authResponse.getUserId());
                    accountInfo.setUserToken(token);
                    AccountManager.getInstance().updateAccountInfo(accountInfo);
                    ChatServer.storeXmppConfig(authResponse.getChat());
                    GcmUtils.storeRegistrationId(app, bundle.getString("push_token"));
                    // Set on the bundle before super.sendResult runs, so the receiver can tell a
                    // fresh registration from a returning user.
                    bundle.putBoolean("first_time_register", authResponse.isNewUser());
                    MainApplication.getInstance().getConfig().putBooleanPrefs("com.dalmemex.onboarding.show", authResponse.isNewUser());
                }
                // Runs on any successful call, even when the body did not parse into an
                // AuthResponse.
                SharedPreferences pr = PreferenceManager.getDefaultSharedPreferences(app);
                pr.edit().putBoolean("t_and_c_accepted", true).apply();
                ServiceManager serviceManager = MainApplication.getServiceManager(app);
                // The reconnect is skipped when there is no service manager or adapter, or when a connect
                // (such as storeXmppConfig's) is already under way or done. Otherwise
                // it runs after the new credentials are stored.
                if (serviceManager != null && serviceManager.mAdapter != null
                        && serviceManager.mAdapter.getConnectionState() < ConnectionState.CONNECTING) {
                    // Calling disconnect before connect restarts the session rather than only
                    // opening one.
                    serviceManager.mAdapter.disconnect();
                    serviceManager.mAdapter.connect();
                }
            }
        }
        // Runs for a null bundle and for failures too, so the caller always receives the result.
        super.sendResult(bundle);

    }
}
