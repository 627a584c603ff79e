/*
 * Posts an already built report over HTTPS to SubmitVerifyMethodRequest.URL and passes the status
 * code and body to SubmitVerifyMethodRequest.onResult.
 */
package com.dalmemex.request;

import android.text.TextUtils;

import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

final class SubmitVerifyMethodRunnable implements Runnable {
    final String body;
    final Object target;
    final int requestCode;

    SubmitVerifyMethodRunnable(String body, Object target, int requestCode) {
        this.body = body;
        this.target = target;
        this.requestCode = requestCode;
    }

    @Override
    public void run() {
        // A null or empty report is reported as 400 without opening a connection.
        if (TextUtils.isEmpty(body)) {
            SubmitVerifyMethodRequest.onResult(target, requestCode, 400, null);
            return;
        }
        HttpsURLConnection conn = null;
        try {
            Log.d("SubmitVerifyMethodRequest", "url = " + SubmitVerifyMethodRequest.URL + " body = " + body);
            conn = (HttpsURLConnection) AsyncRequest.setPostRequestConfig(AsyncRequest.getHttpsUrlConnection((new URL(SubmitVerifyMethodRequest.URL)),"POST"));
            AsyncRequest.writePostData(conn, body);
            int statusCode = conn.getResponseCode();
            // Only a 200 has its body read; any other status passes an empty string, so it is
            // reported with its own code and success false.
            String response = statusCode == 200 ? AsyncRequest.getResponseString(conn) : "";
            conn.disconnect();
            SubmitVerifyMethodRequest.onResult(target, requestCode, statusCode, response);
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            // Any IOException from opening, writing or reading is reported as 400 with a null
            // response.
            SubmitVerifyMethodRequest.onResult(target, requestCode, 400, null);
        }
    }
}
