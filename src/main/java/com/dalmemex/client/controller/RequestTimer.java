/*
 * Gives a one-shot timeout. When the countdown ends without stopTimer, an empty message with msgId
 * goes to the handler. The handler is held weakly, so a collected handler just means no send.
 * onTick does nothing, so only the end matters, and resetTimer clears the cancelled flag after a
 * stop.
 */
package com.dalmemex.client.controller;

import android.os.CountDownTimer;
import android.os.Handler;

import com.dalmemex.client.app.MyHandler;
import com.dalmemex.util.Log;

import java.lang.ref.WeakReference;

public class RequestTimer extends CountDownTimer {
    private WeakReference<Handler> handlerRef;

    int msgId;

    private final String TAG = "RequestTimer";

    public RequestTimer(long millisInFuture, long countDownInterval, MyHandler handler, int msgId) {
        super(millisInFuture, countDownInterval);
        handlerRef = new WeakReference<Handler>(handler);
        this.msgId = msgId;
    }

    /**
     * Checked in onFinish, so a stop still blocks the send if onFinish runs anyway.
     */
    boolean cancelled = false;

    @Override
    public void onFinish() {
        if (!cancelled) {
            Handler handler = handlerRef.get();
            if (handler != null) {
                handler.sendEmptyMessage(msgId);
                Log.d(TAG, " request time out excute msg id = ", msgId);
            } else {
                Log.d(TAG, " mHandlerRef is null abort exceution.");
            }
        } else {
            Log.d(TAG, "user canceled timer");
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
    }

    public void stopTimer() {
        cancelled = true;
        cancel();
    }

    public void resetTimer() {
        cancelled = false;
    }
}
