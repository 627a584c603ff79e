/*
 * Fetches the game centre listing over HTTPS on a background thread and returns the outcome to the
 * caller. start appends the app's channel id and the device JID to a fixed Android query and
 * initialises the payload. startInternal sends a GET with the session authorization when present
 * and reads the body or error text. onResult also adds a "success" flag, which the other requests
 * here lack.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.DalmemexSessionManager.DalmemexSession;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class GetGameCenterRequest extends AsyncRequest {
	private static final String TAG = "GetGameCenterRequest";
	/**
	 * Already carries "?os=android", so start appends its extra parameters with "&".
	 */
	public static final String RELATIVE_URL = "/v1/game_center?os=android";
	/**
	 * Public and not final: reassigning it changes the base for every later start call.
	 */
	public static String URL = ChatServer.GO_LANG_URL+RELATIVE_URL;

	public GetGameCenterRequest() {}

	@SuppressLint("DefaultLocale")
	public static void start(Payload payload, final int requestCode) {
		// The channel and JID are appended as given, without encoding here. An example result is
		// "...?os=android&channel=<id>&jid=<jid>".
		String btarkey = "&channel="+ Helper.getChannelId(MainApplication.getInstance());
		String jid=MainApplication.getInstance().getJidManager().getDeviceJID();
		String url = String.format(URL+btarkey+"&jid="+jid);

		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, url);
	}

	private static void startInternal(final Object target, final int requestCode,
			final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run(", requestCode, ")", url);
				HttpsURLConnection urlConnection = null;
				try {

					// The Authorization header is set only when a session with a non-empty token
					// exists.
					urlConnection = (HttpsURLConnection) setPostRequestConfig(getHttpsUrlConnection(new URL(url), "GET"));
					DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
					if(null != dalmemexSession && !TextUtils.isEmpty(dalmemexSession.getAuthorization()))
						addAuthHeader(urlConnection, dalmemexSession.getAuthorization());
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
					if (urlConnection != null)
						urlConnection.disconnect();
					// Connection or read failures are reported as 400 with a null response.
					onResult(target, requestCode, HttpURLConnection.HTTP_BAD_REQUEST, null);
				}
			}
		}).start();
	}

	static void onResult(Object target, int requestCode, int code, String response) {
		// Logs the request code and status at info level, and the response body separately at
		// debug level.
		Log.i(TAG, "onResult(", requestCode, ",", code);
		Log.d(TAG, response, ")");

		Bundle result = new Bundle();
		// "success" is true only for status 200; any other code, including the 400 used for I/O
		// failures, gives false.
		result.putBoolean("success", HttpURLConnection.HTTP_OK == code);
		result.putInt("result_code", code);
		result.putString("response", response);

		sendResult(TAG, target, requestCode, code, result);
	}
}
