/*
 * Counts down a self-deleting message bubble. Each tick posts the whole seconds left to a handler,
 * and the finish posts a timeout message and deletes the message row from its conversation. The
 * handler is held weakly, so a collected handler only causes the posts to be skipped; the row is
 * still deleted. stopTimer sets the cancelled flag before cancelling, so if onFinish still runs it
 * only logs. resetTimer clears the flag.
 */
package com.dalmemex.client.controller;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.util.Log;

import java.lang.ref.WeakReference;

public class BubbleTimer extends CountDownTimer {
    private WeakReference<Handler> handlerRef;

    public static final long COUNT_DOWN_INTERVAL = 1000;
    public static final long THIRTY_SECOND = 30000;
    public static final long ONE_SECOND = 1000;

    private boolean running;
    /**
     * Whole seconds left as of the last tick. It stays 10 until the first tick arrives.
     */
    private int remainTime = 10;

    /**
     * The what codes for the timeout and tick messages. rowId travels in each message's Bundle
     * under msg_row_id, so the handler can tell bubbles apart.
     */
    int timeoutMsgId;
    int tickMsgId;
    long rowId;
    long conversationId;
    private final String TAG = "BubbleTimer";

    public BubbleTimer(long millisInFuture, long countDownInterval, MyHandler handler, int tickMsgId, int timeoutMsgId, long rowId, long conversationId) {
        super(millisInFuture, countDownInterval);
        handlerRef = new WeakReference<Handler>(handler);
        this.timeoutMsgId = timeoutMsgId;
        this.tickMsgId = tickMsgId;
        this.rowId = rowId;
        this.conversationId = conversationId;
    }

    /**
     * Same as the first constructor, but with a fixed one-second tick interval.
     */
    public BubbleTimer(long millisInFuture, MyHandler handler, int tickMsgId, int timeoutMsgId, long rowId, long conversationId) {
        super(millisInFuture, ONE_SECOND);
        handlerRef = new WeakReference<Handler>(handler);
        this.timeoutMsgId = timeoutMsgId;
        this.tickMsgId = tickMsgId;
        this.rowId = rowId;
        this.conversationId = conversationId;
    }

    boolean cancelled = false;

    @Override
    public void onFinish() {
        if (!cancelled) {
            Handler handler = handlerRef.get();
            Message msg = new Message();
            Bundle data = new Bundle();
            if (handler != null) {
                msg.what = timeoutMsgId;
                data.putLong("msg_row_id", rowId);
                msg.setData(data);
                handler.sendMessage(msg);
                Log.d(TAG, " request time out excute msg id = ", timeoutMsgId);
            } else {
                Log.d(TAG, " mHandlerRef is null abort onFinish() exceution.");
            }
            // Deletion runs even when the handler is gone, so the message is removed whether or
            // not any screen received the timeout.
            MessagesUtils.deleteSnapChatMsg(MainApplication.getInstance(), conversationId, rowId);
        } else {
            Log.d(TAG, "user canceled timer");
        }
        // running only becomes true in onTick, so a timer that finishes before its first tick
        // reports false throughout.
        running = false;

    }

    @Override
    public void onTick(long millisUntilFinished) {
        running = true;
        // Integer division rounds down: 9,700 ms left gives 9.
        remainTime = (int) (millisUntilFinished / ONE_SECOND);
        Handler handler = handlerRef.get();
        Message msg = new Message();
        Bundle data = new Bundle();
        if (handler != null) {
            msg.what = tickMsgId;
            data.putLong("msg_row_id", rowId);
            data.putInt("remain_time", remainTime);
            msg.setData(data);
            handler.sendMessage(msg);
            Log.d(TAG, " request time out excute msg id = ", tickMsgId);
        } else {
            Log.d(TAG, " mHandlerRef is null abort onTick() exceution.");
        }
    }

    public void stopTimer() {
        cancelled = true;
        cancel();
    }

    public void resetTimer() {
        cancelled = false;
    }

    public int getRemainTime() {
        return remainTime;
    }

    /**
     * True from the first tick until onFinish runs. stopTimer does not change it.
     */
    public synchronized boolean isRunning() {
        return running;
    }

    public long getID() {
        return rowId;
    }
}
