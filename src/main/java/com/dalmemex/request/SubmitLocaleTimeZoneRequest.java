/*
 * Sends the user's UTC offset, country and language to the server for the signed-in chat account.
 * Each start overload reads and decrypts the stored credentials and validates them. It uppercases
 * the locale and fetches the server time, with MyReceiver waiting for it. Once the time arrives,
 * startInternal builds a signed JSON body and posts it on a new thread. onResult counts the call
 * as successful only for one exact reply body. One overload reports to an AsyncRequest.Receiver
 * and the other to a Payload, which alone is initialised with Payload.init.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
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
 * The suppression covers the toUpperCase() calls below, which use the device's default locale.
 */
@SuppressLint("DefaultLocale")
public class SubmitLocaleTimeZoneRequest extends AsyncRequest {

    private static final String TAG = "SubmitLocaleTimeZoneRequest";
    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/update_timezone";
    /**
     * Internal event code that marks the server-time reply inside MyReceiver.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

    /** Use a class implementing {@link com.dalmemex.request.AsyncRequest.Receiver} as the callback listener. */
    public static void start(Context context, AsyncRequest.Receiver receiver, int requestCode, int timeZone, String locale, String language) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String domain = prefs.getString("VuNZei9fP8tjpnaV", "");
        String username = prefs.getString("avjvVZkP34KpTupX", "");
        // The username is stored encrypted and must be decrypted before validation.
        username = Prefs.decrypt(username);
        if (!XMPPHelper.validUuid(username)){
            onResult(receiver, requestCode, 400, "invalid username");
            return;
        }
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
            onResult(receiver, requestCode, 400, "empty username or domain");
            return;
        }
        // The locale is uppercased, e.g. "us" becomes "US"; null or empty input is left as is.
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.toUpperCase();
        }

        // A null locale is sent as "". This overload does not call Payload.init because its target
        // is a plain Receiver.
        GetServerTimeRequest.start(new MyReceiver(receiver, requestCode, username, domain, timeZone, locale == null ? "" : locale, language), EVENT_GET_SERVER_TIME);
    }

    /** Use a {@link com.dalmemex.request.AsyncRequest.Payload} as the callback target. */
    public static void start(Context context, Payload payload, int event, int timeZone, String locale, String language) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String domain = prefs.getString("VuNZei9fP8tjpnaV", "");
        String username = prefs.getString("avjvVZkP34KpTupX", "");
        username = Prefs.decrypt(username);
        if (!XMPPHelper.validUuid(username)){
            onResult(payload, event, 400, "invalid username");
            return;
        }
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(domain)) {
            onResult(payload, event, 400, "empty username or domain");
            return;
        }

        // Unlike the Receiver overload, the payload is initialised here, after validation and
        // before the server-time request.
        Payload.init(payload, event);
        if (!TextUtils.isEmpty(locale)) {
            locale = locale.toUpperCase();
        }

        GetServerTimeRequest.start(new MyReceiver(payload, event, username, domain, timeZone, locale == null ? "" : locale, language), EVENT_GET_SERVER_TIME);
    }

    /**
     * The POST runs on a new thread, and onResult delivers the outcome to target from that thread.
     */
    static void startInternal(final Object target, final int event, String servertime, String username, String domain, int timeZone, String locale, String language) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", event, ") ", URL);
                // 1.creating token
                String secret = Token.getToken(servertime + username + "@"+ domain);
                //2.make a json object
                JSONObject body = new JSONObject();
                // The JSON keys are upper-case, and the token covers only servertime plus the jid,
                // e.g. "123" + "u@d" gives "123u@d".
                try {
                    body.put("JID", username + "@"+ domain);
                    body.put("SECRET", secret);
                    // The offset is sent as a string, e.g. timeZone 8 becomes "8".
                    body.put("UTC", String.valueOf(timeZone));
                    body.put("COUNTRY", locale);
                    body.put("LANG", language);

                } catch (JSONException e) {
                    // A JSONException is only logged, and the body is posted with whatever fields
                    // were set.
                    e.printStackTrace();
                }
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));
                    writePostData(conn, body.toString());
                    int responseCode = conn.getResponseCode();
                    String respString = "";
                    // The response body is read only on HTTP 200, otherwise it stays "".
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        respString = getResponseString(conn);
                    }
                    conn.disconnect();
                    onResult(target, event, responseCode, respString);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // An IOException is reported as 400 with a null response, after closing any
                    // open connection.
                    onResult(target, event, 400, null);
                }
            }
        }).start();
    }

    static void onResult(Object target, int event, int code, String response) {
        Log.i(TAG, "onResult(", event, ",", code);
        Log.d(TAG, response, ")");

        Bundle bundle = new Bundle();
        if (HttpURLConnection.HTTP_OK == code) {
            // A 200 counts only if the body equals {"SR":"200"} ignoring case. For example,
            // {"sr":"200"} passes, while an empty body or one with added spaces becomes 404.
            if (!"{\"SR\":\"200\"}".equalsIgnoreCase(response)) {
                code = 404;
            }
        }
        // The success flag is derived from the possibly rewritten code.
        bundle.putBoolean("success", HttpURLConnection.HTTP_OK == code);
        bundle.putInt("result_code", code);
        bundle.putString("response", response);

        sendResult(TAG, target, event, code, bundle);
    }

    /**
     * mTarget may be either a Receiver or a Payload, matching the overload that created this
     * object; sendResult receives it as a plain Object.
     */
    static class MyReceiver implements AsyncRequest.Receiver {
        private final String mUsername;
        private final int mNextRequestCode;
        private final Object mTarget;
        private final String mDomain;
        private final int mUtcTimeZone;
        private final String mLocale;
        private final String mLanguage;

        public MyReceiver(Object target, int event, String username, String domain, int timeZone, String locale, String language) {
            mTarget = target;
            mNextRequestCode = event;
            mUsername = username;
            mDomain = domain;
            mUtcTimeZone = timeZone;
            mLocale = locale;
            mLanguage = language;
        }

        @Override
        public void onReceiveResult(int event, int resultCode, Bundle result) {
            // Replies carrying any other event code are ignored entirely.
            if (EVENT_GET_SERVER_TIME == event) {
                String servertime = result.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        startInternal(mTarget, mNextRequestCode, servertime, mUsername, mDomain, mUtcTimeZone, mLocale, mLanguage);
                    } else {
                        // A 200 without a server time cannot produce a token, so it is reported as
                        // 404.
                        resultCode = 404;
                    }
                }
                // A 200 reaches this point only after startInternal has been started, so only
                // failures are forwarded, under the caller's event code.
                if (HttpURLConnection.HTTP_OK != resultCode) {
                    sendResult(TAG, mTarget, mNextRequestCode, resultCode, result);
                }
            }
        }
    }
}
