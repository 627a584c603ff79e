/*
 * Loads a page of comments for one forum topic over HTTPS on a background thread and returns the
 * status code and body to the caller. start fills the topic id, limit, start id and sort order
 * into a full URL and initialises the payload. startInternal sends an authorised GET when a
 * session token exists and reads the body or error stream. onResult sends a Bundle through
 * sendResult.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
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

public class GetForumsCommentRequest extends AsyncRequest {

	private static final String TAG = "GetForumsCommentRequest";
	/**
	 * Placeholders are, in order, topicId, limit, startId and sort. The int topicId is printed by
	 * %s as plain decimal, so topicId 12, limit 10, startId 0, DESC gives
	 * "/v1/forum/topics/12/comments?limit=10&start_id=0&sort_order=desc".
	 */
	private static String URL = ChatServer.GO_LANG_URL+"/v1/forum/topics/%s/comments?limit=%d&start_id=%d&sort_order=%s";
	/**
	 * Any sortOrder other than DESC_ORDER (1) gives "asc".
	 */
	public static final int DESC_ORDER = 1;
	public static final int ASC_ORDER =  0;

	public GetForumsCommentRequest() {
	}
	/** Loads the comments of a topic
	 */
	@SuppressLint("DefaultLocale")
    public static void start(final Context c, Payload payload, final int requestCode, int topicId, int limit, int startId, int sortOrder) {

		String url = String.format(URL, topicId, limit, startId, (sortOrder == DESC_ORDER) ? "desc" : "asc");

		// Initialised before the worker thread is started, so it precedes any callback for this
		// request code.
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, url);
	}

	/** Starts thread that calls url for loading comments. */
	private static void startInternal(final Object target, final int requestCode,
			final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run(", requestCode, ") ", url);
				HttpsURLConnection urlConnection = null;
				try {
					// The header is added only when a session exists with a non-empty
					// authorization.
					urlConnection = (HttpsURLConnection) setPostRequestConfig(getHttpsUrlConnection(new URL(url), "GET"));
					DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
					if(null != dalmemexSession && !TextUtils.isEmpty(dalmemexSession.getAuthorization()))
						addAuthHeader(urlConnection, dalmemexSession.getAuthorization());
					int result = urlConnection.getResponseCode();
					String response;
					// Only 200 reads the response body; other statuses read the error stream.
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
					// I/O failures surface as 400 with a null response.
					onResult(target, requestCode, HttpURLConnection.HTTP_BAD_REQUEST, null);
				}
			}
		}).start();
	}

	/**
	 * Delivers "result_code" and "response" (null on failure) via sendResult.
	 */
	static void onResult(Object target, int requestCode, int code, String response) {
		Log.d(TAG, "code=", code, " response=", response);

		Bundle result = new Bundle();
		result.putInt("result_code", code);
		result.putString("response", response);

		sendResult(TAG, target, requestCode, code, result);
	}
}
