/*
 * Updates a user profile on the server. Name, status, icon, thumbnail and voice-intro URLs are
 * posted as a one-element JSON array. start initialises the payload and requests the server time.
 * MyReceiver holds every field until that time arrives, then calls startInternal. startInternal
 * builds a token from the time and the uuid and posts on a new thread. onResult accepts only one
 * exact reply body. An exit_on_done flag passed to start travels in the result bundle of the POST.
 */
package com.dalmemex.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * request for updating the user profile
 *
 */
public class SubmitProfileRequest extends AsyncRequest {

    private static final String TAG = "SubmitProfileRequest";
    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/profileupdate";
    /**
     * Internal event code for the server-time step, distinct from the caller's event.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

    /** Use a {@link com.dalmemex.request.AsyncRequest.Payload} as the callback target. */
    public static void start(Context context, Payload payload, int event, String uuid, String name, String status, String imageurl, String thumbnailUrl, String amrUrl, boolean exitOnDone) {

        // No credentials are read from preferences here; the caller supplies the uuid directly.
        Payload.init(payload, event);

        // uuid is passed twice; the second copy becomes the key used in the token.
        GetServerTimeRequest.start(new MyReceiver(payload, event, uuid, name, status, imageurl, thumbnailUrl, amrUrl, uuid, exitOnDone), EVENT_GET_SERVER_TIME);
    }

    static void startInternal(final Object target, final int event, String servertime, String uuid, String name, String status, String imageurl, String thumbnailUrl, String amrUrl, final String key, final boolean exitOnDone) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", event, ") ", URL);
                // 1.creating token
                final Bundle bundle = new Bundle();
                // The flag is put in before any network work, so it is present in both success and
                // IOException results.
                bundle.putBoolean("exit_on_done", exitOnDone);
                // The token input is servertime followed by the key, e.g. "123" + "abc" gives
                // "123abc".
                String secret = Token.getToken(servertime + key);
                //2.make a json object
                JSONObject profileObj = new JSONObject();
                try {
                    profileObj.put("MSISDN", uuid);
                    profileObj.put("NAME", name);
                    profileObj.put("STATUS", status);
                    // Null or empty URLs are sent as "" so each field is present in the body.
                    profileObj.put("ICON", TextUtils.isEmpty(imageurl) ? "" : imageurl);
                    profileObj.put("THUMBNAIL", TextUtils.isEmpty(thumbnailUrl) ? "" : thumbnailUrl);
                    profileObj.put("V_INTRO", TextUtils.isEmpty(amrUrl) ? "" : amrUrl);
                    profileObj.put("SECRET", secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The server takes an array, so the single object is wrapped as [ {...} ].
                String requestBody = "[" + profileObj.toString() + "]";
                try {
                    final HttpURLConnection conn = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));
                    int responseCode;
                    String respString = "";
                    // The finally block closes the connection even when writing or reading throws,
                    // and the exception then reaches the outer catch.
                    try {
                        writePostData(conn, requestBody);
                        responseCode = conn.getResponseCode();
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            respString = getResponseString(conn);
                        }
                    } finally {
                        conn.disconnect();
                    }
                    onResult(target, event, responseCode, respString, bundle);
                } catch (IOException e) {
                    e.printStackTrace();
                    // An IOException is reported as 400 with a null response, and the bundle still
                    // carries exit_on_done.
                    onResult(target, event, 400, null, bundle);

                }
            }
        }).start();
    }

    static void onResult(Object target, int event, int code, String response, Bundle bundle) {
        Log.i(TAG, "onResult(", event, ",", code);
        Log.d(TAG, response, ")");

        if (HttpURLConnection.HTTP_OK == code) {
            // The expected reply is the array form [{"SR":"200"}] ignoring case; any other 200
            // body becomes 404.
            if (!"[{\"SR\":\"200\"}]".equalsIgnoreCase(response)) {
                code = 404;
            }
        }
        bundle.putBoolean("success", HttpURLConnection.HTTP_OK == code);
        bundle.putInt("result_code", code);
        bundle.putString("response", response);

        sendResult(TAG, target, event, code, bundle);
    }

    /**
     * key holds the uuid used for the token, and voiceUrl holds the amrUrl passed to start.
     */
    static class MyReceiver implements AsyncRequest.Receiver {
        private final String uuid;
        private final int mNextRequestCode;
        private final Object mTarget;
        private final String name;
        private final String status;
        private final String iconUrl;
        private final String thumbnailUrl;
        private final String key;
        private final boolean exitOnDone;
        private final String voiceUrl;

        public MyReceiver(Object target, int event, String uuid, String name, String status, String iconUrl, String thumbnailUrl, String amrUrl, String key, boolean exitOnDone) {
            mTarget = target;
            mNextRequestCode = event;
            this.uuid = uuid;
            this.name = name;
            this.status = status;
            this.iconUrl = iconUrl;
            this.thumbnailUrl = thumbnailUrl;
            this.key = key;
            this.exitOnDone = exitOnDone;
            this.voiceUrl = amrUrl;
        }

        @Override
        public void onReceiveResult(int event, int resultCode, Bundle result) {
            if (EVENT_GET_SERVER_TIME == event) {
                String servertime = result.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    // Only a 200 with a non-empty time starts the POST; a 200 without a time
                    // becomes 404.
                    if (!TextUtils.isEmpty(servertime)) {
                        startInternal(mTarget, mNextRequestCode, servertime, uuid, name, status, iconUrl, thumbnailUrl, voiceUrl, key, exitOnDone);
                    } else {
                        resultCode = 404;
                    }
                }
                // Failures are forwarded under the caller's event with the server-time bundle, not
                // a bundle built here with exit_on_done.
                if (HttpURLConnection.HTTP_OK != resultCode) {
                    sendResult(TAG, mTarget, mNextRequestCode, resultCode, result);
                }
            }
        }
    }
}
