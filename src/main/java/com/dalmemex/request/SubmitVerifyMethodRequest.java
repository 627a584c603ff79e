/*
 * Submits a device verification report without a server-time step. start initialises the payload,
 * builds the report text with ReportBuilder.getVerifyReport and passes it to startInternal.
 * startInternal runs SubmitVerifyMethodRunnable on a new thread, and that runnable posts the
 * report and calls onResult.
 */
package com.dalmemex.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.ReportBuilder;

public class SubmitVerifyMethodRequest extends AsyncRequest {
    static final String URL = ChatServer.GO_LANG_URL + "/v1/device_reports";
    private static final String TAG = "SubmitVerifyMethodRequest";

    /**
     * The report is built on the calling thread; only the POST moves to the worker thread.
     */
    public static void start(Context ctx, Payload payload, int requestCode, String jid, String cc, Boolean firebaseEnabled, int type) {
        Payload.init(payload, requestCode);
        String report = ReportBuilder.getVerifyReport(ctx, jid, cc, firebaseEnabled, type);
        startInternal(payload, requestCode, report);
    }

    /**
     * Wraps the status and body in a Bundle for sendResult; for example, 200 with an empty body is
     * rewritten to 403 with success false, while 201 keeps 201 with success false.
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

    private static void startInternal(final Object payload, int requestCode, String report) {
        new Thread(new SubmitVerifyMethodRunnable(report, payload, requestCode)).start();
    }
}
