/*
 * Fetches one user's profile by id over HTTPS on a background thread and returns the status and
 * body through sendResult. Unlike the other forum requests, it adds no session authorization
 * header and skips setPostRequestConfig. It also builds the URL inside the worker thread and calls
 * connect explicitly. onResult packs the code and text into a Bundle.
 */
package com.dalmemex.request;

import android.os.Bundle;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetForumUserRequest extends AsyncRequest {
	private static final String TAG = "GetForumUserRequest";

	/**
	 * %s inserts userId as given, with no encoding here; a null id becomes the text "null".
	 */
	static final String URL = ChatServer.GO_LANG_URL+"/v1/users/%s";

	public GetForumUserRequest() {}

	public static void start(Payload payload, final int requestCode, String userId) {
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, userId);
	}

	private static void startInternal(final Object target, final int requestCode, final String userId) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = String.format(URL, userId);
				Log.d(TAG, "run(", requestCode, ") ", url);
				HttpsURLConnection urlConnection = null;
				try {
					urlConnection =
							(HttpsURLConnection) getHttpsUrlConnection(new URL(url), "GET");
					// Opens the connection before the status is read, which otherwise happens
					// implicitly in getResponseCode.
					urlConnection.connect();
					int result = urlConnection.getResponseCode();

					String response;
					// Only 200 reads the normal stream; other statuses read the error body.
					if (result == HttpURLConnection.HTTP_OK) {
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
					// Any IOException is reported as 400 with a null response.
					onResult(target, requestCode, HttpURLConnection.HTTP_BAD_REQUEST, null);
				}
			}
		}).start();
	}

	static void onResult(Object target, int requestCode, int code, String response) {
		Log.d(TAG, "code=", code, " response=", response);

		Bundle result = new Bundle();
		result.putInt("result_code", code);
		result.putString("response", response);

		sendResult(TAG, target, requestCode, code, result);
	}
}
