/*
 * Submits an upgrade request for the stored account in two network steps. start loads the domain
 * and the decrypted username from the default shared preferences and reports invalid or empty
 * values straight away through onResult. Otherwise it requests the server time, with MyReceiver as
 * the callback. MyReceiver passes a non-empty time to startInternal, which runs
 * SubmitUpgrade15VersionRunnable on a new thread that reports back through onResult.
 */
package com.dalmemex.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;

public class SubmitUpgrade15VersionRequest extends AsyncRequest {
    /**
     * Endpoint that SubmitUpgrade15VersionRunnable posts to.
     */
    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/upgrade";
    /**
     * Code attached to the server-time lookup; MyReceiver compares incoming callbacks against it.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;
    private static final String TAG = "SubmitUpgrade15VersionRequest";

    public static void start(Context ctx, Payload payload, String uuid, int requestCode) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        final String domain = prefs.getString("VuNZei9fP8tjpnaV", "");
        final String username = Prefs.decrypt(prefs.getString("avjvVZkP34KpTupX", ""));

        // validUuid is applied to the username before the emptiness test, so for an empty
        // username, what validUuid returns decides which of the two 400 messages is sent.
        if (!XMPPHelper.validUuid(username)) {
            onResult(payload, requestCode, 400, "invalid username");
        } else if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(domain)) {
            // Only the network path initialises the payload; the two immediate failures skip
            // Payload.init.
            Payload.init(payload, requestCode);
            GetServerTimeRequest.start(new MyReceiver(requestCode, payload, username, domain, uuid), EVENT_GET_SERVER_TIME);
        } else {
            onResult(payload, requestCode, 400, "empty username or domain");
        }
    }

    /**
     * Converts a status and body into a Bundle with success, result_code and response. For
     * example, 200 with "ok" yields success true, while 200 with an empty or null body is
     * rewritten to 403 and yields success false.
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
     * Each call starts its own thread, keeping the HTTP work off the caller's thread.
     */
    static void startInternal(final Object payload, int requestCode, String servertime, String username, String domain, String uuid) {
        new Thread(new SubmitUpgrade15VersionRunnable(requestCode, servertime, username, domain, uuid, payload)).start();
    }

    private static class MyReceiver implements Receiver {
        private final String mUsername;
        private final String mDomain;
        /**
         * Carries the uuid from start through to the uuid parameter of startInternal.
         */
        private final String mAccounts;
        private final int mNextRequestCode;
        private final Payload mPayload;

        public MyReceiver(int nextRequestCode, Payload payload, String username, String domain, String accounts) {
            this.mNextRequestCode = nextRequestCode;
            this.mPayload = payload;
            this.mUsername = username;
            this.mDomain = domain;
            this.mAccounts = accounts;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            String servertime = null;
            // Callbacks with any other code skip straight to the final forward, with their code
            // and data untouched.
            if (EVENT_GET_SERVER_TIME == requestCode) {
                servertime = resultData.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", servertime, ")");
                if (200 == resultCode) {
                    if (!TextUtils.isEmpty(servertime)) {
                        SubmitUpgrade15VersionRequest.startInternal(mPayload, mNextRequestCode, servertime, mUsername, mDomain, mAccounts);
                        return;
                    } else {
                        // A successful lookup with an empty time is reported as 404 instead of
                        // going on with no time.
                        resultCode = 404;
                    }
                }
            }
            // Failures go out with the lookup's own code and result Bundle, not with
            // mNextRequestCode or the keys that onResult would build.
            AsyncRequest.sendResult(TAG, mPayload, requestCode, resultCode, resultData);
        }
    }
}
