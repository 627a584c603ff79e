/*
 * Loads one page of forum topics over HTTPS on a background thread and returns the status code and
 * body to the caller. start picks the path and extra query from the list type, builds the paging
 * and sort query, and initialises the payload. startInternal sends an authorised GET when a
 * session token exists and reads the body or error text. onResult wraps the result in a Bundle for
 * sendResult.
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
public class GetForumTopicsRequest extends AsyncRequest {
	private static final String TAG = "GetForumTopicsRequest";

	private static final String GENERAL_TOPICS_PATH = "/v1/forum/topics";
	private static final String HOT_TOPICS_PATH = "/v1/forum/hot_topics";
	private static final String MY_POSTS_PATH = "/v1/me/forum/topics";
	/**
	 * Filled in order start_id, offset, limit, sort_order; start always passes 0 for offset.
	 */
	private static final String BASIC_PARAMS = "?start_id=%d&offset=%d&limit=%d&sort_order=%s";
	private static final String CATEGORY_ID = "&category_id=%d";

	/**
	 * List type selectors for start; any other value makes start throw.
	 */
	public static final int GENERAL_TOPICS = 0;
	public static final int CATEGORY_TOPICS = 1;
	public static final int MY_TOPICS = 2;
	public static final int HOT_TOPICS = 10;

	private static final String DESC = "desc";
	private static final String ASC = "asc";

	/**
	 * Any sortOrder other than DESC_ORDER (1) produces "asc", not just ASC_ORDER.
	 */
	public static final int DESC_ORDER = 1;
	public static final int ASC_ORDER =  0;

	public GetForumTopicsRequest() {}

	/** Builds the topics URL for the given list type and loads it on a background thread.
	 *  The result (JSON string) is sent back with the requestCode.
	 */
	@SuppressLint("DefaultLocale")
	public static void start(Payload payload, int requestCode, int type,
							 int category_id, int lastId, int numTopics, int sortOrder) {

		String path;

		// Example: lastId 50, numTopics 20, DESC_ORDER gives
		// "?start_id=50&offset=0&limit=20&sort_order=desc".
		String queryParams = String.format(BASIC_PARAMS, lastId, 0, numTopics,
				((sortOrder == DESC_ORDER) ? DESC : ASC));

		switch (type) {
			case GENERAL_TOPICS:
				path = GENERAL_TOPICS_PATH;
				break;
			// Category topics share the general path and only add a filter. For example, category
			// 7 appends "&category_id=7".
			case CATEGORY_TOPICS:
				path = GENERAL_TOPICS_PATH;
				queryParams += String.format(CATEGORY_ID, category_id);
				break;
			case MY_TOPICS:
				path = MY_POSTS_PATH;
				break;
			case HOT_TOPICS:
				path= HOT_TOPICS_PATH;
				break;
			// The exception is thrown before Payload.init, so an unknown type starts no thread and
			// sends no result.
			default:
				throw new IllegalArgumentException("GetForumTopicsRequest.start: Unknown category " + type);
		}

		String url = ChatServer.GO_LANG_URL + path + queryParams;
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, url);
	}

	/**
	 * Passes -1 as category_id. It reaches the URL only when type is CATEGORY_TOPICS, and then the
	 * URL gets "&category_id=-1".
	 */
	public static void start(Payload payload, int requestCode, int type,
							 int lastId, int numTopics, int sortOrder) {
		start(payload, requestCode, type, -1, lastId, numTopics, sortOrder);
	}


	/** Starts thread that calls url for loading topics. */
	private static void startInternal(final Object target, final int requestCode,
									  final String url) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run(", requestCode, ") ", url);
				HttpsURLConnection urlConnection = null;
				try {
					// The Authorization header is set only for a non-null session with a non-empty
					// token.
					urlConnection = (HttpsURLConnection) setPostRequestConfig(getHttpsUrlConnection(new URL(url), "GET"));
					DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
					if(null != dalmemexSession && !TextUtils.isEmpty(dalmemexSession.getAuthorization()))
						addAuthHeader(urlConnection, dalmemexSession.getAuthorization());
					// Blocks the worker thread until the server answers; I/O errors go to the
					// catch.
					int result = urlConnection.getResponseCode();
					String response;
					// Any status except 200 has its body taken from the error stream.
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
					// Connection or read failures are reported as 400 with a null response.
					onResult(target, requestCode, HttpURLConnection.HTTP_BAD_REQUEST, null);
				}
			}
		}).start();
	}

	/**
	 * Result keys are "result_code" and "response"; the response is null after an I/O failure.
	 */
	static void onResult(Object target, int requestCode, int code, String response) {
		Log.d(TAG, "code=", code, " response=", response);

		Bundle result = new Bundle();
		result.putInt("result_code", code);
		result.putString("response", response);

		sendResult(TAG, target, requestCode, code, result);
	}
}
