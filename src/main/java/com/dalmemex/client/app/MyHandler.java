/*
 * Handler that forwards each message to a Callback held only through a WeakReference, so the
 * handler does not keep the callback reachable. Once the callback is collected, messages are
 * dropped, and debug builds log the recorded class name.
 */
package com.dalmemex.client.app;

import android.os.Handler;
import android.os.Message;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.lang.ref.WeakReference;

public class MyHandler extends Handler {

    public interface Callback {
        public void handleMessage(Message msg);
    }

    private final WeakReference<Callback> callbackRef;
    private String callbackClassName;

    public MyHandler(Callback callback) {
        this.callbackRef = new WeakReference<Callback>(callback);

        if (ChatServer.DEBUG) {
            // Recorded only in debug builds, because only the debug warning uses it.
            callbackClassName = callback.getClass().getName();
        }
    }

    @Override
    public void handleMessage(Message msg) {
        Callback callback = callbackRef.get();
        if (callback != null) {
            callback.handleMessage(msg);
        } else {
            // Callback is missing.
            if (ChatServer.DEBUG) {
                Log.w("MyHandler", "Callback is missing. Original class is: " + callbackClassName);
            }
        }
    }
}
