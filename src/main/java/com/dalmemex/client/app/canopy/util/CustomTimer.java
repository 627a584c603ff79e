/*
 * Drives a ProgressBar from a CountDownTimer: each tick shows the whole seconds elapsed, and
 * finishing resets the bar to zero.
 */
package com.dalmemex.client.app.canopy.util;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.ProgressBar;

@Deprecated
public class CustomTimer extends CountDownTimer {

    ProgressBar progressBar;
    long millisInFuture, countDownInterval;

    public CustomTimer(View v, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);

        if (v instanceof ProgressBar) {
            progressBar = (ProgressBar) v;
        }

        this.millisInFuture = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Integer division drops partial seconds, and the bar's max is treated as a count of
        // seconds. For example, max 30 with 12,400 ms left gives 12 seconds left and progress 18.
        int secondsLeft = (int) (millisUntilFinished / 1000);
        progressBar.setProgress(progressBar.getMax() - secondsLeft);
    }

    @Override
    public void onFinish() {
        progressBar.setProgress(0);
    }
}
