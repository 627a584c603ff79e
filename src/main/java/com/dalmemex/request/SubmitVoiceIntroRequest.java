/*
 * Uploads a voice file by starting HttpUploadService with an Intent that carries the target URL,
 * the file location, timeouts and a ResultReceiver. The receiver is bound to the caller's Handler,
 * so its callback runs on that Handler's thread. It maps the service's result to a status, and
 * onResult delivers it to the Handler as a Message.
 */
package com.dalmemex.request;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.webkit.URLUtil;

import com.dalmemex.service.http.HttpUploadService;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.File;

public class SubmitVoiceIntroRequest extends AsyncRequest {
    private static final String URL = ChatServer.GO_LANG_URL + "/upload_profile_voice";
    /**
     * Shared with MyReceiver and onResult as the log tag.
     */
    static String TAG = "SubmitVoiceIntroRequest";

    public static void start(Context ctx, Handler handler, int requestCode, File file) {
        startInternal(ctx, handler, requestCode, file);
    }

    private static class MyReceiver extends ResultReceiver {
        private final Handler handler;
        private final int requestCode;

        public MyReceiver(Handler handler, int requestCode) {
            super(handler);
            this.handler = handler;
            this.requestCode = requestCode;
        }

        @Override
        public void onReceiveResult(int code, Bundle resultData) {
            // The result flag comes from the service's Bundle and the code argument is only
            // logged; when the key is absent, getInt gives 0.
            int result = resultData.getInt("result");
            String response = resultData.getString("response");

            Log.d(TAG, "onReceiveResult code=", code, " response=", response);

            // A result of 1 is not reported to the handler
            if (result != 1) {
                // Success requires both result 0 and a response that URLUtil accepts as a network
                // URL; for example, result 0 with a plain error text is reported as 504.
                if (result == 0 && URLUtil.isNetworkUrl(response)) {
                    onResult(handler, requestCode, 200, response);
                } else {
                    onResult(handler, requestCode, 504, response);
                }
            }
        }
    }

    /**
     * Message fields carry the outcome: what is the caller's request code, arg1 is the status (200
     * or 504), and obj is the raw response string.
     */
    static void onResult(Handler handler, int requestCode, int status, String response) {
        Log.d(TAG, "Return result");
        android.os.Message msg = new android.os.Message();
        msg.what = requestCode;
        msg.arg1 = status;
        msg.obj = response;
        handler.sendMessage(msg);
    }

    private static void startInternal(Context ctx, Handler handler, int requestCode, File file) {
        // 15 * 1000 gives 15000, the same value placed in both timeout extras.
        int timeout = 15 * 1000;
        Intent intent = new Intent(ctx, HttpUploadService.class);
        intent.putExtra("receiver", new MyReceiver(handler, requestCode));
        intent.putExtra("url", URL);
        // The file is passed as a directory with a trailing slash plus a name; for example,
        // /a/b/c.ogg becomes "/a/b/" and "c.ogg".
        intent.putExtra("filePath", file.getParent() + "/");
        intent.putExtra("fileName", file.getName());
        intent.putExtra("uid", "file");
        intent.putExtra("rTimeout", timeout);
        intent.putExtra("cTimeout", timeout);
        ctx.startService(intent);
    }
}
