/*
 * Fetches the app configuration with a GET on a new thread and passes the raw status and body to
 * the caller. start calls Payload.init only when given a payload. startInternal connects and reads
 * the body. onResult wraps the status and body in a Bundle for sendResult without parsing them.
 */
package com.dalmemex.request;

import android.os.Bundle;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetAppConfigRequest extends AsyncRequest {
    private static final String TAG = "GetAppConfigRequest";

    private static final String RELATIVE_URL = "/v1/app_config";
    static final String URL = ChatServer.GO_LANG_URL + RELATIVE_URL;

    public static void start(Payload payload, int requestCode) {
        Payload.init(payload, requestCode);
        startInternal(payload, requestCode);
    }

    static public void start(Receiver receiver, int requestCode) {
        startInternal(receiver, requestCode);
    }

    private static void startInternal(final Object target, final int requestCode) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);

                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(URL);
                    connection = (HttpsURLConnection) getHttpsUrlConnection(url, "GET");
                    connection.connect();

                    int responseCode = connection.getResponseCode();
                    // Every non-200 status reads the error stream, so a 500 body is forwarded as
                    // well, unlike the POST requests here, which read error bodies only for 4xx.
                    String response = (200 == responseCode) ? getResponseString(connection) : getErrorString(connection) ;
                    connection.disconnect();
                    onResult(target, requestCode, responseCode, response);

                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // An IOException is reported as 400 with a null response, after disconnecting
                    // the connection if one was opened.
                    onResult(target, requestCode, 400, null);
                }
            }
        })).start();
    }

    static void onResult(Object target, int requestCode, int resultCode, String response) {
        Log.i(TAG, "onResult(", requestCode, ",", resultCode);
        Log.d(TAG, response, ")");

        // The extras carry only result_code and response; the body is passed on as an unparsed
        // string.
        Bundle extras = new Bundle();
        extras.putInt("result_code", resultCode);
        extras.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, extras);
    }

}
