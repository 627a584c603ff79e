/*
 * Fetches the forum categories under one parent over HTTPS on a new background thread and returns
 * the status code and body to the caller. start fills the query (offset is always 0), adds the
 * server base URL, and initialises the payload for the request code. startInternal then sends a
 * GET with the session's authorization header when one exists and reads either the body or the
 * error stream. onResult packs the code and text into a Bundle for sendResult.
 */
package com.dalmemex.request;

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

public class GetForumCategoriesRequest extends AsyncRequest {
    /**
     * Placeholders are filled in order parent, startId, offset, limit. For example parent 3,
     * startId 0, limit 20 gives "?parent_id=3&start_id=0&offset=0&limit=20".
     */
    private static final String URL = "/v1/forum/categories?parent_id=%d&start_id=%d&offset=%d&limit=%d";
    private static final String TAG = "GetForumCategoriesRequest";
    public GetForumCategoriesRequest() {
    }

    public static void start(Payload payload, int requestCode, int parent, int startId, int limit) {
        String url = String.format(URL, parent, startId, 0, limit);
        url = ChatServer.GO_LANG_URL + url;
        // The payload is initialised on the calling thread before the worker starts, so it is set
        // up before any result for this request code can be sent.
        Payload.init(payload, requestCode);
        startInternal(payload, requestCode, url);
    }

    private static void startInternal(final Object target, final int requestCode,
                                      final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", url);
                HttpsURLConnection urlConnection = null;
                try {
                    // The auth header is added only when a session exists and its authorization is
                    // non-empty; otherwise the request goes out without it.
                    urlConnection = (HttpsURLConnection) setPostRequestConfig(getHttpsUrlConnection(new URL(url), "GET"));
                    DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
                    if(null != dalmemexSession && !TextUtils.isEmpty(dalmemexSession.getAuthorization()))
                        addAuthHeader(urlConnection, dalmemexSession.getAuthorization());
                    // getResponseCode sends the request and blocks until the status arrives;
                    // network failures throw IOException into the catch below.
                    int result = urlConnection.getResponseCode();
                    String response;
                    // Only 200 reads the normal stream; every other status, including other 2xx
                    // codes, is read through getErrorString.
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
                    // I/O failures are reported as 400 with a null response, so the caller gets
                    // the same callback as for an HTTP error.
                    onResult(target, requestCode, HttpURLConnection.HTTP_BAD_REQUEST, null);
                }
            }
        }).start();
    }

    /**
     * Puts the code under "result_code" and the text (possibly null) under "response", and hands
     * them to sendResult tagged with this class's TAG.
     */
    static void onResult(Object target, int requestCode, int code, String response) {
        Log.d(TAG, "code=", code, " response=", response);

        Bundle result = new Bundle();
        result.putInt("result_code", code);
        result.putString("response", response);

        sendResult(TAG, target, requestCode, code, result);
    }
}
