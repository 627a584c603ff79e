/*
 * Maps the stored account's jid to device details and the enabled account uuids on the server.
 * start reads the domain and the decrypted user name from default shared preferences. If the name
 * fails XMPPHelper.validUuid, or either value is empty, it reports 400 at once. Otherwise it
 * captures resolution, channel id, IMEI and the enabled account uuids in MyReceiver and requests
 * the server time. When the time arrives, startInternal posts a JSON body signed over the time and
 * the jid on a new thread, and onResult treats any non-empty 200 body as success.
 */
package com.dalmemex.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

@Deprecated
public class SubmitBindJidRequest extends AsyncRequest {
    private static final String TAG = "SubmitBindJidRequest";

    private static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/jid_mapping";

    private static final int EVENT_GET_SERVER_TIME = 100;

    public static void start(Context context, Payload payload, final int nextRequestCode) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        String domain = sp.getString("VuNZei9fP8tjpnaV", "");
        String username = Prefs.decrypt(sp.getString("avjvVZkP34KpTupX", ""));
        // The validUuid check runs first, so the empty-value branch is reached only for names that
        // validUuid accepts; each early error passes its message as the response string.
        if (!XMPPHelper.validUuid(username)) {
            onResult(payload, nextRequestCode, 400, "invalid username");
        } else if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
            onResult(payload, nextRequestCode, 400, "empty username or domain");
        } else {
            Payload.init(payload, nextRequestCode);
            // Device details and enabled account uuids are collected here, before the time
            // request, and MyReceiver holds them until the reply arrives.
            GetServerTimeRequest.start(new MyReceiver(nextRequestCode, payload, username, domain, Helper.getResolution(context), Helper.getChannelId(context), Helper.getImei(context), AccountsUtils.getEnabledAccountUuids(context)), EVENT_GET_SERVER_TIME);
        }
    }

    static void startInternal(final Object target, final int requestCode, final String servertime, final String username, final String domain, final String resolution, final String channel,
                              final String imei, final List<String> uuidList) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                // The token input is the server time directly followed by the full jid; for
                // example, time "T" and jid "u@d" give "Tu@d".
                String secret = Token.getToken(servertime + username + "@" + domain);
                JSONObject json = new JSONObject();
                try {
                    json.put("JID", username + "@" + domain);
                    json.put("SECRET", secret);
                    json.put("RESOLUTION", resolution);
                    json.put("CHANNEL", channel);
                    json.put("IMEI", imei);
                    // The uuid list becomes a JSON array. A put failure is only printed, which
                    // leaves the later keys out of a body that is still sent.
                    json.put("UUIDS", new JSONArray(uuidList));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));
                    writePostData(conn, json.toString());
                    int responseCode = conn.getResponseCode();
                    String respString = "";
                    // Only an HTTP_OK body is read; other statuses reach onResult with an empty
                    // string.
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        respString = getResponseString(conn);
                    }
                    conn.disconnect();
                    onResult(target, requestCode, responseCode, respString);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // An IOException is reported as status 400 with a null response.
                    onResult(target, requestCode, 400, null);
                }
            }
        }).start();
    }

    /**
     * For status 200, success depends only on the body being non-empty, not on its contents, and
     * an empty 200 body becomes 403. For example, 200 with any text stays 200 with success true,
     * while 200 with "" gives 403 with success false. Other codes, including the 400 from start's
     * checks, are kept.
     */
    private static void onResult(Object target, int requestCode, int responseCode, String responseString) {
        Log.d(TAG, "code=" + responseCode, " response=" + responseString);
        Bundle result = new Bundle();
        if (200 == responseCode) {
            if (!TextUtils.isEmpty(responseString)) {
                responseCode = 200;
            } else {
                responseCode = 403;
            }
        }
        result.putBoolean("success", 200 == responseCode);
        result.putInt("result_code", responseCode);
        result.putString("response", responseString);
        sendResult(TAG, target, requestCode, responseCode, result);
    }

    /**
     * Carries the caller's payload, request code, identity and device details from start to the
     * server-time callback.
     */
    static class MyReceiver implements AsyncRequest.Receiver {
        private final int mNextRequestCode;
        private final Payload mPayload;
        private final List<String> mAccounts;
        private final String mUsername;
        private final String mDomain;
        private final String mResolution;
        private final String mChannel;
        private final String mImei;

        public MyReceiver(int nextRequestCode, Payload payload, String username, String domain, String resolution, String channel, String imei, List<String> accounts) {
            mNextRequestCode = nextRequestCode;
            mPayload = payload;
            mUsername = username;
            mDomain = domain;
            mResolution = resolution;
            mChannel = channel;
            mImei = imei;
            mAccounts = accounts;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String servertime = data.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (200 == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        startInternal(mPayload, mNextRequestCode, servertime, mUsername, mDomain, mResolution, mChannel, mImei, mAccounts);
                        return;
                    } else {
                        resultCode = 404;
                    }
                }
            }
            // Every reply that did not start the POST is forwarded under the incoming requestCode,
            // not mNextRequestCode. For example, a time reply with result 500 reaches the payload
            // as request code 100 with result 500, and a 200 reply with no time arrives as 404.
            sendResult(TAG, mPayload, requestCode, resultCode, data);
        }
    }
}
