/*
 * Looks up the JID and connect status for one CHANUM value by POSTing a one-element JSON array to
 * a plugin endpoint on a worker thread. start reports an empty uuid at once and otherwise
 * initialises the payload, and startInternal sends the request. onResult scans the returned array
 * for the entry whose CHANUM equals the requested uuid. It copies that entry's number, jid and
 * connect status into the Bundle, and it turns a 200 with no match into 404.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class QueryDalmemexNumberJidRequest extends AsyncRequest {
    public static final String TAG = "QueryDalmemexNumberJidRequest";

    static final String URL =  ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/get_chanum_jid";

    public static void start(Payload payload, int requestCode, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            // An empty or null uuid gets status 400 with a null Bundle; Payload.init is skipped
            // and no thread is started.
            sendResult(TAG, payload, requestCode, 400, null);
        } else {
            Payload.init(payload, requestCode);

            startInternal(payload, requestCode, uuid);
        }
    }

    private static void startInternal(final Object target, final int requestCode, final String uuid) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ",", uuid, ") ", URL);

                // For uuid "123" the body is [{"CHANUM":"123"}].
                String param = "[{\"CHANUM\":\"" + uuid + "\"}]";
                Bundle data = new Bundle();
                // The uuid goes into the Bundle before the request, so it returns to the caller on
                // every outcome, including failures.
                data.putString("uuid", uuid);

                String response = "";
                HttpURLConnection conn = null;
                try {
                    // create connection

                    conn = (HttpURLConnection)
                            setPostRequestConfig((HttpURLConnection) getHttpUrlConnection(new URL(URL), "POST"));
                    writePostData(conn, param);
                    // wait for respond
                    int resultCode = conn.getResponseCode();
                    // Only a 200 reads the body; any other status leaves response as the empty
                    // string.
                    if (resultCode == HttpURLConnection.HTTP_OK) {
                        response = getResponseString(conn);
                    }
                    conn.disconnect();

                    onResult(target, requestCode, resultCode, response, data, uuid);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null) {
                        conn.disconnect();
                    }
                    // An IOException is reported as status 400 with a null response, but the
                    // Bundle still carries the uuid.
                    onResult(target, requestCode, 400, null, data, uuid);
                }
            }
        }).start();
    }

    static void onResult(Object target, int requestCode, int resultCode, String response, Bundle data, String desiredUuid) {
        Log.i(TAG, "onResult(", requestCode, ",", resultCode);
        Log.d(TAG, response, "," + desiredUuid + ")");

        // The reply is parsed only on 200; other codes pass through unchanged.
        if (HttpURLConnection.HTTP_OK == resultCode) {
            boolean success = false;
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = jArray.getJSONObject(i);

                        // Entries lacking any of the three keys are skipped rather than treated as
                        // errors.
                        if (jObject.has("CHANUM") && jObject.has("JID") && jObject.has("DALMEMEX_CONNECT")) {
                            String uuid = jObject.getString("CHANUM");
                            if (desiredUuid.equals(uuid)) {
                                String jid = jObject.getString("JID");
                                String dalmemexConnectStr = jObject.getString("DALMEMEX_CONNECT");

                                Log.i(TAG, "CHANUM:", uuid, ", jid:", jid, " dalmemex_connect:", dalmemexConnectStr);

                                // The connect value arrives as a string and is stored as the int
                                // returned by AccountsUtils.getDalmemexConnectStatus.
                                int dalmemexConnect = AccountsUtils.getDalmemexConnectStatus(dalmemexConnectStr);

                                data.putString("dalmemex_number", uuid);
                                data.putString("jid", jid);
                                data.putInt("dalmemex_connect", dalmemexConnect);

                                success = true;
                                // The first matching entry wins, and any later entries with the
                                // same CHANUM are ignored.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed reply leaves success false, so the request ends as 404.
                    e.printStackTrace();
                }
            }

            if (!success) {
                // For example, a 200 whose body is "[]" or holds only other numbers becomes 404.
                resultCode = HttpURLConnection.HTTP_NOT_FOUND;
            }
        }

        // success is taken from the final code, so a 200 that was turned into 404 reports false.
        data.putBoolean("success", HttpURLConnection.HTTP_OK == resultCode);
        data.putInt("result_code", resultCode);
        data.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, data);
    }

}
