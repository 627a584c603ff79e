/*
 * Registers a push token for a jid in two network steps. start initialises the payload and
 * requests the server time, with MyReceiver holding the jid, the token and the next request code.
 * With a non-empty time, MyReceiver calls startInternal, which runs UpdateGcmTokenRunnable on a
 * new thread. That runnable reports through onResult, which turns the status into the Bundle given
 * to sendResult.
 */
package com.dalmemex.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

public class UpdateGcmTokenRequest extends AsyncRequest {
    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/gcm_token";
    private static final int EVENT_GET_SERVER_TIME = 100;
    private static final String TAG = "UpdateGcmTokenRequest";

    /**
     * Neither jid nor gcmtoken is checked here; empty values still go through the time lookup and
     * into the POST.
     */
    public static void start(Context ctx, Payload payload, String jid, String gcmtoken, int requestCode) {
        Payload.init(payload, requestCode);
        GetServerTimeRequest.start(new MyReceiver(requestCode, payload, jid, gcmtoken), EVENT_GET_SERVER_TIME);

    }

    /**
     * Produces the result Bundle; for example, 200 with an empty or null body becomes 403 with
     * success false, and 200 with "ok" gives success true.
     */
    static void onResult(final Object payload, final int code, int statusCode, String response) {
        Log.d(TAG, "code=" + statusCode, " response=" + response);

        final Bundle settings = new Bundle();
        // A 200 without a response body counts as a rejection
        if (statusCode == 200 && TextUtils.isEmpty(response)) {
            statusCode = 403;
        }
        settings.putBoolean("success", statusCode == 200);
        settings.putInt("result_code", statusCode);
        settings.putString("response", response);
        sendResult(TAG, payload, code, statusCode, settings);
    }

    /**
     * Starts a separate thread for each submission so the HTTP call stays off the callback thread.
     */
    static void startInternal(final Object payload, int requestCode, String servertime, String jid, String pushToken) {
        new Thread(new UpdateGcmTokenRunnable(requestCode, servertime, jid, pushToken, payload)).start();
    }

    private static class MyReceiver implements Receiver {
        private final String mJid;
        private final String mPushToken;
        private final int mNextRequestCode;
        private final Payload mPayload;

        public MyReceiver(int nextRequestCode, Payload payload, String jid, String pushToken) {
            this.mNextRequestCode = nextRequestCode;
            this.mPayload = payload;
            this.mJid = jid;
            this.mPushToken = pushToken;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            String servertime = null;
            // Only the server-time callback code can lead to the token POST; other codes are
            // forwarded unchanged.
            if (EVENT_GET_SERVER_TIME == requestCode) {
                servertime = resultData.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (200 == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        UpdateGcmTokenRequest.startInternal(mPayload, mNextRequestCode, servertime, mJid, mPushToken);
                        return;
                    } else {
                        // A 200 without a time is rewritten to 404 so that it is reported as a
                        // failure.
                        resultCode = 404;
                    }
                }
            }
            // Failures are sent with the lookup's code and Bundle, not with mNextRequestCode or
            // the result keys built by onResult.
            AsyncRequest.sendResult(TAG, mPayload, requestCode, resultCode, resultData);
        }
    }
}
