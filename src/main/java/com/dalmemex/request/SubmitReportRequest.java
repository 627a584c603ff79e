/*
 * Posts a caller-built JSON object to a fixed endpoint on a new thread and reports the outcome to
 * a Payload. Unlike the other requests, it fetches no server time and computes no token. Success
 * needs both HTTP 200 and a reply body of "true".
 */
package com.dalmemex.request;

import android.os.Bundle;

import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class SubmitReportRequest extends AsyncRequest {

    private static final String TAG = "SubmitReportRequest";
    /**
     * This endpoint is fixed here and not built from the ChatServer base URL.
     */
    private static final String URL = "http://staging.messenger.example/invitation";

    public static void start(Payload payload, int requestCode, JSONObject requestJson) {
        Payload.init(payload, requestCode);
        // The payload is initialised, then the POST starts at once with no server-time step.
        startInternal(payload, requestCode, requestJson);
    }

    private static void startInternal(final Object target, final int requestCode, final JSONObject requestJson) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                final Bundle bundle = new Bundle();
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));
                    // requestJson is serialised as given, so it must not be null.
                    writePostData(conn, requestJson.toString());
                    int responseCode = conn.getResponseCode();
                    String respString = "";
                    // The body is read only on 200, otherwise it stays "".
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        respString = getResponseString(conn);
                    }
                    conn.disconnect();
                    onResult(target, requestCode, responseCode, respString, bundle);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // An IOException is reported as 400 with a null response.
                    onResult(target, requestCode, 400, null, bundle);

                }
            }
        }).start();
    }

    static void onResult(Object target, int requestCode, int resultCode, String response, Bundle bundle) {
        Log.d(TAG, "code=", resultCode, " response=", response);

        // success needs both 200 and a body of "true" ignoring case. result_code keeps the HTTP
        // code, so a 200 with any other body gives success false and code 200.
        bundle.putBoolean("success", HttpURLConnection.HTTP_OK == resultCode && "true".equalsIgnoreCase(response));
        bundle.putInt("result_code", resultCode);
        bundle.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, bundle);
    }
}
