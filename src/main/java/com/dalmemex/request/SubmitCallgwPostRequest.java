/*
 * Posts a call gateway request for a phone number given as a country code and a national number.
 * start throws IllegalArgumentException if either part is empty, then initialises the payload and
 * requests the server time. MyReceiver builds the request body with CallgwUtils from the joined
 * number, the device clock in seconds and the server time, and startInternal posts it over HTTPS
 * on a new thread. onResult reads a resp field from a 200 JSON body and returns the number, uuid
 * and outcome in one Bundle.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.CallgwUtils;
import com.dalmemex.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SubmitCallgwPostRequest extends AsyncRequest {
    private static final String TAG = "SubmitCallgwPostRequest";

    static final String URL = ChatServer.GO_LANG_URL +  "/callgw";

    private static final int EVENT_GET_SERVER_TIME = 100;

    public static void start(Payload payload, final int nextRequestCode, final String countryCode, final String nationalNumber) {
        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(nationalNumber)) {
            // This check runs synchronously, before any payload or thread work, so the exception
            // reaches the caller of start directly.
            throw new IllegalArgumentException();
        }
        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, countryCode, nationalNumber), EVENT_GET_SERVER_TIME);
    }

    static void startInternal(final Object target, final int requestCode, final String countryCode, final String nationalNumber, final String data) {
        new Thread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                // The uuid is the two parts joined, so "44" and "7700" give "447700". These three
                // values go into the bundle before the request, so they reach the caller on every
                // path, including failure.
                String uuid = countryCode + nationalNumber;
                Bundle beforeResultData = new Bundle();
                beforeResultData.putString("country_code", countryCode);
                beforeResultData.putString("national_number", nationalNumber);
                beforeResultData.putString("uuid", uuid);
                HttpsURLConnection connection = null;
                try {
                        connection = (HttpsURLConnection) setPostRequestConfig(getHttpsUrlConnection(new URL(URL), "POST"));
                        writePostData(connection, data);
                        int responseCode = connection.getResponseCode();
                        String responseString = "";
                        // Only a 200 body is read; other statuses reach onResult with an empty
                        // string.
                        if (200 == responseCode) {
                            responseString = getResponseString(connection);
                        }
                        connection.disconnect();
                        onResult(target, requestCode, responseCode, responseString, beforeResultData);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (connection != null) {
                        connection.disconnect();
                    }
                    onResult(target, requestCode, 400, null, beforeResultData);
                }
            }
        }).start();
    }

    /**
     * Success needs both HTTP 200 and a resp of 200 in the JSON body, and resp stays -1 when the
     * key is absent. A 200 body that cannot be parsed becomes 404, yet resp, success and response
     * are still stored. For example, the body {"resp":503,"message":"Reached limit"} gives resp
     * 503, success false, result_code 200 and response "reached_limit".
     */
    static void onResult(Object target, int requestCode, int responseCode, String responseString, Bundle beforeResultData) {
        Log.d(TAG, "onResult(", responseCode, ",", responseString, ")");
        if (200 == responseCode) {
            int resp = -1;
            boolean success = false;
            try {
                JSONObject jsonObject = new JSONObject(responseString);
                if (jsonObject.has("resp")) {
                    resp = jsonObject.getInt("resp");
                }
                success = 200 == resp;
                if (503 == resp) {
                    if (jsonObject.has("message") && jsonObject.getString("message").equals("Reached limit")) {
                        responseString = "reached_limit";
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                responseCode = 404;
            }
            beforeResultData.putInt("resp", resp);
            beforeResultData.putBoolean("success", success);
            beforeResultData.putInt("result_code", responseCode);
            beforeResultData.putString("response", responseString);
        }
        // For non-200 statuses the bundle holds only the number fields; resp, success, result_code
        // and response are added only on the 200 path.
        sendResult(TAG, target, requestCode, responseCode, beforeResultData);
    }

    static class MyReceiver implements AsyncRequest.Receiver {
        private final int mNextRequestCode;
        private final Object mTarget;
        private final String mCountryCode;
        private final String mNationalNumber;

        public MyReceiver(Object target, int nextRequestCode, String countryCode, String nationalNumber) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
            mCountryCode = countryCode;
            mNationalNumber = nationalNumber;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String servertime = data.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (200 == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        Log.d(TAG, "uuid = " + mCountryCode + mNationalNumber + " servertime = " + servertime);
                        // CallgwUtils receives the joined number, the device time in whole seconds
                        // taken when the reply arrives, and the server time string; its
                        // getDataString result becomes the POST body.
                        CallgwUtils callgwUtils = CallgwUtils.getInstance(mCountryCode + mNationalNumber, System.currentTimeMillis() / 1000, servertime);
                        Log.d(TAG, "CallgwUtils.getInstance().getDataString() = " + callgwUtils.getDataString());
                        startInternal(mTarget, mNextRequestCode, mCountryCode, mNationalNumber, callgwUtils.getDataString());
                        return;
                    }
                    // This is reached only for a 200 reply with an empty time. It is forwarded as
                    // 404, while other failure codes are forwarded unchanged, all under the
                    // caller's request code.
                    resultCode = 404;
                }
                sendResult(TAG, mTarget, mNextRequestCode, resultCode, data);
            }
        }
    }
}
