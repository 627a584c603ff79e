/*
 * Counts down the given time on Android's CountDownTimer with one-second ticks that do nothing,
 * and on finish calls the callback only if stopTimer has not set the cancelled flag and a callback
 * was given. stopTimer both sets the flag and cancels the countdown, while resetTimer only clears
 * the flag, so the countdown must be started again through CountDownTimer's start for a new
 * timeout to fire.
 */
package com.dalmemex.service.xmpp.controller;

import android.os.CountDownTimer;

import com.dalmemex.util.Log;

/**
 *
 * General timer for non-location IQ requests.
 *
 * Upon timeout, unless the timer was stopped, it invokes
 * RequestTimeOutCallBack.onRequestTimeOut().
 */
public class IQRequestTimer extends CountDownTimer {
    private final String tag = "RequestTimer";
    boolean cancelled = false;

    private RequestTimeOutCallBack callback;

    /**
     *
     * @param millis time until the timeout fires
     * @param callback
     */
    public IQRequestTimer(long millis, RequestTimeOutCallBack callback) {
        super(millis, 1000);
        this.callback = callback;
    }

    @Override
    public void onFinish() {
        if (!cancelled) {
            if (callback != null) {
                callback.onRequestTimeOut();
                Log.d(tag, " request time out execute callBack");
            } else {
                Log.d(tag, " callBack is null abort execution.");
            }
        } else {
            Log.d(tag, "user canceled timer");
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

    public interface RequestTimeOutCallBack {
        public void onRequestTimeOut();
    }

}
