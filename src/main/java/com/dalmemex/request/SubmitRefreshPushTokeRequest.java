/*
 * Sends the device's push token to the edge server as an HTTP PUT on a background thread, then
 * reports the outcome to the caller. start checks the token and registers the payload.
 * startInternal builds the URL and JSON body from the current account's access token and performs
 * the request. onResult packs the status and response into a Bundle, stores the token locally on
 * success and hands the Bundle to sendResult. Both a completed request and an IOException end in
 * one onResult call.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.util.JsonObjectBuilder;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class SubmitRefreshPushTokeRequest extends AsyncRequest {

	/**
	 * Built once in the static block below; with USE_HEADER false it ends in "/v1/sessions/", so
	 * the access token can be appended directly as the last path segment.
	 */
	private static String URL = ChatServer.EDGE_URL;

	private static final String URL_SUFFIX = "/v1/sessions";
	private static final String URL_SUFFIX_END_WITH_ACCESS_TOKEN = "/v1/sessions/";
	
	/**
	 * Chooses where the access token travels: false puts it in the URL path, true adds it to the
	 * JSON body instead and uses the suffix without a trailing slash.
	 */
	private static boolean USE_HEADER = false;

	static {
		if (!USE_HEADER) {
			URL += URL_SUFFIX_END_WITH_ACCESS_TOKEN;
		} else {
			URL += URL_SUFFIX;
		}
	}

	private static final String PUSH_TOKEN = "push_token";
	private static final String ACCESS_TOKEN = "access_token";
	

	private static final String TAG = "SubmitRefreshPushTokeRequest";

	public static void start(Payload payload, final int requestCode,
			final String pushToken) {
		// A null or empty token is rejected on the caller's thread, before any thread is started.
		if (TextUtils.isEmpty(pushToken)) {
			throw new IllegalArgumentException();
		}

		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, pushToken);
	}

	private static void startInternal(final Object target, final int requestCode,
			final String pushToken) {
		new Thread(new Runnable() {

			@Override
			public void run() {

				// Read on the worker thread at send time, so the token used is whichever one the
				// account holds when the request actually runs.
				String access_token = AccountManager.getInstance()
						.getAccountInfo().getUserToken().getAccessToken();

				String url = null;

				if (!USE_HEADER) {
					url = URL + access_token;
				} else {
					url = null;
				}

				Log.d(TAG, "run(", requestCode, ") ", url);
				
				// param carries the push token through to onResult, which reads it back to store
				// it once the server accepts the request.
				Bundle param = new Bundle();
				param.putString(PUSH_TOKEN, pushToken);

				JsonObjectBuilder json = new JsonObjectBuilder();
				json.putString(PUSH_TOKEN, pushToken);
				
				if(USE_HEADER){
					json.putString(ACCESS_TOKEN, access_token);
				}

				String data = json.build().toString();
				Log.d(TAG, "data = ", data);
				// 400 is the default status, so a failure before the response code is read counts
				// as a client error.
				int resultCode = 400;
				String response = null;
				URLConnection conn = null;

				try {
					URL url2 = new URL(url);

					conn = setPostRequestConfig(getUrlConnection(url2, "PUT"));
					writePostData(conn, data);
					resultCode = getResponseCode(conn);

					// Any 2xx or 3xx status reads the normal body; 4xx and 5xx read the error
					// stream instead.
					if (resultCode >= HttpURLConnection.HTTP_OK && resultCode < HttpURLConnection.HTTP_BAD_REQUEST) {
						response = getResponseString(conn);
					} else {
						response = getErrorString(conn);
					}

					disconnect(conn);
					onResult(target, requestCode, resultCode, response, param);
					
				} catch (IOException e) {
					e.printStackTrace();
					if (conn != null) {
						disconnect(conn);
					}
					// An I/O failure is reported as status 400 with no body, which onResult treats
					// as failure, so the token is not stored.
					onResult(target, requestCode, 400, null, param);
				}
			}
		}).start();
	}

	private static void onResult(final Object target, final int requestCode,
			final int resultCode, final String response, Bundle param) {
		Log.d(TAG, "code=", resultCode, " response=", response);

		param.putInt("result_code", resultCode);
		param.putString("response", response);

		// Same success range as the request: for example 204 stores the token locally, 401 does
		// not.
		if (resultCode >= HttpURLConnection.HTTP_OK && resultCode < HttpURLConnection.HTTP_BAD_REQUEST) {
			// save push token id
			GcmUtils.storeRegistrationId(MainApplication.getInstance(),
					param.getString(PUSH_TOKEN));
		}
		
		sendResult(TAG, target, requestCode, resultCode, param);
	}

}
