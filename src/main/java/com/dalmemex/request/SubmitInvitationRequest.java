/*
 * Posts an SMS invitation, serialized with Gson, to the invitations endpoint after a server-time
 * request succeeds. start hands a MyReceiver to GetServerTimeRequest; MyReceiver checks that the
 * fetch returned 200 with a non-empty time and then calls startInternal, which sends the POST on a
 * new thread and attaches the session's authorization header when there is one. onResult packs the
 * HTTP status, body and invitee count into a Bundle for the target. The server time is only
 * checked for presence and is not put into the request.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.client.model.request.invation.WalletSMSInvitationRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Submits an SMS invitation request once the server time has been fetched.
 */
public class SubmitInvitationRequest extends AsyncRequest {
    private static final String TAG = "SubmitInvitationRequest";

    private static final int EVENT_GET_SERVER_TIME = 100;

    static final String URL = ChatServer.GO_LANG_URL + "/v1/invitations";

    public static void start(Payload payload, final int nextRequestCode,
                             final WalletSMSInvitationRequest request) {
        // Payload.init is given the payload and nextRequestCode before the server-time request
        // starts, as in the other submit requests.
        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, request),
                EVENT_GET_SERVER_TIME);
    }

    static void startInternal(final Object target, final int requestCode, final WalletSMSInvitationRequest request) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);

                Gson gson = new Gson();
                // Gson serializes the whole request object, using its field names as JSON keys.
                String requestBody = gson.toJson(request);
                Log.d(TAG, "requestbody = ", requestBody);

                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) getHttpsUrlConnection(new URL(URL), "POST");
                    conn = (HttpsURLConnection) setPostRequestConfig(conn);

                    DalmemexSessionManager.DalmemexSession dalmemexSession = DalmemexSessionManager.getInstance().getDalmemexSession();
                    // The header is added only when a session exists and its authorization is
                    // non-empty; otherwise the POST goes out without one.
                    if (dalmemexSession != null && !TextUtils.isEmpty(dalmemexSession.getAuthorization())) {
                        addAuthHeader(conn, dalmemexSession.getAuthorization());
                    }
                    writePostData(conn, requestBody);

                    int responseCode = conn.getResponseCode();
                    // Only a 200 reply has its body read; any other status is passed on with an
                    // empty string.
                    String response = responseCode == 200 ? getResponseString(conn) : "";
                    conn.disconnect();

                    // size is the number of invitees sent; the failure path below reports 0
                    // instead, together with status 400 and a null response.
                    onResult(target, requestCode, responseCode, response, request.getInvitees().size());
                } catch (IOException e) {
                    e.printStackTrace();

                    onResult(target, requestCode, 400, null, 0);
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        })).start();
    }

    /**
     * No status is interpreted here: the HTTP code is passed through unchanged as both the result
     * code and result_code, so the caller decides what counts as success.
     */
    static void onResult(Object target, int requestCode, int responseCode, String response, int size) {
        Log.d(TAG, "code=", responseCode, " response=", response);

        Bundle data = new Bundle();
        data.putInt("result_code", responseCode);
        data.putString("response", response);
        data.putInt("size", size);

        sendResult(TAG, target, requestCode, responseCode, data);
    }


    /**
     * Carries the target, the caller's request code and the invitation across the server-time
     * fetch.
     */
    static class MyReceiver implements Receiver {
        private final Object mTarget;
        private final int mNextRequestCode;
        private final WalletSMSInvitationRequest mRequest;

        public MyReceiver(Object payload, int nextRequestCode, WalletSMSInvitationRequest request) {
            mTarget = payload;
            mNextRequestCode = nextRequestCode;
            mRequest = request;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String serverTime = data.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", serverTime, ")");

                // A 200 with an empty servertime is rewritten to 404 and reported like any other
                // failed fetch.
                if (HttpsURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(serverTime)) {
                        startInternal(mTarget, mNextRequestCode, mRequest);
                        return;
                    } else {
                        resultCode = HttpsURLConnection.HTTP_NOT_FOUND;
                    }
                }

                // On a failed server-time fetch the target receives mNextRequestCode as the
                // request code.
                sendResult(TAG, mTarget, mNextRequestCode, resultCode, data);
            }
        }
    }
}
