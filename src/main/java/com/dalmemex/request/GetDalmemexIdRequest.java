/*
 * Looks up a user by dalmemex number or id with a GET on a new thread and forwards the status and
 * raw body to a Payload. start initialises the payload and calls startInternal. startInternal
 * picks the path from the value's first character. onResult packs result_code and response into a
 * Bundle for sendResult.
 */
package com.dalmemex.request;

import android.os.Bundle;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetDalmemexIdRequest extends AsyncRequest {
    private static final String TAG = "GetDalmemexIdRequest";

    /**
     * Path used when the value starts with "*"; the value is appended after it unchanged.
     */
    private static final String QUERY_STRING_TARGET_DALMEMEX_NUM = "/v1/dalmemex_numbers/"; //in url
    /**
     * Path used for every other value; an empty string queries the bare /v1/users/ path.
     */
    private static final String QUERY_STRING_TARGET_DALMEMEX_ID = "/v1/users/";  //in url
    /**
     * Base URL of the server, used to look up user information
     */
    static final String URL = ChatServer.GO_LANG_URL;

    public static void start(Payload payload, int requestCode, final String dalmemexNumber) {
        Payload.init(payload, requestCode);
        startInternal(payload, requestCode, dalmemexNumber);
    }

    /**
     * dalmemexNumber must be non-null; a null throws on the worker thread and no result is sent.
     */
    private static void startInternal(final Object target, final int requestCode, final String dalmemexNumber) {

        (new Thread(new Runnable() {

            @Override
            public void run() {

                String query = dalmemexNumber.startsWith("*") ? QUERY_STRING_TARGET_DALMEMEX_NUM : QUERY_STRING_TARGET_DALMEMEX_ID;

                String targetUrl = URL + query + dalmemexNumber;
                Log.d(TAG, "run(", requestCode, ") ", targetUrl);

                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(targetUrl);
                    connection = (HttpsURLConnection) getHttpsUrlConnection(url, "GET");
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Non-200 statuses read the error stream, so a 404 for an unknown user still
                    // carries the server's error body.
                    String response = (200 == responseCode) ? getResponseString(connection) : getErrorString(connection) ;
                    connection.disconnect();
                    onResult(target, requestCode, responseCode, response);

                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Any IOException, including a malformed URL, maps to 400 with a null
                    // response.
                    onResult(target, requestCode, 400, null);
                }
            }
        })).start();
    }

    static void onResult(Object target, int requestCode, int resultCode, String response) {
        Log.i(TAG, "onResult(", requestCode, ",", resultCode);
        Log.d(TAG, response, ")");

        Bundle extras = new Bundle();
        extras.putInt("result_code", resultCode);
        extras.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, extras);
    }

}
