/*
 * Fetches the news feed with an HTTPS GET on a new thread and passes the status and body,
 * unparsed, to the Payload through sendResult. Unlike the other requests shown, a non-200 reply
 * still carries the server's error text.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetNewsFeedRequest extends AsyncRequest {
	private static final String TAG = "GetNewsFeedRequest";

	/**
	 * Feed endpoint under ChatServer.GO_LANG_URL.
	 */
	static final String URL = ChatServer.GO_LANG_URL + "/v1/news_feeds";

	@SuppressLint("DefaultLocale")
	public static void start(Context context, Payload payload, int next_request_code) {
		// The payload is prepared before the worker thread starts.
		Payload.init(payload, next_request_code);
        startInternal(payload, next_request_code);
    }

	private static void startInternal(final Object target,
								final int request_code) {

		new Thread(new Runnable() {
			public void run(){
                Log.d(TAG, "run(", request_code, ") ", URL);

                int resultCode = 400;
                String responseString = "";

                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) AsyncRequest.getHttpsUrlConnection(new URL(URL), "GET");
                    conn = (HttpsURLConnection) AsyncRequest.setPostRequestConfig(conn);

                    resultCode = conn.getResponseCode();

                    if (200 == resultCode) {
                        responseString = getResponseString(conn);
                    } else {
						// Non-200 replies forward the error stream's text, so the consumer can
						// read the server's message when "success" is false.
						responseString = getErrorString(conn);
					}
                    conn.disconnect();
                } catch (IOException e) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    e.printStackTrace();
                    // An I/O failure reports 400 with a null response.
                    responseString = null;
                    resultCode = 400;
                }
				onResult(target, request_code, resultCode, responseString);
			}
		}).start();
    }

    // Handler
    static void onResult(Object target,
						 int request_code,
						 int resultCode,
						 String responseString) {
        Log.i(TAG, "onResult(", request_code, ",", resultCode);
        Log.d(TAG, responseString, ")");

        Bundle resultData = new Bundle();

		// Success means exactly status 200, whether or not the response is null.
		resultData.putBoolean("success", 200 == resultCode);
		resultData.putInt("result_code", resultCode);
		resultData.putString("response", responseString);

		sendResult(TAG, target, request_code, resultCode, resultData);
	}
}
