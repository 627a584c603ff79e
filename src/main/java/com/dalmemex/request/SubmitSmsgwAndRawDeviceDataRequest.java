/*
 * Registers a phone number with the server's smsgw endpoint in two asynchronous stages. start
 * checks the number and requests the server time with a MyReceiver that holds the number parts.
 * Once the time arrives, SmsgwUtils builds the POST body from the joined number and the time, and
 * startInternal sends it on a new thread. onResult accepts only a plain success body and reports a
 * status flag and the number fields to the caller through sendResult.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.SmsgwUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class SubmitSmsgwAndRawDeviceDataRequest extends AsyncRequest {
    private static final int EVENT_GET_SERVER_TIME = 100;

    private static final String TAG = "GetSmsgwPostAndRawDeviceDataRequest";

    static final String URL = ChatServer.GO_LANG_URL+"/smsgw";

    /**
     * Payload.init runs before the argument check, so a null or empty countryCode or
     * nationalNumber throws only after the payload is initialised. The account id is the plain
     * concatenation: "44" and "7700900000" give "447700900000".
     */
    public static void start(Payload payload, int nextRequestCode, int countryIndex, String countryCode, String nationalNumber) {
        Payload.init(payload, nextRequestCode);

        if (TextUtils.isEmpty(countryCode) || TextUtils.isEmpty(nationalNumber)) {
            throw new IllegalArgumentException();
        }
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, countryCode+nationalNumber, countryIndex,countryCode, nationalNumber), EVENT_GET_SERVER_TIME);
    }

    /**
     * data is sent unchanged. The uuid is rebuilt here from the same parts, so it matches the id
     * that was used to build data.
     */
    static void startInternal(final Object target, final int requestCode, final String data, final int countryIndex, final String countryCode, final String nationalNumber) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", "URL = "+URL);
                final String uuid = countryCode+nationalNumber;
                // The number fields go into the bundle before the request so that they reach the
                // caller on every outcome, including an I/O failure.
                final Bundle partial = new Bundle();
                partial.putInt("country_index", countryIndex);
                partial.putString("country_code", countryCode);
                partial.putString("national_number", nationalNumber);
                partial.putString("uuid", uuid);
                HttpsURLConnection urlConnection = null;
                try {
                    urlConnection = (HttpsURLConnection) setPostRequestConfig(getHttpsUrlConnection(new URL(URL), "POST"));

                    writePostData(urlConnection, data);

                    int responseCode = urlConnection.getResponseCode();
                    String response = "";
                    // Non-200 codes are passed on with an empty body, and an IOException becomes
                    // 400 with a null body.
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
     * A 200 counts only when the body equals "success" or "succsess", ignoring case. "Success"
     * stays 200, while an empty body or "ok" becomes 404. status is true only when the final code
     * is 200.
     */
    static void onResult(Object target, int requestCode, int responseCode, String response, Bundle partial) {
        Log.i(TAG, "onResult(", requestCode, ",", responseCode);
        Log.d(TAG, response, ")");
        if (HttpURLConnection.HTTP_OK == responseCode) {
            if( !("success".equalsIgnoreCase(response) || "succsess".equalsIgnoreCase(response))){
                responseCode =404;
            }
        }

        boolean status = HttpURLConnection.HTTP_OK == responseCode;
        partial.putBoolean("status", status);

        partial.putInt("result_code", responseCode);
        partial.putString("response", response);

        sendResult(TAG, target, requestCode, responseCode, partial);
    }

    /**
     * Carries the number parts across the server-time lookup. A 200 with a non-empty servertime
     * starts the POST. Anything else is sent to the target with the next request code, and no POST
     * is made.
     */
    static class MyReceiver implements Receiver {
        private final Object mTarget;
        private final int mNextRequestCode;
        private final String mAccountUuid;
        private final int mCountryIndex;
        private final String mCountryCode;
        private final String mNationalNumber;

        public MyReceiver(Object target, int nextRequestCode, String accountUuid, int countryIndex, String countryCode, String nationalNumber) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
            mAccountUuid = accountUuid;
            mCountryIndex = countryIndex;
            mCountryCode = countryCode;
            mNationalNumber = nationalNumber;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String servertime = resultData.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (HttpURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        Log.d(TAG, "uuid = "+mAccountUuid+" servertime = "+servertime);
                        SmsgwUtils smsgwUtils = SmsgwUtils.getInstance(mAccountUuid, servertime);
                        Log.d(TAG, "SmsgwUtils.getInstance().getDataString() = "+smsgwUtils.getDataString());
                        startInternal(mTarget, mNextRequestCode, smsgwUtils.getDataString(), mCountryIndex,mCountryCode, mNationalNumber);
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
