/*
 * Links a uid to the signed-in chat account by posting it to the server. start reads the domain
 * and the encrypted username from default shared preferences and decrypts the username. It checks
 * both, calls Payload.init, then asks GetServerTimeRequest for the server time. MyReceiver keeps
 * the arguments until that reply arrives, then calls startInternal. startInternal signs and posts
 * the JSON on a new thread, and onResult turns the HTTP outcome into a Bundle for sendResult.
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * request for link uid
 *
 */
public class SubmitLinkUIDRequest extends AsyncRequest{

    private static final String TAG = "SubmitLinkUIDRequest";
    /**
     * The endpoint path is appended to the shared plugin base URL from ChatServer.
     */
    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/link_uid";
    /**
     * Event code used only for the internal server-time step, so MyReceiver can tell that reply
     * apart from the caller's own event.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

    /** Use a {@link com.dalmemex.request.AsyncRequest.Payload} as the callback target. */
    public static void start(Context context, Payload payload, String uid, String country, int event) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String domain = prefs.getString("VuNZei9fP8tjpnaV", "");
        String username = prefs.getString("avjvVZkP34KpTupX", "");
        // The stored username is encrypted, so it must be decrypted before it is validated or used
        // in the jid and token.
        username = Prefs.decrypt(username);
        if (!XMPPHelper.validUuid(username)){
            // Validation failures go straight to onResult with 400 and a message, and Payload.init
            // is not reached on these paths.
            onResult(payload, event, 400, "invalid username");
            return;
        }
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
            onResult(payload, event, 400, "empty username or domain");
            return;
        }

        // The payload is initialised for the caller's event before the async chain starts.
        Payload.init(payload, event);
        // The caller's event is carried inside MyReceiver so the final POST result is sent under
        // it instead of EVENT_GET_SERVER_TIME.
        GetServerTimeRequest.start(new MyReceiver(event, payload, username, domain, uid, country), EVENT_GET_SERVER_TIME);
    }

    static void startInternal(final Object target, final int event, String servertime, String username, String domain, String uid, String country) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", event, ") ", URL);
                // The token input is servertime, jid and uid joined without separators, e.g.
                // servertime "123", username "u", domain "d", uid "x" give "123u@dx".
                String secret = Token.getToken(servertime + username + "@"+ domain + uid);
                String jid = username + "@"+ domain;
                JSONObject body = new JSONObject();
                try {
                    body.put("uid", uid);
                    body.put("jid", jid);
                    body.put("country", country);
                    body.put("secret", secret);

                } catch (JSONException e) {
                    // A JSONException is only printed, and the POST still goes out with whichever
                    // keys were already put.
                    e.printStackTrace();
                }
                String requestbody = body.toString();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));
                    writePostData(conn, requestbody);
                    int responseCode = conn.getResponseCode();
                    String respString = "";
                    // The body is read only for HTTP 200; any other code keeps respString as "".
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        respString = getResponseString(conn);
                    }
                    // The connection is closed before the result is delivered, and onResult runs
                    // on this worker thread.
                    conn.disconnect();
                    onResult(target, event, responseCode, respString);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // Any IOException, including a bad URL or a failed connect, is reported as 400
                    // with a null response.
                    onResult(target, event, 400, null);
                }
            }
        }).start();
    }

    static void onResult(Object target, int event, int code, String response) {
        Log.d(TAG, "code=" + code, " response=" + response);

        Bundle bundle = new Bundle();
        if (HttpURLConnection.HTTP_OK == code) {
            // A 200 with an empty body is rewritten to 403, so success needs a non-empty reply.
            if (TextUtils.isEmpty(response)) {
                code = 403;
            }
        }
        // The success flag is computed after that rewrite, so it matches the result_code stored
        // next to it.
        bundle.putBoolean("success", HttpURLConnection.HTTP_OK == code);
        bundle.putInt("result_code", code);
        bundle.putString("response", response);

        sendResult(TAG, target, event, code, bundle);
    }

    /**
     * Holds the request arguments across the server-time round trip; mAccounts holds the uid.
     */
    static class MyReceiver implements AsyncRequest.Receiver {
        private final String mUsername;
        private final int mNextRequestCode;
        private final Payload mPayload;
        private final String mDomain;
        private final String mAccounts;
        private final String mCountry;

        public MyReceiver(int event, Payload payload, String username, String domain, String uid, String country) {
            mNextRequestCode = event;
            mPayload = payload;
            mUsername = username;
            mDomain = domain;
            mAccounts = uid;
            mCountry = country;
        }

        @Override
        public void onReceiveResult(int event, int resultCode, Bundle result) {
            // Only the server-time reply is examined. A 200 with a non-empty time starts the POST
            // and returns, and a 200 with no time becomes 404.
            if (EVENT_GET_SERVER_TIME == event) {
                String serverTime = result.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", serverTime, ")");
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(serverTime)) {
                        startInternal(mPayload, mNextRequestCode, serverTime, mUsername, mDomain, mAccounts, mCountry);
                        return;
                    } else {
                        resultCode = 404;
                    }
                }
            }
            // Every other outcome is forwarded with the event code and bundle as received, so a
            // server-time failure reaches the payload under EVENT_GET_SERVER_TIME.
            sendResult(TAG, mPayload, event, resultCode, result);
        }
    }
}
