/*
 * Checks a phone number and initialises the payload. Because startInternal has an empty body,
 * nothing is sent and no result follows. onResult holds the matching logic. It scans a JSON array
 * for the entry whose MSISDN equals the given number and reports that entry's CHANUM as
 * dalmemex_number.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class GetDalmemexNumberRequest extends AsyncRequest {

    private static final String TAG = "GetDalmemexNumberRequest";

    private static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/req_chaatznum";

    /**
     * Throws IllegalArgumentException on a null or empty msisdn before the payload is touched.
     */
    public static void start(Payload payload, int requestCode, final String msisdn) {

        if (TextUtils.isEmpty(msisdn))
            throw new IllegalArgumentException();

        Payload.init(payload, requestCode);
        startInternal(payload, requestCode, msisdn);
    }

    // No request is sent any more.
    private static void startInternal(final Object target, final int requestCode, final String msisdn) {
    }

    private static void onResult(Object target, int requestCode, int resultCode, String response, Bundle extras, final String msisdn) {

        Log.i(TAG, "onResult(", requestCode, ",", resultCode);
        Log.d(TAG, response, " , " + msisdn + ")");

        // Only a 200 is searched. If no entry matches or the body fails to parse, the code becomes
        // 404; other codes pass through as they are.
        if (200 == resultCode) {
            boolean found = false;
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONArray json = new JSONArray(response);
                    // Stops at the first match and skips entries lacking MSISDN or CHANUM; e.g.
                    // [{"MSISDN":"555","CHANUM":"*77"}] with msisdn "555" gives dalmemex_number
                    // "*77" and result 200.
                    for (int i = 0; i < json.length(); i++) {
                        JSONObject cz_data = json.getJSONObject(i);
                        if (cz_data.has("MSISDN") && cz_data.has("CHANUM")) {
                            if (msisdn.equals(cz_data.getString("MSISDN"))) {
                                String dalmemexNumber = cz_data.getString("CHANUM");
                                Log.i(TAG, "MSISDN:", msisdn, ", CHANUM:", dalmemexNumber);

                                extras.putString("dalmemex_number", dalmemexNumber);
                                found = true;
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception, even after some entries were checked, leaves found false and
                    // so leads to 404.
                    e.printStackTrace();
                }
            }

            if (!found) {
                resultCode = 404;
            }
        }

        // success follows the final code, so a 200 without a match reports false.
        extras.putBoolean("success", (200 == resultCode));
        extras.putInt("result_code", resultCode);
        extras.putString("response", response);

        sendResult(TAG, target, requestCode, resultCode, extras);
    }

}
