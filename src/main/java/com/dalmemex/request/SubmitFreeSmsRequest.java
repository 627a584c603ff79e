/*
 * Sends a free SMS in two network steps and records the outcome on a stored message row. A start
 * overload checks both uuids and asks GetServerTimeRequest for the server time, handing it a
 * MyReceiver that carries the send parameters. MyReceiver builds a token from that time plus the
 * account uuid and calls startInternal, which POSTs the JSON body on a new thread. onResult then
 * parses the reply, sets the message row's status through MessagesUtils, and reports to the
 * original target under the caller's request code. A failed server-time fetch, a failed POST and a
 * non-success reply each mark the row as failed.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class SubmitFreeSmsRequest extends AsyncRequest {
    private static final String TAG = "SubmitFreeSmsRequest";

    /**
     * Request code used only between this class and GetServerTimeRequest; MyReceiver ignores
     * callbacks with any other code, and the caller's own code travels separately as
     * nextRequestCode.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

    static final String URL = ChatServer.GO_LANG_URL + "/free_sms";

    /**
     * Throws IllegalArgumentException when either uuid is null or empty, before any request
     * starts; message is not checked, and a null message makes JSONObject.put leave the "message"
     * key out of the body.
     */
    public static void start(Payload payload, final int nextRequestCode, final String accountUuid, final String subjectUuid, final String message, final long msgRowId) {
        if (TextUtils.isEmpty(accountUuid) || TextUtils.isEmpty(subjectUuid))
            throw new IllegalArgumentException();

        // Payload.init is given the payload and nextRequestCode before the server-time request
        // starts, so it has already run when any result comes back.
        Payload.init(payload, nextRequestCode);
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, accountUuid, subjectUuid, message, msgRowId),
                EVENT_GET_SERVER_TIME);
    }

    /**
     * Same flow as the Payload overload, but the target is a plain Receiver and Payload.init is
     * not called.
     */
    public static void start(Receiver receiver, final int nextRequestCode, final String accountUuid, final String subjectUuid, final String message, final long msgRowId) {
        if (TextUtils.isEmpty(accountUuid) || TextUtils.isEmpty(subjectUuid))
            throw new IllegalArgumentException();

        GetServerTimeRequest.start(new MyReceiver(receiver, nextRequestCode, accountUuid, subjectUuid, message, msgRowId),
                EVENT_GET_SERVER_TIME);
    }

    /**
     * token is the value MyReceiver derived from the server time and account uuid, sent as the
     * "secret" field. The method returns at once; onResult later runs on the new worker thread,
     * not on the caller's thread.
     */
    static void startInternal(final Object target, final int requestCode, final String accountUuid, final String subjectUuid, final String message, final long msgRowId, final String token) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run(", requestCode, ") ", URL);
                Log.d(TAG, "accountUuid = " + accountUuid, "subjectUuid = " + subjectUuid, "message = " + message);

                JSONObject json = new JSONObject();
                // A JSONException here is only printed, and the request is still sent with
                // whatever fields were put before it.
                try {
                    json.put("from", accountUuid);
                    json.put("to", subjectUuid);
                    json.put("message", message);
                    json.put("secret", token);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String requestBody = json.toString();

                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) getHttpUrlConnection(new URL(URL), "POST");
                    conn = (HttpURLConnection) setPostRequestConfig(conn);
                    writePostData(conn, requestBody);

                    int responseCode = conn.getResponseCode();
                    // The body is read only for HTTP 200; any other status passes an empty string,
                    // which onResult never parses because it checks for 200 first.
                    String response = responseCode == 200 ? getResponseString(conn) : "";
                    conn.disconnect();

                    onResult(target, requestCode, responseCode, response, accountUuid, subjectUuid, msgRowId);
                } catch (IOException e) {
                    e.printStackTrace();
                    if (conn != null)
                        conn.disconnect();

                    // A network or I/O failure is reported as 400 with a null response, so
                    // onResult takes its non-200 branch and marks the row as failed.
                    onResult(target, requestCode, 400, null, accountUuid, subjectUuid, msgRowId);
                }
            }
        })).start();
    }

    /**
     * accounts and subject are the sender and recipient uuids and are used only for the 307 case.
     * The bundle always carries result_code and response; resp is added only when the HTTP status
     * was 200.
     */
    static void onResult(Object target, int requestCode, int responseCode, String response, String accounts, String subject, long msgRowId) {
        Log.d(TAG, "code=", responseCode, " response=", response);

        Bundle data = new Bundle();
        data.putInt("result_code", responseCode);
        data.putString("response", response);
        if (HttpsURLConnection.HTTP_OK == responseCode) {
            JSONObject json = null;
            // respCode stays -1 if the body cannot be parsed, which falls through to the else
            // branch and status 14.
            int respCode = -1;
            String message = "";
            int errCode = 0;

            try {
                json = new JSONObject(response);
                respCode = JsonHelper.getIntFromJson(json, "resp");
                errCode = JsonHelper.getIntFromJson(json, "err_code");
                message = JsonHelper.getStringFromJson(json, "message");
            } catch (JSONException e) {
                e.printStackTrace();
                // A body that is not valid JSON changes the reported status to 404 even though the
                // server answered 200; for example an empty 200 body gives respCode -1, a failed
                // row, and a result of 404 with resp -1.
                responseCode = HttpsURLConnection.HTTP_NOT_FOUND;
            }

            // Only resp 200 inside an HTTP 200 reply counts as sent.
            if (respCode == 200) {
                Log.d(TAG, "resp_code = 200, STATUS_OK");

                MessagesUtils.setStatus(MainApplication.getInstance(), msgRowId, ChatsContract.Messages.STATUS_SENT);
            } else if (respCode == 307) {
                Log.d(TAG, "resp_code = 307, can not set to user");

                MessagesUtils.setFreeSMSStatus(MainApplication.getInstance(), msgRowId, ChatsContract.Messages.STATUS_SEND_FAILED, false);
                ChatsUtils.activeFreeSmsChatRoom(MainApplication.getInstance(), accounts, subject);
            } else {
                MessagesUtils.setStatus(MainApplication.getInstance(), msgRowId, ChatsContract.Messages.STATUS_SEND_FAILED);
            }

            Log.d(TAG, "message = ", message);
            // err_code is only logged; 10701 and 10702 change neither the row status nor the
            // result sent back.
            if (errCode == 10701) {
                Log.d(TAG, "err_code = 10701, Invalid phone numbe");

            } else if (errCode == 10702) {
                Log.d(TAG, "err_code = 10702, Unaccepted country code");

            }
            data.putInt("resp", respCode);
        } else {
            MessagesUtils.setStatus(MainApplication.getInstance(), msgRowId, ChatsContract.Messages.STATUS_SEND_FAILED);
        }

        // Runs on the worker thread that called onResult, with the possibly rewritten
        // responseCode.
        sendResult(TAG, target, requestCode, responseCode, data);
    }

    /**
     * Keeps the send parameters across the server-time request and, on success, starts the POST;
     * the target may be a Payload or a Receiver, so it is stored as Object.
     */
    static class MyReceiver implements Receiver {
        private final Object mTarget;
        private final int mNextRequestCode;
        private final String mAccountUuid;
        private final String mSubjectUuid;
        private final String mMessage;
        private final long mMsgRowId;

        public MyReceiver(Object payload, int nextRequestCode, String accountUuid, String subjectUuid, String message, long msgRowId) {
            mTarget = payload;
            mNextRequestCode = nextRequestCode;
            mAccountUuid = accountUuid;
            mSubjectUuid = subjectUuid;
            mMessage = message;
            mMsgRowId = msgRowId;
        }

        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                String serverTime = data.getString("servertime");
                Log.d(TAG, "onReceiveResult(", resultCode, ",", serverTime, ")");

                // Success needs both HTTP 200 and a non-empty servertime; a 200 with an empty time
                // is rewritten to 404 and handled as a failure.
                if (HttpsURLConnection.HTTP_OK == resultCode) {
                    if (!TextUtils.isEmpty(serverTime)) {
                        // The token input is the server time directly followed by the account uuid
                        // with no separator; time "12345" and uuid "abc" give "12345abc".
                        String tokenInput = serverTime + mAccountUuid;
                        String token = Token.getToken(tokenInput);

                        startInternal(mTarget, mNextRequestCode, mAccountUuid, mSubjectUuid, mMessage, mMsgRowId, token);
                        return;
                    } else {
                        resultCode = HttpsURLConnection.HTTP_NOT_FOUND;
                    }
                }

                // On this path the message row is marked as failed and the target receives
                // mNextRequestCode as the request code.
                MessagesUtils.setStatus(MainApplication.getInstance(), mMsgRowId, ChatsContract.Messages.STATUS_SEND_FAILED);
                sendResult(TAG, mTarget, mNextRequestCode, resultCode, data);
            }
        }
    }
}
