/*
 * Gets a session token through the same server-time-then-secret chain as user creation, but the
 * secret uses only the jid and number. start checks both values and requests the server time.
 * MyReceiver derives the secret and calls startInternal, which posts the JSON on a new thread.
 * onResult saves the returned token in the app preferences and forwards status and extras to the
 * caller through sendResult.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateDalmemexSessionRequest extends AsyncRequest {
    private static final String TAG = "CreateDalmemexSessionRequest";

    static final String URL = ChatServer.GO_LANG_URL + "/v1/sessions";

    /**
     * Internal code for the server-time step; MyReceiver ignores results carrying any other code.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

    static class MyReceiver implements Receiver {

        private final Object mTarget;
        private final int mNextRequestCode;
        private final String mDalmemexNumber;
        private final String mJid;

        public MyReceiver(Object target, int nextRequestCode, String dalmemexNumber, String jid) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
            mDalmemexNumber = dalmemexNumber;
            mJid = jid;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String serverTime = data.getString("servertime");

                Log.d(TAG, "onReceiveResult(", resultCode, ",", serverTime, ")");

                // A 200 with an empty time becomes 404; other non-200 codes from the time lookup
                // pass through unchanged.
                if (200 == resultCode) {
                    if (!TextUtils.isEmpty(serverTime)) {
                        // Order is time, jid, number: "1500", "a@b" and "*9" give "1500a@b*9" as
                        // the token input.
                        String input = serverTime + mJid + mDalmemexNumber;
                        String secret = Token.getToken(input);
                        // Returning here keeps the server-time result from also being forwarded
                        // below.
                        startInternal(mTarget, mNextRequestCode, mDalmemexNumber, mJid, secret);
                        return;
                    } else {
                        resultCode = 404;
                    }
                }

                // Failures are forwarded with the caller's request code and the server-time data.
                AsyncRequest.sendResult(TAG, mTarget, mNextRequestCode, resultCode, data);
            }
        }
    }

    /**
     * Throws IllegalArgumentException for a null or empty number or jid before the payload is
     * initialised or any request is made.
     */
    public static void start(Payload payload, int requestCode, final String dalmemexNumber, final String jid) {

        if (TextUtils.isEmpty(dalmemexNumber) || TextUtils.isEmpty(jid))
            throw new IllegalArgumentException();

        Payload.init(payload, requestCode);

        GetServerTimeRequest.start(new MyReceiver(payload, requestCode, dalmemexNumber, jid), EVENT_GET_SERVER_TIME);
    }

    /**
     * Receiver variant with the same checks and chain, but without Payload.init.
     */
    static public void start(Receiver receiver, int requestCode, final String dalmemexNumber, final String jid) {

        if (TextUtils.isEmpty(dalmemexNumber) || TextUtils.isEmpty(jid))
            throw new IllegalArgumentException();

        GetServerTimeRequest.start(new MyReceiver(receiver, requestCode, dalmemexNumber, jid), EVENT_GET_SERVER_TIME);
    }

    static void startInternal(final Object target, final int requestCode, final String dalmemexNumber,
                              final String jid, final String secret) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                JSONObject json = new JSONObject();
                try {
                    json.put("dalmemex_number", dalmemexNumber);
                    json.put("jid", jid);
                    json.put("secret", secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String data = json.toString();
                Log.d(TAG, "data: dalmemex_number=", dalmemexNumber, " jid=", jid);
                final Bundle b = new Bundle();
                // The request's number is put in the extras before the call, so the caller gets it
                // on failure paths too.
                b.putString("dalmemex_number", dalmemexNumber);

                HttpsURLConnection connection = null;
                try {
                    URL url = new URL(URL);
                    connection = (HttpsURLConnection)getHttpsUrlConnection(url, "POST");
                    connection = (HttpsURLConnection) setPostRequestConfig(connection);

                    writePostData(connection, data);
                    int responseCode = connection.getResponseCode();
                    String response = "";

                    // For statuses outside 200/201 and 4xx, e.g. 503, no body is read and response
                    // stays "".
                    if (200 == responseCode || 201 == responseCode) {
                        response = getResponseString(connection);
                    } else if (responseCode >= 400 && responseCode < 500) {
                        response = getErrorString(connection);
                    }

                    // The connection is closed here on success, or in the catch when an exception
                    // leaves it open.
                    connection.disconnect();
                    onResult(target, requestCode, responseCode, response, b);

                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    // Any IOException, from opening the connection through reading, becomes result
                    // 400 with a null response.
                    onResult(target, requestCode, 400, null, b);
                }
            }
        })).start();
    }

    static void onResult(Object target, int requestCode, int responseCode, String response, Bundle extras) {
        Log.d(TAG, "code=", responseCode);

        extras.putInt("result_code", responseCode);
        extras.putString("response", response);

        // Only 200 and 201 look at the body; other codes go straight to sendResult with
        // result_code, response and dalmemex_number.
        switch (responseCode) {
            case 200:
            case 201:
            {
                // Unlike user creation, resp is always set for 200/201: it stays -1 for an empty
                // or unparsable body and becomes 200 only once a token is read.
                int resp = -1;
                if (!TextUtils.isEmpty(response)) {
                    Prefs c = MainApplication.getInstance().getConfig();
                    String token = "";
                    try {
                        JSONObject json = new JSONObject(response);
                        // The token is saved only when parsing succeeds; if the token key is
                        // missing, the stored value under dalmemex_a_t is left as it was.
                        token = json.getString("token");
                        resp = 200;
                        //key - value 저장하는 공간
                        c.putStringPrefs("dalmemex_a_t", token);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                extras.putInt("resp", resp);
            }
            break;
        }

        sendResult(TAG, target, requestCode, responseCode, extras);
    }

}
