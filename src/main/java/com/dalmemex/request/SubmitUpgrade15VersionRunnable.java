/*
 * Sends the upgrade POST on a worker thread. run makes a secret with Token.getToken from the
 * server time, the jid and the uuid. It posts uid, jid and secret as JSON to
 * SubmitUpgrade15VersionRequest.URL and hands the outcome to
 * SubmitUpgrade15VersionRequest.onResult.
 */
package com.dalmemex.request;

import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

final class SubmitUpgrade15VersionRunnable implements Runnable {
    final int requestCode;
    final String servertime;
    final String username;
    final String domain;
    final String uuid;
    final Object target;

    SubmitUpgrade15VersionRunnable(int requestCode, String servertime, String username, String domain, String uuid, Object target) {
        this.requestCode = requestCode;
        this.servertime = servertime;
        this.username = username;
        this.domain = domain;
        this.uuid = uuid;
        this.target = target;
    }

    @Override
    public void run() {
        Log.d("SubmitUpgrade15VersionRequest", "run(", requestCode, ") ", SubmitUpgrade15VersionRequest.URL);

        // The token input joins the parts in this order without separators other than '@'; for
        // example, "1700", "u", "d" and "x" become "1700u@dx".
        String secret = Token.getToken(servertime + username + '@' + domain + uuid);
        String jid = username + '@' + domain;

        JSONObject json = new JSONObject();
        // If a put fails, the exception is only printed and the partly filled JSON is still
        // posted.
        try {
            json.put("uid", uuid);
            json.put("jid", jid);
            json.put("secret", secret);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String postBody = json.toString();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) AsyncRequest.setPostRequestConfig(AsyncRequest.getHttpUrlConnection((new URL(SubmitUpgrade15VersionRequest.URL)),"POST"));
            AsyncRequest.writePostData(conn, postBody);
            int statusCode = conn.getResponseCode();
            // Non-200 statuses skip reading the body and pass an empty string, which onResult
            // reports with success false.
            String response = statusCode == 200 ? AsyncRequest.getResponseString(conn) : "";
            conn.disconnect();
            SubmitUpgrade15VersionRequest.onResult(target, requestCode, statusCode, response);
        } catch (IOException e) {
            e.printStackTrace();
            if (conn != null) {
                conn.disconnect();
            }
            // Every IOException, whether from building the URL, connecting, writing or reading,
            // ends as 400 with a null response.
            SubmitUpgrade15VersionRequest.onResult(target, requestCode, 400, null);
        }
    }
}
