/*
 * Both start overloads check that the id, number and jid are non-empty, then ask
 * GetServerTimeRequest for the time under a private request code. MyReceiver handles that reply:
 * it turns the time, jid and number into a secret with Token.getToken and hands off to
 * startInternal. startInternal sends the POST on its own thread and passes the status and body to
 * onResult. onResult saves the returned id and number in the app preferences and reports to the
 * caller through sendResult. Time-lookup failures and HTTP results reach the caller under the
 * caller's own request code.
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

/**
 * Registers a user: fetches the server time first, derives a secret from it, then posts dalmemex
 * number, id, jid and secret to the users endpoint on a worker thread.
 */
public class CreateDalmemexIdRequest extends AsyncRequest {
    private static final String TAG = "CreateDalmemexIdRequest";

    /**
     * Users endpoint, built on ChatServer.GO_LANG_URL so it follows whatever base the chat server
     * class defines.
     */
    static final String URL = ChatServer.GO_LANG_URL + "/v1/users";

    /**
     * Private request code for the server-time step; MyReceiver acts only on results carrying it,
     * so a result with any other code is dropped and never reaches the caller.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

    /**
     * Keeps the caller's target, request code and identifiers while the server-time request is in
     * flight, then continues the registration from its callback.
     */
    static class MyReceiver implements Receiver {

        private final Object mTarget;
        /**
         * Request code the caller's result is delivered under; the server-time step uses
         * EVENT_GET_SERVER_TIME instead.
         */
        private final int mNextRequestCode;
        private final String mDalmemexNumber;
        private final String mDalmemexId;
        private final String mJid;

        public MyReceiver(Object target, int nextRequestCode, String dalmemexId, String dalmemexNumber, String jid) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
            mDalmemexId = dalmemexId;
            mDalmemexNumber = dalmemexNumber;
            mJid = jid;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String serverTime = data.getString("servertime");

                Log.d(TAG, "onReceiveResult(", resultCode, ",", serverTime, ")");

