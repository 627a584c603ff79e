/*
 * Posts a comment on a forum topic. start puts the topic id into the URL template, wraps the text
 * in a ForumMessage JSON body and registers the payload. The worker thread sends the POST with the
 * session authorization when available and reads either the reply or the error stream. onResult
 * wraps the status code and text in a Bundle for sendResult.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.DalmemexSessionManager.DalmemexSession;
import com.dalmemex.client.forums.data.ForumMessage;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SubmitForumsCommentRequest extends AsyncRequest {

	private static final String TAG = "SubmitForumsCommentRequest";
	/**
	 * The id is an int but the template uses %s, so String.format prints it in decimal. Id 42
	 * gives ".../v1/forum/topics/42/comments".
	 */
	private static String URL = ChatServer.GO_LANG_URL + "/v1/forum/topics/%s/comments";

	@SuppressLint("DefaultLocale")
	public static void start(Context context, Payload payload, int requestCode, int id, String body) {
		Payload.init(payload, requestCode);
		String json = new ForumMessage(body).toServerJson();
		startInternal(payload, requestCode, json, String.format(URL, id));
	}
	
	private static void startInternal(final Object target, final int requestCode, final String body,
			final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty JSON body is answered with 400 and a null response without opening a
				// connection. The check runs on the worker thread, so even this result arrives
				// asynchronously.
				if (TextUtils.isEmpty(body)) {
					SubmitForumsCommentRequest.onResult(target, requestCode, 400, null);
					return;
				}
				HttpsURLConnection connection = null;
				try {
					
					Log.d(TAG, "url = " + url + " body = " + body);
					connection = (HttpsURLConnection) setPostRequestConfig(
							(HttpsURLConnection) getHttpsUrlConnection(new URL(url), "POST"));
					DalmemexSession session = DalmemexSessionManager.getInstance().getDalmemexSession();
					if (session != null && !TextUtils.isEmpty(session.getAuthorization())) {
						addAuthHeader(connection, session.getAuthorization());
					}
					
					// The body has to be written before getResponseCode, because asking for the
					// status sends the request.
					writePostData(connection, body);
					int code = connection.getResponseCode();
					// Only 200 reads the normal stream. Other statuses read the error stream so
					// the server's explanation is passed on.
					String response = code == 200 ? getResponseString(connection) : getErrorString(connection);
					connection.disconnect();
					SubmitForumsCommentRequest.onResult(target, requestCode, code, response);
				} catch (IOException e) {
					e.printStackTrace();
					if (connection != null) {
						connection.disconnect();
					}
					// I/O failures are folded into status 400 with a null response.
					SubmitForumsCommentRequest.onResult(target, requestCode, 400, null);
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
