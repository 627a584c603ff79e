/*
 * Registers a new chat account in two steps. start asks GetServerTimeRequest for the server time.
 * On a 200 reply with a time, MyReceiver builds the POST body from GetJidUtils for that time and
 * calls startInternal. startInternal posts the body to URL on a new thread and passes the status
 * and text to onResult. onResult reads user, password and domain from a JSON object whose "resp"
 * is 202, then reports through sendResult under the caller's request code.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GetJidUtils;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class GetNewJidRequestNew extends AsyncRequest {
	private static final String TAG = "GetNewJidRequest";
	static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/reg";
    /**
     * Request code used for the server-time step; MyReceiver ignores replies under any other code.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

	private static class MyReceiver implements	AsyncRequest.Receiver {
        private final Object mTarget;
        private final int mNextRequestCode;

		public MyReceiver(Object target, int nextRequestCode) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
		}

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                final String server_time = resultData.getString("servertime");

                Log.d(TAG, "onReceiveResult(", resultCode, ",", server_time, ")");

				// A 200 with an empty time becomes 404; other codes are forwarded unchanged with
				// the server-time bundle.
				if (200 == resultCode) {
					if (!TextUtils.isEmpty(server_time)) {
						// GetJidUtils is built from the server time and supplies the POST body, so
						// this step needs a time from this reply or from GetServerTimeRequest's
						// cache.
						GetJidUtils j = GetJidUtils.getInstance(server_time);
						startInternal(mTarget, mNextRequestCode,
								server_time,
								j.getDataString());
						return;
					} else {
						resultCode = 404;
					}
				}
                sendResult(TAG, mTarget, mNextRequestCode, resultCode, resultData);
            }
        }

    }

	@SuppressLint("DefaultLocale")
	public static void start(Context context, Payload payload, int next_request_code) {
		// Prepares the payload before the server-time request can deliver anything.
		Payload.init(payload, next_request_code);
        GetServerTimeRequest.start(new MyReceiver(payload, next_request_code), EVENT_GET_SERVER_TIME);
    }

	@SuppressLint("DefaultLocale")
	public static void start(Context context,
                             Receiver receiver, int next_request_code) {
        // Same flow as the Payload overload, without Payload.init.
        GetServerTimeRequest.start(new MyReceiver(receiver, next_request_code), EVENT_GET_SERVER_TIME);
	}

	static void startInternal(final Object target,
                                        final int request_code,
                                        final String server_digest,
                                        final String data) {
		// Runs the HTTP exchange on its own thread, so onResult and sendResult run on that thread
		// and not on the caller's.
		new Thread(new Runnable() {
			public void run(){
                Log.d(TAG, "run(", request_code, ") ", URL);
				Log.d(TAG, "data = " + data);
				// The default status applies only if no status is read.
				int resultCode = 400;
				String responseString = "";
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) AsyncRequest.getHttpUrlConnection(new URL(URL), "POST");
                    conn = (HttpURLConnection) AsyncRequest.setPostRequestConfig(conn);

                    AsyncRequest.writePostData(conn, data);

                    resultCode = conn.getResponseCode();

                    if (200 == resultCode) {
                        // The body is read only on 200; other statuses pass an empty string, and
                        // onResult skips parsing for them.
                        responseString = getResponseString(conn);
                    }
                    conn.disconnect();
                } catch (IOException e) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    e.printStackTrace();
                    // An I/O failure is reported as 400 with a null response.
                    responseString = null;
                    resultCode = 400;
                }

                onResult(target, request_code, resultCode, responseString);
			}
		}).start();
    }

    // Handler
    static void onResult(Object target,
                                    int request_code,
                                    int resultCode,
                                    String responseString) {
        Log.i(TAG, "onResult(", request_code, ",", resultCode);
        Log.d(TAG, responseString, ")");
		Bundle resultData = new Bundle();

        if (200 == resultCode) {
			String PW = null;
			String DOMAIN = null;
			String USER = null;
			try {
				// Any exception while reading the JSON, such as a "resp" that is not an integer,
				// becomes 404 in the catch below.
				JSONObject json = JsonHelper.stringToJSONObject(responseString);
				if (json.has("resp")) {
					// Only resp 202 yields credentials. 400, 402 and 500 set 404 directly. Any
					// other resp value, or a missing one, leaves the fields null, so the empty
					// check below also gives 404.
					if (202 == json.getInt("resp")) {
						if (json.has("jid") && json.has("pass")) {
							String JID = json.getString("jid");
							PW = json.getString("pass");
							if (!TextUtils.isEmpty(JID) && JID.contains("@")) {
								// The first piece becomes USER and the second DOMAIN.
								String[] j = JID.split("@");
								USER = j[0];
								DOMAIN = j[1];
							}
							Log.d(TAG, "JID=", JID, ",USER=", USER, ",DOMAIN=", DOMAIN);
						}
					} else if (400 == json.getInt("resp") || 402 == json.getInt("resp") || 500 == json.getInt("resp")) {
						Log.d(TAG, "resp = " + json.getInt("resp"));
						resultCode = 404;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				resultCode = 404;
			}

			// A 200 reply counts as success only when user, domain and password are all non-empty.
			if (TextUtils.isEmpty(USER) || TextUtils.isEmpty(DOMAIN) || TextUtils.isEmpty(PW)) {
				resultCode = 404;
			} else {
                resultData.putString("avjvVZkP34KpTupX", USER);
                resultData.putString("kxQQBv8YND6HNecu", PW);
                resultData.putString("VuNZei9fP8tjpnaV", DOMAIN);
            }
        }

        // These three entries are added for every outcome, failures included.
        resultData.putBoolean("success", 200 == resultCode);
        resultData.putInt("result_code", resultCode);
        resultData.putString("response", responseString);

        sendResult(TAG, target, request_code, resultCode, resultData);
    }
}
