/*
 * Asks the server's unlink plugin to unlink an id from the stored account. start reads the
 * account's username and domain from the default SharedPreferences, rejects bad values early, and
 * otherwise fetches the server time through GetServerTimeRequest. MyReceiver then calls
 * startInternal, which signs the request with a token derived from the server time, the jid and
 * the id, and POSTs JSON on a new thread. onResult reports a success flag through sendResult.
 */
package com.dalmemex.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SubmitUnlinkRequest extends AsyncRequest {
    private static final int EVENT_GET_SERVER_TIME = 100;

    private static final String TAG = "SubmitUnlinkRequest";

    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/unlink";

    /**
     * The username is stored encrypted and decrypted through Prefs, while the domain is read as
     * is; missing keys read as "". Invalid or empty values are reported at once as 400 on the
     * caller's thread, before Payload.init runs and without any network call.
     */
    public static void start(Context context, Payload payload, String uuid, int nextRequestCode) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        String domain = p.getString("VuNZei9fP8tjpnaV", "");
        String username = Prefs.decrypt(p.getString("avjvVZkP34KpTupX", ""));
        if (!XMPPHelper.validUuid(username)) {
            onResult(payload, nextRequestCode, 400, "invalid username");
            return;
        }
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
            onResult(payload, nextRequestCode, 400, "empty username or domain");
            return;
        }
        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(nextRequestCode, payload, username, domain, uuid), EVENT_GET_SERVER_TIME);
    }

    static void startInternal(final Object target, final int requestCode, final String servertime, final String username, final String domain, final String uuid) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                // The token input is servertime, then jid, then uuid, joined with no separators:
                // servertime "T", username "u", domain "d" and uuid "x" give "Tu@dx".
                String token = Token.getToken(servertime + username + "@" + domain + uuid);
                String jid = username + "@" + domain;
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uid", uuid);
                    jsonObject.put("jid", jid);
                    jsonObject.put("secret", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = jsonObject.toString();
                HttpURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));

                    writePostData(urlConnection, data);

                    int responseCode = urlConnection.getResponseCode();
                    String response = "";
                    // Only a 200 reply has its body read. Other codes carry an empty string, and
                    // an IOException is reported as 400 with a null response.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        response = getResponseString(urlConnection);
                    }
                    urlConnection.disconnect();
                    onResult(target, requestCode, responseCode, response);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    onResult(target, requestCode, 400, null);
                }
            }
        });
        thread.start();
    }

    /**
     * A 200 with an empty body is turned into 403, so success is true only for a 200 with a
     * non-empty body. The bundle always gets success, result_code and response.
     */
    static void onResult(Object target, int requestCode, int responseCode, String response) {
        Log.d(TAG, "code=" + responseCode, " response=" + response);
        Bundle partial = new Bundle();
        if (HttpURLConnection.HTTP_OK == responseCode) {
            boolean success = !TextUtils.isEmpty(response);
            if (!success) {
                responseCode = 403;
            }
        }
        boolean success = HttpURLConnection.HTTP_OK == responseCode;
        partial.putBoolean("success", success);
        partial.putInt("result_code", responseCode);
        partial.putString("response", response);
        sendResult(TAG, target, requestCode, responseCode, partial);
    }

    /**
     * mAccounts holds the uuid passed to start and becomes the uid field of the POST.
     */
    static class MyReceiver implements Receiver {
        private final int mNextRequestCode;
        private final Payload mPayload;
        private final String mUsername;
        private final String mDomain;
        private final String mAccounts;

        public MyReceiver(int nextRequestCode, Payload payload, String username, String domain, String accounts) {
            mNextRequestCode = nextRequestCode;
            mPayload = payload;
            mUsername = username;
            mDomain = domain;
            mAccounts = accounts;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            // For the server-time event, a 200 with a non-empty servertime starts the POST, and an
            // empty servertime becomes 404. Every other case, including other request codes, falls
            // through and is sent to the payload with the request code this method received.
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String servertime = resultData.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        startInternal(mPayload, mNextRequestCode, servertime, mUsername, mDomain, mAccounts);
                        return;
                    } else {
                        resultCode = 404;
                    }
                }
            }
            sendResult(TAG, mPayload, requestCode, resultCode, resultData);
        }
    }
}
