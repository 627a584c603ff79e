/*
 * Reads, on a new thread, the bindings of this device's news queue from the RabbitMQ management
 * HTTP API. The queue name comes from the device's unique token. The status and raw body go to the
 * Payload through sendResult without any parsing: the bundle holds "success" (status 200),
 * "result_code" and "response".
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetNewsBindingRequest extends AsyncRequest {
	private static final String TAG = "GetNewsBindingRequest";
// ----------------------------------------------------------------------------
// RabbitMQ management HTTP API
//	http://<rabbitmq host>:15672/api/queues/news/token::<token id>/bindings
// ----------------------------------------------------------------------------

	private static String _URL = "http://" + ChatServer.RABBITMQ_URL + ":15672/api/queues/news/token::";
	private static String DIR = "/bindings";
	/**
	 * Set by start before the thread is launched. As a shared static it is overwritten by a later
	 * start call, which can change it for any thread that has not yet read it.
	 */
	static String URL;

	@SuppressLint("DefaultLocale")
	public static void start(Context context, Payload payload, int next_request_code) {
		// A token "abc" gives _URL + "abc/bindings", matching the API path above.
		URL = _URL + MyPhoneUtils.getDeviceUniqueToken(context) + DIR;

		// Payload.init is done before the worker thread starts.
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

                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) AsyncRequest.getHttpUrlConnection(new URL(URL), "GET");
                    conn = (HttpURLConnection) AsyncRequest.setPostRequestConfig(conn);
					// Called before getResponseCode, which performs the actual exchange.
					AsyncRequest.setHeaderPasswordAuth(ChatServer.RABBITMQ_CLIENT, ChatServer.RABBITMQ_CLIENT_JP);

                    resultCode = conn.getResponseCode();

                    // Only a 200 reply has its body read; other statuses send an empty string.
                    if (200 == resultCode) {
                        responseString = getResponseString(conn);
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    if (conn != null) conn.disconnect();
                    e.printStackTrace();
                    responseString = null;
                    // An I/O failure is reported as 400 with a null response.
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
        Log.d(TAG, "onResult(", request_code, ",", resultCode);

        Bundle resultData = new Bundle();

        // Success means exactly status 200; the body is passed through untouched.
        resultData.putBoolean("success", 200 == resultCode);
        resultData.putInt("result_code", resultCode);
        resultData.putString("response", responseString);

        sendResult(TAG, target, request_code, resultCode, resultData);
    }
}
