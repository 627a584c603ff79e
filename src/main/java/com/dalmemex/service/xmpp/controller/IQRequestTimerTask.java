/*
 * Timer task that calls its callback when run, unless cancel was called first or no callback was
 * given; cancel sets the flag before TimerTask's own cancel, so a run that starts afterwards still
 * skips the callback.
 */
package com.dalmemex.service.xmpp.controller;

import java.util.TimerTask;

public class IQRequestTimerTask extends TimerTask {

    private boolean cancelled = false;
    private RequestTimeOutCallBack callback;

    public IQRequestTimerTask(RequestTimeOutCallBack callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        if (!cancelled && callback != null) {
            callback.onRequestTimeOut();
        }
    }

    @Override
    public boolean cancel() {
        cancelled = true;
        return super.cancel();
    }

    public interface RequestTimeOutCallBack {
        public void onRequestTimeOut();
    }

}
