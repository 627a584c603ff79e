/*
 * Loads a single forum topic by numeric id over HTTPS on a background thread and returns the
 * status code and body to the caller. start formats the id into the URL and initialises the
 * payload. startInternal sends a GET, with the session authorization header only when a token
 * exists. It reads the body for 200 and the error stream otherwise, and onResult forwards both in
 * a Bundle through sendResult.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.DalmemexSessionManager.DalmemexSession;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

@SuppressWarnings("deprecation")
public class GetForumsTopicByIdRequest extends AsyncRequest {
	private static final String TAG = "GetForumsTopicByIdRequest";
	/**
	 * Example: topicId 42 gives the base URL followed by "/v1/forum/topics/42".
	 */
	private static String URL = ChatServer.GO_LANG_URL+"/v1/forum/topics/%d";

	public GetForumsTopicByIdRequest() {
	}

	/** Loads a single topic by its id
	 */
	@SuppressLint("DefaultLocale")
    public static void start(Payload payload, final int requestCode, int topicId) {

		String url = String.format(URL, topicId);
		// The payload is set up on the caller's thread before the worker starts.
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, url);
	}

	/** Starts thread that calls url for loading the topic. */
	private static void startInternal(final Object target, final int requestCode,
			final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run(", requestCode, ") ", url);
				HttpsURLConnection urlConnection = null;
				try {
					// Without a session or with an empty authorization, the GET is sent with no
					// auth header.
					urlConnection = (HttpsURLConnection) setPostRequestConfig(getHttpsUrlConnection(new URL(url), "GET"));
					DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
					if(null != dalmemexSession && !TextUtils.isEmpty(dalmemexSession.getAuthorization()))
						addAuthHeader(urlConnection, dalmemexSession.getAuthorization());
					// Blocks until the server responds; connection errors are thrown into the
					// catch.
					int result = urlConnection.getResponseCode();
					String response;
					if (result == HttpURLConnection.HTTP_OK) {
						// Only 200 reads the normal stream; every other status reads the error
						// body.
						response = getResponseString(urlConnection);
					} else {
						response = getErrorString(urlConnection);
					}
					urlConnection.disconnect();
					onResult(target, requestCode, result, response);
				} catch (IOException e) {
					e.printStackTrace();
					if (urlConnection != null) {
						urlConnection.disconnect();
					}
					// I/O failures are reported as 400 with a null response, matching the
					// HTTP-error callback.
					onResult(target, requestCode, HttpURLConnection.HTTP_BAD_REQUEST, null);
				}
			}
		}).start();
	}

	/**
	 * The Bundle holds "result_code" and "response" for the caller.
	 */
	static void onResult(Object target, int requestCode, int code, String response) {
		Log.d(TAG, "code=", code, " response=", response);

		Bundle result = new Bundle();
		result.putInt("result_code", code);
		result.putString("response", response);

		sendResult(TAG, target, requestCode, code, result);
	}
}
