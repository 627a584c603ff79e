package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.model.request.WalletReChargeRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class RedeemPointsRequest extends AsyncRequest {
    private static final String RELATIVE_URL = "/v1/wallet/redeems";
    private static final String TAG = "RedeemPointsRequest";
    static final String URL = (ChatServer.GO_LANG_URL + RELATIVE_URL);

    public static void start(Payload payload, int requestCode, WalletReChargeRequest walletRequest) {
        Payload.init(payload, requestCode);
        startInternal(payload, requestCode, walletRequest);
    }

    private static void startInternal(final Object target, final int requestCode, final WalletReChargeRequest walletRequest) {
        new Thread(new Runnable() {
            public void run() {
                Gson gson = new Gson();
                String addBodyJsonStr = gson.toJson(walletRequest);
                Log.d(RedeemPointsRequest.TAG, "requestbody = ", addBodyJsonStr);
                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) AsyncRequest.setPostRequestConfig(AsyncRequest.getHttpsUrlConnection(new URL(RedeemPointsRequest.URL), "POST"));
                    DalmemexSessionManager.DalmemexSession chatzSession = DalmemexSessionManager.getInstance().getDalmemexSession();
                    // The Authorization header is added only when a session exists with a
                    // non-empty value; otherwise the POST goes without it.
                    if (chatzSession != null && !TextUtils.isEmpty(chatzSession.getAuthorization())) {
                        AsyncRequest.addAuthHeader(conn, chatzSession.getAuthorization());
                    }
                    AsyncRequest.writePostData(conn, addBodyJsonStr);
                    int code = conn.getResponseCode();
                    // Stays empty for codes from 201 to 399.
                    String response = "";
                    if (code == 200) {
                        response = AsyncRequest.getResponseString(conn);
                    } else if (code >= 400) {
                        response = AsyncRequest.getErrorString(conn);
                    }
                    conn.disconnect();
                    RedeemPointsRequest.onResult(target, requestCode, code, response);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    RedeemPointsRequest.onResult(target, requestCode, 400, null);
                }
            }
        }).start();
    }

    /**
     * Only exactly 200 sets "success". The raw response is passed on unparsed and may be null.
     */
    static void onResult(Object target, int requestCode, int result_code, String response) {
        Log.d(TAG, "code=" + result_code, " response=" + response);
        Bundle data = new Bundle();
        data.putBoolean("success", result_code == 200);
        data.putInt("result_code", result_code);
        data.putString("response", response);
        sendResult(TAG, target, requestCode, result_code, data);
    }
}
