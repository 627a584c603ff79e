/*
 * Submits an SMS verification code to the server's smsverify endpoint in two asynchronous stages.
 * start checks the input and asks GetServerTimeRequest for the server time, passing it a
 * MyReceiver that carries the request data. When the time arrives, MyReceiver builds the POST body
 * through SmsVerifyUtils and startInternal sends it on a new thread. onResult then parses the JSON
 * reply into a Bundle of account fields and hands it to sendResult with the caller's request code,
 * so the caller gets one result whether the time lookup or the POST failed.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.SmsVerifyUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SubmitSmsVerifyPostRequest extends AsyncRequest {
    private static final int EVENT_GET_SERVER_TIME = 100;

    private static final String TAG = "SubmitSmsVerifyPostRequest";

    static final String URL = ChatServer.GO_LANG_URL+"/smsverify";

    /**
     * Throws IllegalArgumentException for a null or empty uuid or code before anything is
     * scheduled. simSerialNumber is passed to MyReceiver, which does not keep it. The payload is
     * initialised here and is also the target of the final result.
     */
    public static void start(Payload payload, int nextRequestCode, String uuid,  String code, boolean silent, String simSerialNumber, String country) {
        if (TextUtils.isEmpty(uuid) || TextUtils.isEmpty(code)) {
            throw new IllegalArgumentException();
        }
        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, uuid, code,  silent, simSerialNumber, country), EVENT_GET_SERVER_TIME);
    }

    /**
     * Runs the POST on its own thread, so onResult and sendResult are called from that thread and
     * not the caller's. The partial Bundle is filled before the request so that uuid and silent
     * reach the result even on failure.
     */
    static void startInternal(final Object target, final int requestCode, final String uuid, final boolean silent, final String data) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);

                Log.d(TAG, "data = "+data);

                final Bundle partial = new Bundle();
                partial.putString("uuid", uuid);
                partial.putBoolean("silent", silent);
                HttpsURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpsURLConnection) setPostRequestConfig(getHttpUrlConnection(new URL(URL), "POST"));

                    writePostData(urlConnection, data);

                    // Only a 200 reply has its body read; any other code is reported with an empty
                    // response string.
                    int responseCode = urlConnection.getResponseCode();
                    String response = "";
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        response = getResponseString(urlConnection);
                    }
                    urlConnection.disconnect();
                    onResult(target, requestCode, responseCode, response, partial);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    onResult(target, requestCode, 400, null, partial);
                }
            }
        });
        thread.start();
    }

    /**
     * Adds result_code and response to the bundle for every outcome, but fills the account fields
     * only for a 200. A missing JSON key leaves its default: resp -1, strings null,
     * first_time_register true.
     */
    static void onResult(Object target, int requestCode, int responseCode, String response, Bundle partial) {
        Log.d(TAG, "code=", responseCode, " response=", response);
        partial.putInt("result_code", responseCode);
        partial.putString("response", response);
        if (HttpURLConnection.HTTP_OK == responseCode) {
            int resp = -1;
            String userName = null;
            String pw = null;
            String domain = null;
            String dalmemexNumber = null;
            String dalmemexId = null;
            boolean firstTimeRegister = true;
            try {
                JSONObject jsonObject = new JSONObject(response);

                if (jsonObject.has("resp")) {
                    resp = jsonObject.getInt("resp");
                }

                if (jsonObject.has("jid") && jsonObject.has("jp")) {
                    String jid = jsonObject.getString("jid");
                    pw = jsonObject.getString("jp");

                    // A jid "u1@host" gives user "u1" and domain "host", and "a@b@c" keeps only
                    // "a" and "b". A jid such as "u1@" splits to one part, so parts[1] throws and
                    // the catch below turns the result into 404.
                    if (!TextUtils.isEmpty(jid) && jid.contains("@")) {
                        String[] parts = jid.split("@");
                        userName = parts[0];
                        domain = parts[1];
                    }
                    Log.d(TAG, "JID=", jid, ",USER=", userName, ",DOMAIN=", domain);
                }

                if (jsonObject.has("cid")) {
                    dalmemexNumber = jsonObject.getString("cid");
                }

                if (jsonObject.has("dalmemex_id")) {
                    dalmemexId = jsonObject.getString("dalmemex_id");
                }

                if (jsonObject.has("first_time_register")) {
                    firstTimeRegister = jsonObject.getBoolean("first_time_register");
                }

            } catch (Exception e) {
                e.printStackTrace();
                responseCode = 404;
            }
            // Each value is written under the fixed key shown, null when it was absent or not
            // reached.
            partial.putInt("resp", resp);
            partial.putString("avjvVZkP34KpTupX", userName);
            partial.putString("kxQQBv8YND6HNecu", pw);
            partial.putString("VuNZei9fP8tjpnaV", domain);
            partial.putString("dalmemex_number", dalmemexNumber);
            partial.putString("dalmemex_id", dalmemexId);
            partial.putBoolean("first_time_register", firstTimeRegister);
        }
        sendResult(TAG, target, requestCode, responseCode, partial);
    }

    /**
     * Holds the request data across the server-time lookup and, on success, starts the POST with
     * the caller's target and next request code.
     */
    static class MyReceiver implements Receiver {
        private final Object mTarget;
        private final int mNextRequestCode;
        private final String mUuid;
        private final String mActCode;
        private final String mCountry;
        private final boolean mSilent;

        public MyReceiver(Object target, int nextRequestCode, String uuid,  String actCode, boolean silent, String simSerialNumber, String country) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
            mUuid = uuid;
            mActCode = actCode;
            mSilent = silent;
            mCountry = country;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            // Results with any other request code are ignored. A 200 with an empty servertime is
            // turned into 404. Every failure is sent to the target with the next request code and
            // the server-time Bundle, and no POST is made.
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String servertime = resultData.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        Log.d(TAG, "uuid = "+mUuid+" servertime = "+servertime);
                        SmsVerifyUtils smsVerifyUtils = SmsVerifyUtils.getInstance(mUuid, servertime, mActCode, mCountry);
                        startInternal(mTarget, mNextRequestCode, mUuid, mSilent, smsVerifyUtils.getDataString());
                        return;
                    } else {
                        resultCode = 404;
                    }
                }
                sendResult(TAG, mTarget, mNextRequestCode, resultCode, resultData);
            }
        }
    }
}
