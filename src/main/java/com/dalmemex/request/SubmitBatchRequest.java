/*
 * Posts a list of GoRequest objects as one HTTPS form submission on a new thread and reports the
 * outcome through sendResult. No server time is needed, so start initialises the payload and calls
 * startInternal directly. The current session's authorization is sent as a header when one is
 * available. Both success and error bodies come back in the result Bundle under response, with the
 * HTTP status under result_code.
 */
package com.dalmemex.request;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.model.request.batch.GoRequest;
import com.dalmemex.dm.object.ISO8601Adapter;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

public class SubmitBatchRequest extends AsyncRequest{
    private static final String TAG = "SubmitBatchRequest";

    static final String URL = ChatServer.GO_LANG_URL +  "/v1/batch_requests";

    private static final int EVENT_GET_SERVER_TIME = 100;

    public static void start(Payload payload, final int nextRequestCode, final ArrayList<GoRequest> requests) {
        Payload.init(payload, nextRequestCode);
        startInternal(payload, nextRequestCode, requests);
    }

    private static void startInternal(final Object target, final int requestCode, final ArrayList<GoRequest> requests) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Date fields are serialized through ISO8601Adapter.
                String json = new GsonBuilder().registerTypeAdapter(Date.class, new ISO8601Adapter())
                        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create().toJson(requests);
                // The JSON goes in as the URL-encoded value of the "batch" form field.
                String data = "batch="+Uri.encode(json);

                Log.d(TAG, "run(", requestCode, ") ", URL);
                Log.d(TAG, "data = " + data);
                HttpsURLConnection connection = null;
                try {
                    connection = (HttpsURLConnection) setPostFormRequestConfig(getHttpsUrlConnection(new URL(URL), "POST"));
                    // The auth header is added only when a session exists and its authorization is
                    // non-empty; otherwise the request goes out without it. It has to be set
                    // before writePostData, because HttpURLConnection rejects request properties
                    // once the connection is open.
                    DalmemexSessionManager.DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
                    if (dalmemexSession != null && !TextUtils.isEmpty(dalmemexSession.getAuthorization())) {
                        addAuthHeader(connection, dalmemexSession.getAuthorization());
                    }
                    writePostData(connection, data);
                    int responseCode = connection.getResponseCode();
                    String responseString;
                    // Non-200 bodies are read from the error stream, so the caller receives the
                    // server's error text instead of an empty string.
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
     * No success flag is computed here, so callers judge the outcome from result_code, which holds
     * the raw HTTP status or 400 after an IOException.
     */
    static void onResult(Object target, int requestCode, int responseCode, String responseString) {
        Log.d(TAG, "code=", responseCode," response=", responseString);
        Bundle result = new Bundle();
        result.putInt("result_code", responseCode);
        result.putString("response", responseString);
        sendResult(TAG, target, requestCode, responseCode, result);
    }
}
