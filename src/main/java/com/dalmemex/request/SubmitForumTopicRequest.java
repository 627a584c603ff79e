/*
 * Creates a forum topic by POSTing JSON built from a title, content, attachment ids and content
 * items. start serializes a ForumTopic with toServerJson, registers the payload, and hands the
 * body to a new worker thread. The thread configures the connection, adds the session
 * authorization when there is one, writes the body and reads the reply. onResult then wraps the
 * status code and reply text in a Bundle and gives it to sendResult.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.controller.DalmemexSessionManager.DalmemexSession;
import com.dalmemex.client.forums.data.ForumTopic;
import com.dalmemex.client.forums.data.ForumTopic.Content;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SubmitForumTopicRequest extends AsyncRequest {
	private static final String TAG = "SubmitForumTopicRequest";
	private static final String URL = ChatServer.GO_LANG_URL + "/v1/forum/topics";
	@SuppressLint("DefaultLocale")
	public static void start(Payload payload, 
					         int requestCode, 
					         String title, 
					         String content, 
					         int[] attachmentId, 
					         Content[] mstContent) {

		ForumTopic data = new ForumTopic(title, content, attachmentId, mstContent);
		String jsonStr = data.toServerJson();
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, jsonStr, URL);
	}

	/**
	 * All network work happens on the new thread, so start returns at once and the result arrives
	 * later through onResult.
	 */
	private static void startInternal(final Object target, final int requestCode, 
			final String body, final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpsURLConnection connection = null;
				try {
					Log.d(TAG, "url = " + url);
					// Configuration and the auth header must be applied before writePostData.
					// HttpURLConnection no longer accepts request properties once the output is
					// written and the connection is made.
					connection = (HttpsURLConnection) setPostRequestConfig(
							(HttpsURLConnection) getHttpsUrlConnection(new URL(url), "POST"));
					DalmemexSession session = DalmemexSessionManager.getInstance().getDalmemexSession();
					// If there is no session or its authorization is empty, the topic is posted
					// without an auth header.
					if (session != null && !TextUtils.isEmpty(session.getAuthorization())) {
						addAuthHeader(connection, session.getAuthorization());
					}
					
					Log.d(TAG, "body: " + body);
					writePostData(connection, body);
					int code = connection.getResponseCode();
					// Only 200 is read from the normal stream. Other statuses read the error
					// stream, so the server's message still reaches the caller.
					String response = code == 200 ? 
							getResponseString(connection) : getErrorString(connection);
					connection.disconnect();
					SubmitForumTopicRequest.onResult(target, requestCode, code, response);
				} catch (IOException e) {
					e.printStackTrace();
					if (connection != null) {
						connection.disconnect();
					}
					// An IOException becomes status 400 with a null response. A null response is
					// the only thing that tells it apart from a real 400 reply.
					SubmitForumTopicRequest.onResult(target, requestCode, 400, null);
				}
			}
		}).start();
	}

	/**
	 * The status is passed through unchanged. Unlike the force-update request, no success flag is
	 * added.
	 */
	static void onResult(Object target, final int requestCode, int code, String response) {

		Log.d(TAG, "code=", code, " response=", response);
		Bundle b = new Bundle();
		b.putInt("result_code", code);
		b.putString("response", response);

		sendResult(TAG, target, requestCode, code, b);
	}
}
