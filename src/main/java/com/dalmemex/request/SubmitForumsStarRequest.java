/*
 * Stars or unstars a forum topic by sending PUT or DELETE, with no body, to the topic's star
 * endpoint. start fills the topic id into the URL and registers the payload. The worker thread
 * attaches the session authorization when present, reads the reply, and passes status and text to
 * onResult, which bundles them for sendResult.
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
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SubmitForumsStarRequest extends AsyncRequest {

	private static final String TAG = "SubmitForumsStarRequest";
	/**
	 * %d prints the int id in decimal, so id 7 gives ".../v1/forum/topics/7/star".
	 */
	private static String URL = ChatServer.GO_LANG_URL + "/v1/forum/topics/%d/star";
	
	@SuppressLint("DefaultLocale")
	public static void start(Payload payload, int requestCode, int id, boolean isStar) {
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, String.format(URL, id), isStar);
	}
	
	private static void startInternal(final Object target, final int requestCode, final String url,
			final boolean isStar) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				
				HttpsURLConnection connection = null;
				try {
					
					Log.d(TAG, "url = " + url);
					// isStar true sends PUT and false sends DELETE. The same setPostRequestConfig
					// helper is applied to both methods.
					connection = (HttpsURLConnection) setPostRequestConfig(
							(HttpsURLConnection) getHttpsUrlConnection(new URL(url), 
									isStar ? "PUT" : "DELETE"));
					DalmemexSession session = DalmemexSessionManager.getInstance().getDalmemexSession();
					if (session != null && !TextUtils.isEmpty(session.getAuthorization())) {
						addAuthHeader(connection, session.getAuthorization());
					}
					
					// No body is written. getResponseCode itself sends the request and waits for
					// the status.
					int code = connection.getResponseCode();
					// Both 200 and 201 read the normal stream. Every other status reads the error
					// stream, so the server's message still reaches the caller.
					String response = code == 200 || code == 201 ? 
							getResponseString(connection) : getErrorString(connection);
					connection.disconnect();
					SubmitForumsStarRequest.onResult(target, requestCode, code, response);
				} catch (IOException e) {
					e.printStackTrace();
					if (connection != null) {
						connection.disconnect();
					}
					// An IOException becomes 400 with a null response, whether the request was a
					// star or an unstar.
					SubmitForumsStarRequest.onResult(target, requestCode, 400, null);
				}
			}
		}).start();
	}
	
	static void onResult(Object target, final int requestCode, int code, String response) {

		Log.d(TAG, "code=", code, " response=", response);
		Bundle b = new Bundle();
		b.putInt("result_code", code);
		b.putString("response", response);

		sendResult(TAG, target, requestCode, code, b);
	}
}
