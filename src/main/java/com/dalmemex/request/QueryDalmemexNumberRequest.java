/*
 * Checks a uuid and prepares the caller's payload for a query that maps an MSISDN to its CHANUM,
 * and holds the parser for that reply. start and startInternal form the request path, while
 * onResult turns a reply into Bundle entries for sendResult.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;

@Deprecated
public class QueryDalmemexNumberRequest extends AsyncRequest {
    private static final String TAG = "QueryDalmemexNumberRequest";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String URL =  ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/get_chaatznum";

    public static void start(Payload payload, int requestCode, String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            // A missing uuid throws IllegalArgumentException on the caller's thread instead of
            // being reported as a 400 result.
            throw new IllegalArgumentException();
        }

        Payload.init(payload, requestCode);

        startInternal(payload, requestCode, uuid);
    }

    // no request is sent any more
    private static void startInternal(final Object target, final int requestCode, final String uuid) {
    }

    /**
     * Matches the row whose MSISDN equals desiredUuid and returns its CHANUM as dalmemex_number. A
     * 200 with no match becomes 404.
     */
    private static void onResult(Object target, int requestCode, int resultCode, String response, Bundle data, String desiredUuid) {
        Log.i(TAG, "onResult(", requestCode, ",", resultCode);
        Log.d(TAG, response, "," + desiredUuid + ")");

        // Parsing happens only on 200; other codes pass through unchanged.
        if (HttpURLConnection.HTTP_OK == resultCode) {
            boolean success = false;
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jObject = jArray.getJSONObject(i);

                        // Entries lacking either key are skipped.
                        if (jObject.has("MSISDN") && jObject.has("CHANUM")) {
                            String uuid = jObject.getString("MSISDN");
                            if (desiredUuid.equals(uuid)) {
                                String dalmemexNumber = jObject.getString("CHANUM");
                                Log.d(TAG, "MSISDN:", uuid, ", CHANUM:", dalmemexNumber);

                                data.putString("dalmemex_number", dalmemexNumber);

                                success = true;
                                // The first matching entry wins, and later duplicates are ignored.
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // A malformed reply leaves success false, so the code becomes 404.
                    e.printStackTrace();
                }
            }

            if (!success) {
                resultCode = HttpURLConnection.HTTP_NOT_FOUND;
            }
        }

        // success is taken from the final code, after any change to 404.
        data.putBoolean("success", HttpURLConnection.HTTP_OK == resultCode);
        data.putInt("result_code", resultCode);
        data.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, data);
    }
}
