/*
 * Sends the push-token POST on a worker thread. run derives a secret with Token.getToken from the
 * server time, the jid and the token. It posts jid, token and secret as JSON to
 * UpdateGcmTokenRequest.URL and passes the status and body to UpdateGcmTokenRequest.onResult.
 */
package com.dalmemex.request;

import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class UpdateGcmTokenRunnable implements Runnable {
    final int requestCode;
    final String servertime;
    final String jid;
    final String pushToken;
    final Object target;

    UpdateGcmTokenRunnable(int requestCode, String servertime, String jid, String pushToken, Object target) {
        this.requestCode = requestCode;
        this.servertime = servertime;
        this.jid = jid;
        this.pushToken = pushToken;
        this.target = target;
    }

    @Override
    public void run() {
        Log.d("UpdateGcmTokenRequest", "run(", requestCode, ") ", UpdateGcmTokenRequest.URL);

        // The parts are joined with no separator; for example, servertime "1700", jid "u@d" and
        // token "t" give "1700u@dt".
        String secret = Token.getToken(servertime + jid + pushToken);

        JSONObject json = new JSONObject();
        // A failing put is only printed, and the request still goes out with the keys added so
        // far.
        try {
            json.put("jid", jid);
            json.put("token", pushToken);
            json.put("secret", secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = json.toString();

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) AsyncRequest.setPostRequestConfig(AsyncRequest.getHttpUrlConnection((new URL(UpdateGcmTokenRequest.URL)),"POST"));
            AsyncRequest.writePostData(conn, postBody);
            int statusCode = conn.getResponseCode();
            // The body is read only for 200; other statuses pass an empty string and are reported
            // with success false.
            String response = statusCode == 200 ? AsyncRequest.getResponseString(conn) : "";
            conn.disconnect();
            UpdateGcmTokenRequest.onResult(target, requestCode, statusCode, response);
        } catch (IOException e) {
            if (conn != null) {
                conn.disconnect();
            }
            e.printStackTrace();
            // Every IOException is reported as 400 with a null response, after the connection is
            // closed if it was opened.
            UpdateGcmTokenRequest.onResult(target, requestCode, 400, null);
        }
    }
}
