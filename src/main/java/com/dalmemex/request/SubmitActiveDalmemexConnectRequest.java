/*
 * Enables or disables a connection for a uuid in two asynchronous stages. start prepares the
 * payload and asks GetServerTimeRequest for the server time. MyReceiver receives that time and
 * calls startInternal, which posts a signed JSON body on a new thread. The signature covers the
 * server time, the jid and the uuid, so the time fetch must finish before the POST can be built.
 * onResult turns the HTTP outcome into a Bundle with success, result_code and response, and passes
 * it to sendResult under the caller's request code.
 */
package com.dalmemex.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitActiveDalmemexConnectRequest extends AsyncRequest {
    private static final String TAG = "SubmitActiveDalmemexConnectRequest";

    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/activate_cz_conn";

    /**
     * Private request code that lets MyReceiver recognise the server-time reply; the caller's own
     * code travels separately as nextRequestCode.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

    public static void start(Context context, Payload payload, final int nextRequestCode, String uuid, boolean enable) {
        // The payload is initialised with nextRequestCode before the time request is issued,
        // because results are later sent to it under that code.
        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, uuid, enable), EVENT_GET_SERVER_TIME);
    }

    /**
     * Runs the POST off the calling thread; the normal path and the IOException path each end in
     * exactly one onResult call.
     */
    static void startInternal(final Object target, final int requestCode, final String servertime, final String uuid, final boolean enable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                Context context = MainApplication.getInstance();
                SharedPreferences sp = PreferenceManager
                        .getDefaultSharedPreferences(context);
                String domain = sp.getString(
                        "VuNZei9fP8tjpnaV", "");
                // The jid is the decrypted stored name, then "@", then the stored domain, and both
                // preference reads default to empty strings; unlike SubmitBindJidRequest.start,
                // nothing here checks that the parts are present.
                String jid = Prefs.decrypt(sp.getString(
                        "avjvVZkP34KpTupX", ""))
                        + "@" + domain;

                // The token input is servertime, jid and uuid concatenated in that order with no
                // separators, so changing the order changes the secret.
                String secret = Token.getToken(servertime + jid + uuid);
                JSONObject jsonObject = new JSONObject();
                // A JSONException is only printed, so a failing put leaves the later keys out and
                // the partial body is still sent.
                try {
                    jsonObject.put("uid", uuid);
                    jsonObject.put("jid", jid);
                    jsonObject.put("secret", secret);
                    jsonObject.put("enable", enable);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String data = jsonObject.toString();
                Log.d(TAG, "request body = ", data);
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));
                    writePostData(connection, data);
                    // Only a 200 body is read; any other status reaches onResult with an empty
                    // string rather than the server's error text.
                    int responseCode = connection.getResponseCode();
                    String responseString = "";
                    if (200 == responseCode) {
                        responseString = getResponseString(connection);
                    }
                    connection.disconnect();
                    onResult(target, requestCode, responseCode, responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // An IOException is reported as status 400 with a null response string.
                    onResult(target, requestCode, 400, null);
                }
            }
        }).start();
    }

    /**
     * A 200 status counts only when the body equals [{"SR":"200"}], ignoring case, and any other
     * 200 body is downgraded to 404. For example, 200 with [{"sr":"200"}] stays 200 with success
     * true, while 200 with an empty body becomes 404 with success false. Non-200 codes pass
     * through unchanged.
     */
    static void onResult(Object target, int requestCode, int responseCode, String responseString) {
        Log.i(TAG, "onResult(", requestCode, ",", responseCode);
        Log.d(TAG, responseString, ")");
        Bundle result = new Bundle();
        if(200 == responseCode) {
            if ("[{\"SR\":\"200\"}]".equalsIgnoreCase(responseString)) {
            } else {
                responseCode = 404;
            }
        }
        result.putBoolean("success", 200 == responseCode);
        result.putInt("result_code", responseCode);
        result.putString("response", responseString);
        sendResult(TAG, target, requestCode, responseCode, result);
    }

    /**
     * Holds the caller's target, request code, uuid and enable flag across the asynchronous
     * server-time request, so that startInternal can be called with them once the time arrives.
     */
    static class MyReceiver implements AsyncRequest.Receiver {
        private final int mNextRequestCode;
        private final Object mTarget;
        private final String uuid;
        private final boolean enable;

        public MyReceiver(Object target, int nextRequestCode, String uuid, boolean enable) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
            this.uuid = uuid;
            this.enable = enable;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            // Other request codes are ignored. On the successful path nothing is sent here,
            // because the POST delivers the result. A missing time becomes 404 and is forwarded
            // under the caller's request code.
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String servertime = data.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (200 == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        startInternal(mTarget, mNextRequestCode, servertime, uuid, enable);
                    } else {
                        resultCode = 404;
                    }
                }
                if (200 != resultCode) {
                    // A failure forwards the bundle that came with the time reply, not one built
                    // by onResult.
                    sendResult(TAG, mTarget, mNextRequestCode, resultCode, data);
                }
            }
        }
    }
}
