package com.dalmemex.client.controller;

import android.os.CountDownTimer;

import com.dalmemex.util.Log;

import java.lang.ref.WeakReference;

/**
 * Ten-minute countdown that holds its callback weakly, so the timer does not keep it alive. If the
 * callback has been collected, nothing is called.
 */
public class DisconnectTimer extends CountDownTimer {

    private WeakReference<DisconnectTimerCallBack> mCallBack;
    boolean canceled = false;

    private final String tag = "DisconnectTimer";
    /**
     * @param millisInFuture    The number of millis in the future from the call
     *                          to {@link #start()} until the countdown is done and {@link #onFinish()}
     *                          is called.
     * @param countDownInterval The interval along the way to receive
     *                          {@link #onTick(long)} callbacks.
     */
    private DisconnectTimer(long millisInFuture, long countDownInterval, DisconnectTimerCallBack callBack) {
        super(millisInFuture, countDownInterval);
        mCallBack = new WeakReference<>(callBack);
    }
    //countdown timer
    public DisconnectTimer(DisconnectTimerCallBack callBack) {
        // 10 * 60 * 1000 = 600000 ms in total, ticking every 60000 ms.
        this(10 * 60 * 1000, 1 * 60 * 1000, callBack);
    }

    @Override
    public void onFinish() {
        // canceled chooses OnCancel over OnFinished. It stays set until resetTimer.
        if (!canceled) {
            DisconnectTimerCallBack callback = mCallBack.get();
            if (callback != null) {
                callback.OnFinished();
            } else {
                Log.d(tag, " mCallBack is null abort execution.");
            }
        } else {
            DisconnectTimerCallBack callback = mCallBack.get();
            if (callback != null) {
                callback.OnCancel();
            } else {
                Log.d(tag, " mCallBack is null abort execution.");
            }
            Log.d(tag, "user canceled timer");
        }
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Log.d(tag, "running remain time = ", millisUntilFinished);
    }

    public void stopTimer() {
        // The flag is set before cancel(), so any onFinish that still runs reports OnCancel.
        canceled = true;
        cancel();
    }

    /**
     * Only clears the flag; start() must still be called to count down again.
     */
    public void resetTimer() {
        canceled = false;
    }

    public interface DisconnectTimerCallBack {
        void OnFinished();

        void OnCancel();
    }
}
