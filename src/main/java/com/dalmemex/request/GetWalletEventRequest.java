/*
 * Fetches wallet events over HTTPS on a background thread and passes the outcome to a target
 * supplied by the caller. start prepares the payload. startInternal opens a GET connection and
 * adds an authorization header when the current session holds one. It then reads either the body
 * or the error stream and hands the status and text to onResult, which packs them into a Bundle
 * for sendResult. An IOException is reported as status 400 with a null response.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetWalletEventRequest extends AsyncRequest {
    private static final String TAG = "GetWalletEventRequest";
    public static final String RELATIVE_URL = "/v1/wallet/events?sort_order=desc";
    /**
     * The full address is built once, when the class loads, from ChatServer.GO_LANG_URL plus the
     * relative path.
     */
    static final String URL = ChatServer.GO_LANG_URL + RELATIVE_URL;

    public static void start(Payload payload, int requestCode) {
        Payload.init(payload, requestCode);

        startInternal(payload, requestCode);
    }

    private static void startInternal(final Object target, final int requestCode) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                String response = "";
                HttpsURLConnection conn = null;
                try {
                    // create connection

                    conn = (HttpsURLConnection)
                            getHttpsUrlConnection(new URL(URL), "GET");

                    conn = (HttpsURLConnection) setPostRequestConfig(conn);

                    DalmemexSessionManager.DalmemexSession dalmemexSession =
                            DalmemexSessionManager.getInstance().getDalmemexSession();
                    // The header is added only when a session exists and its authorization text is
                    // non-empty; otherwise the request goes out without it.
                    if (dalmemexSession != null && !TextUtils.isEmpty(dalmemexSession.getAuthorization())) {
                        addAuthHeader(conn, dalmemexSession.getAuthorization());
                    }
                    // wait for respond
                    int resultCode = conn.getResponseCode();
                    if (resultCode == HttpsURLConnection.HTTP_OK) {
                        response = getResponseString(conn);
                    } else {
                        // A non-200 status reads the error stream, so the server's error text
                        // still reaches the caller under "response".
                        response = getErrorString(conn);
                    }
                    // The connection is closed before onResult runs, so it is released before the
                    // result is delivered.
                    conn.disconnect();

                    onResult(target, requestCode, resultCode, response);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Network failures are folded into status 400 with a null response, so by code
                    // alone they look like a server 400.
                    onResult(target, requestCode, 400, null);
                }
            }
        }).start();
    }

    static void onResult(Object target, int requestCode, int resultCode, String response) {
        Log.i(TAG, "onResult(", requestCode, ",", resultCode);
        Log.d(TAG, response, ")");

        // Only exactly 200 counts as success; any other 2xx status is reported as a failure.
        boolean success = (HttpURLConnection.HTTP_OK == resultCode);

        Bundle data = new Bundle();
        data.putBoolean("success", success);
        data.putInt("result_code", resultCode);
        data.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, data);
    }
}
