/*
 * Switches a connection on or off for a uuid in two asynchronous stages. start prepares the
 * payload and asks GetServerTimeRequest for the time. MyReceiver catches that reply and calls
 * startInternal, which posts a signed body on a new thread. onResult accepts only one exact
 * success body and reports through sendResult under the caller's request code.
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

/**
 * Same flow as SubmitActiveDalmemexConnectRequest, except that the body is hand-built JSON, "enable"
 * is a string, and no jid is involved.
 */
public class SubmitDalmemexConnectRequest extends AsyncRequest {
    private static final String TAG = "SubmitDalmemexConnectRequest";

    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/enable_dalmemex_connect";

    private static final int EVENT_GET_SERVER_TIME = 100;

    public static void start(Context context, Payload payload, final int nextRequestCode, String uuid, String enable) {
        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, uuid, enable), EVENT_GET_SERVER_TIME);
    }

    static void startInternal(final Object target, final int requestCode, final String servertime, final String uuid, final String enable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                // The token input is the server time directly followed by the uuid, with no
                // separator.
                String secret = Token.getToken(servertime+uuid);
                StringBuilder jsonObject = new StringBuilder();
                // The body is a one-element array holding a single object of string fields. For
                // example, uuid u, enable 1 and secret s give
                // [{"CHAATZ":"u","ENABLE":"1","SECRET":"s"}].
                jsonObject.append("[{")
                        .append("\"CHAATZ\":\"").append(uuid).append("\",")
                        .append("\"ENABLE\":\"").append(enable).append("\",")
                        .append("\"SECRET\":\"").append(secret).append("\"")
                    .append("}]");
                Log.d(TAG, jsonObject.toString());
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));
                    writePostData(connection, jsonObject.toString());
                    int responseCode = connection.getResponseCode();
                    String responseString;
                    // Non-200 bodies come from the error stream, so a failure can carry the
                    // server's text in response.
                    if (200 == responseCode) {
                        responseString = getResponseString(connection);
                    } else {
                        responseString = getErrorString(connection);
                    }
                    connection.disconnect();
                    onResult(target, requestCode, responseCode, responseString);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // An IOException is reported as status 400 with a null response.
                    onResult(target, requestCode, 400, null);
                }
            }
        }).start();
    }

    /**
     * A 200 status counts only when the body equals [{"SR":"200"}], ignoring case, and any other
     * 200 body becomes 404. An error status keeps its own code along with the error text.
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
     * Keeps the caller's target, request code, uuid and enable string until the server-time reply
     * arrives.
     */
    static class MyReceiver implements AsyncRequest.Receiver {
        private final int mNextRequestCode;
        private final Object mTarget;
        private final String uuid;
        private final String enable;

        public MyReceiver(Object target, int nextRequestCode, String uuid, String enable) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
            this.uuid = uuid;
            this.enable = enable;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            // A successful time reply sends nothing here, since startInternal delivers the result.
            // A 200 reply with an empty time becomes 404, and every failure is forwarded under the
            // caller's code with the time reply's bundle.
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
                    sendResult(TAG, mTarget, mNextRequestCode, resultCode, data);
                }
            }
        }
    }
}