                // Only a 200 with a non-empty time continues. A 200 with an empty time is turned
                // into 404, and any other code from the time lookup, such as 500, is forwarded
                // unchanged.
                if (200 == resultCode) {
                    if (!TextUtils.isEmpty(serverTime)) {
                        // The secret input is plain concatenation of time, jid and number in that
                        // order, so time "1500", jid "a@b" and number "*9" give "1500a@b*9";
                        // reordering the parts changes the secret.
                        String input = serverTime + mJid + mDalmemexNumber;
                        String secret = Token.getToken(input);
                        // The return skips the failure forward below, so on this path the caller
                        // hears only from onResult and never gets the server-time result.
                        startInternal(mTarget, mNextRequestCode, mDalmemexNumber, mDalmemexId, mJid, secret);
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
     * Both overloads throw IllegalArgumentException on a null or empty id, number or jid before
     * any request starts; this one also runs Payload.init first.
     */
    public static void start(Payload payload, int requestCode, final String dalmemexId, final String dalmemexNumber, final String jid) {

        if (TextUtils.isEmpty(dalmemexId) || TextUtils.isEmpty(dalmemexNumber) || TextUtils.isEmpty(jid))
            throw new IllegalArgumentException();

        Payload.init(payload, requestCode);

        GetServerTimeRequest.start(new MyReceiver(payload, requestCode, dalmemexId, dalmemexNumber, jid), EVENT_GET_SERVER_TIME);
    }

    /**
     * Receiver variant: same checks and flow, but the target is the receiver and Payload.init is
     * not called.
     */
    static public void start(Receiver receiver, int requestCode, final String dalmemexId, final String dalmemexNumber, final String jid) {

        if (TextUtils.isEmpty(dalmemexId) || TextUtils.isEmpty(dalmemexNumber) || TextUtils.isEmpty(jid))
            throw new IllegalArgumentException();

        GetServerTimeRequest.start(new MyReceiver(receiver, requestCode, dalmemexId, dalmemexNumber, jid), EVENT_GET_SERVER_TIME);
    }

    /**
     * Parameter order here is number then id, the reverse of start; swapping them at a call site
     * would send each value under the other's JSON key.
     */
    static void startInternal(final Object target, final int requestCode, final String dalmemexNumber, final String dalmemexId,
                              final String jid, final String secret) {

        (new Thread(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);

                JSONObject json = new JSONObject();

                try {
                    json.put("dalmemex_number", dalmemexNumber);
                    json.put("dalmemex_id", dalmemexId);
                    json.put("jid", jid);
                    json.put("secret", secret);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String data = json.toString();

                Log.d(TAG, "data: dalmemex_number=", dalmemexNumber, " dalmemex_id=", dalmemexId, " jid=", jid);

                // The request's number goes into the extras up front so the caller sees it even on
                // failure; onResult may overwrite it with the number the server returns.
                final Bundle b = new Bundle();
                b.putString("dalmemex_number", dalmemexNumber);

                try {
                    URL url = new URL(URL);
                    HttpsURLConnection connection = (HttpsURLConnection)getHttpsUrlConnection(url, "POST");
                    int responseCode;
                    String response = "";
                    try {
                        connection = (HttpsURLConnection)setPostRequestConfig(connection);

                        writePostData(connection, data);
                        responseCode = connection.getResponseCode();

                        // The body is read only for 200/201 and the error body only for 4xx; any
                        // other status, e.g. 500, leaves response as "" and onResult just forwards
                        // the code.
                        if (200 == responseCode || 201 == responseCode) {
                            response = getResponseString(connection);
                        } else if (responseCode >= 400 && responseCode < 500) {
                            response = getErrorString(connection);
                        }
                    } finally {
                        // The finally disconnects even when writing or reading throws; that
                        // IOException then reaches the outer catch.
                        connection.disconnect();
                    }

                    onResult(target, requestCode, responseCode, response, b);

                } catch (IOException e) {
                    e.printStackTrace();
                    // Transport failures are reported as 400 with a null response, so by code
                    // alone they look like a 400 from the server.
                    onResult(target, requestCode, 400, null, b);
                }
            }
        })).start();
    }

    /**
     * Extras always carry result_code and response; only a 200 or 201 with a body also gets resp,
     * dalmemex_id and dalmemex_number.
     */
    static void onResult(Object target, int requestCode, int responseCode, String response, Bundle extras) {

        Log.d(TAG, "code=", responseCode, " response=", response);
        extras.putInt("result_code", responseCode);
        extras.putString("response", response);

        switch (responseCode) {
            case 200:
            case 201:
            {
                // Stays -1 unless both dalmemex_id and dalmemex_number parse.
                int resp = -1;

                if (!TextUtils.isEmpty(response)) {

                    Prefs c = MainApplication.getInstance().getConfig();
                    String dalmemexId = "";
                    String dalmemexNumber = "";

                    try {
                        JSONObject json = new JSONObject(response);
                        // If dalmemex_id parses but dalmemex_number is missing, the exception
                        // skips the preference writes, yet the extras still get the parsed id, an
                        // empty number and resp -1.
                        dalmemexId = json.getString("dalmemex_id");
                        dalmemexNumber = json.getString("dalmemex_number");
                        resp = 200;

                        //key - value 저장하는 공간
                        c.putStringPrefs("dalmemex_id", dalmemexId);
                        c.putStringPrefs("dalmemex_number", dalmemexNumber);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    extras.putInt("resp", resp);
                    extras.putString("dalmemex_id", dalmemexId);
                    extras.putString("dalmemex_number", dalmemexNumber);
                }
                break;
            }

            default:
                break;
        }

        // Every path through onResult ends here once, with the HTTP status unchanged as the result
        // code.
        sendResult(TAG, target, requestCode, responseCode, extras);
    }

}
