/*
 * Sends a link request that binds a given uuid and country number to the user's jid, which is
 * built from the username and domain kept in default shared preferences. start reads and checks
 * those values on the caller's thread and reports 400 at once on a bad username or empty domain;
 * otherwise it asks GetServerTimeRequest for the server time through MyReceiver. With a time in
 * hand, startInternal derives the secret from the time, jid and uuid and POSTs the JSON on a new
 * thread. onResult turns the reply into a success flag, treating an empty 200 body as 403.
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

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Links a uuid and country to the stored user's jid.
 */
public class SubmitLinkRequest extends AsyncRequest {
    private static final String TAG = "SubmitLinkRequest";

    private static final int EVENT_GET_SERVER_TIME = 100;

    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/link";

    public static void start(Context context, Payload payload,
                             final String uuid, final String countryNumber, final int nextRequestCode) {

        // The domain is used as stored, while the username is passed through Prefs.decrypt before
        // use.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final String domain = prefs.getString("VuNZei9fP8tjpnaV", "");
        final String username = Prefs.decrypt(prefs.getString("avjvVZkP34KpTupX", ""));

        // Both early exits call onResult directly on the caller's thread and skip Payload.init, so
        // the payload receives 400, success false, and the reason text as response before start
        // returns.
        if (!XMPPHelper.validUuid(username)) {
            onResult(payload, nextRequestCode, HttpsURLConnection.HTTP_BAD_REQUEST, "invalid username");
            return;
        }

        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
            onResult(payload, nextRequestCode, HttpsURLConnection.HTTP_BAD_REQUEST, "empty username or domain");
            return;
        }

        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(nextRequestCode, payload, username, domain, uuid, countryNumber),
                EVENT_GET_SERVER_TIME);
    }

    /**
     * serverTime comes from MyReceiver; the secret input is time, jid and uuid joined without
     * separators, so "12345", "bob@host" and "u1" give "12345bob@hostu1".
     */
    static void startInternal(final Object target, final int requestCode, final String serverTime,
                              final String username, final String domain, final String uuid, final String countryNumber) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);

                Log.d(TAG, "data = " + serverTime + username + "@" + domain + uuid);
                String data = serverTime + username + "@" + domain + uuid;
                String secret = Token.getToken(data);

                String from = username + "@" + domain;
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uuid);
                    // The same username@domain string is sent here and is also part of the secret
                    // input, so both come from one pair of stored values.
                    json.put("jid", from);
                    json.put("country", countryNumber);
                    json.put("secret", secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String requestBody = json.toString();

                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) getHttpUrlConnection(new URL(URL), "POST");
                    conn = (HttpURLConnection) setPostRequestConfig(conn);
                    writePostData(conn, requestBody);

                    int responseCode = conn.getResponseCode();
                    // Only a 200 reply has its body read; any other status is passed on with an
                    // empty string.
                    String response = responseCode == HttpsURLConnection.HTTP_OK  ? getResponseString(conn) : "";
                    conn.disconnect();

                    onResult(target, requestCode, responseCode, response);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }

                    // An I/O failure reports 400 with a null response, which gives success false.
                    onResult(target, requestCode, 400, null);
                }
            }
        })).start();
    }

    /**
     * The success flag depends only on the final code: a 200 with body "ok" gives success true, a
     * 200 with an empty body becomes 403 with success false, and 400 stays 400 with success false.
     */
    static void onResult(Object target, int requestCode, int responseCode, String response) {
        Log.d(TAG, "code=" + responseCode, " response=" + response);

        Bundle data = new Bundle();
        if (HttpsURLConnection.HTTP_OK == responseCode) {
            if (TextUtils.isEmpty(response)) {
                responseCode = HttpsURLConnection.HTTP_FORBIDDEN;
            }
        }
        data.putBoolean("success", (HttpsURLConnection.HTTP_OK == responseCode ? true : false));
        data.putInt("result_code", responseCode);
        data.putString("response", response);

        sendResult(TAG, target, requestCode, responseCode, data);
    }

    /**
     * Here the target is typed as Payload, and callbacks that do not start the POST are forwarded
     * to it with the code they arrived with.
     */
    static class MyReceiver implements Receiver {
        private final int mNextRequestCode;
        private final Payload mPayload;
        private final String mUsername;
        private final String mDomain;
        /**
         * Holds the uuid argument of start, which is sent as the "uid" field.
         */
        private final String mAccounts;
        private final String mCountry;

        public MyReceiver(int nextRequestCode, Payload payload, String username, String domain, String accounts, String country) {
            mNextRequestCode = nextRequestCode;
            mPayload = payload;
            mUsername = username;
            mDomain = domain;
            mAccounts = accounts;
            mCountry = country;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String serverTime = data.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", serverTime, ")");

                if (HttpsURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(serverTime)) {
                        startInternal(mPayload, mNextRequestCode, serverTime, mUsername, mDomain, mAccounts, mCountry);
                        return;
                    } else {
                        resultCode = HttpsURLConnection.HTTP_NOT_FOUND;
                    }
                }
            }

            // Any callback that does not start the POST, including one with a different request
            // code, is forwarded as received, so a failed fetch reaches the payload with code
            // EVENT_GET_SERVER_TIME and the fetch's own data bundle.
            sendResult(TAG, mPayload, requestCode, resultCode, data);
        }
    }
}
