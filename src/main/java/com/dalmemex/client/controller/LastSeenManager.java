/*
 * Polls the chat service for the last-seen state of a set of users and keeps the latest online
 * list and, optionally, last-seen times. schedule runs a repeating task on a single-thread
 * executor that asks the service adapter for the users' last seen. Replies come back as IQ
 * responses through onReceiveIQ, which this object receives only while at least one Callback is
 * registered with it. Each successful reply replaces the online list and time map, then notifies
 * every callback. cancel stops polling and shuts the executor down, and schedule builds a new
 * executor when it finds the old one shut down.
 */
package com.dalmemex.client.controller;

import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.model.utils.ResponseParser;
import com.dalmemex.edge.response.iq.GetLastSeenResponse;
import com.dalmemex.service.xmpp.IQResponse;
import com.dalmemex.service.xmpp.iq.response.LastOnlineResponse;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class LastSeenManager implements ServiceManager.IQCallBack {
    private final String logTag = getClass().getSimpleName();
    /**
     * Replaced by schedule after cancel has shut it down.
     */
    private ScheduledThreadPoolExecutor executor;
    private ScheduledFuture scheduledFuture;
    /**
     * Replaced rather than changed in place on each reply, so a list returned by getOnlineList
     * keeps the state of when it was fetched.
     */
    private List<String> onlineList = new ArrayList<>();
    private Map<String, Long> lastSeenTimes = new HashMap<>();
    private ServiceManager serviceManager;
    /**
     * Copy-on-write, so the notification loop can run while callbacks are added or removed.
     */
    private List<Callback> callbacks = new CopyOnWriteArrayList<Callback>();
    /**
     * When false, lastSeenTimes stays empty and getLastOnlineTime returns 0 for everyone.
     */
    private boolean trackTimes;

    public LastSeenManager() {
        executor = new ScheduledThreadPoolExecutor(1);

        serviceManager = MainApplication.getServiceManager(MainApplication.getInstance());
    }

    public LastSeenManager(boolean trackTimes) {
        this();
        this.trackTimes = trackTimes;
    }

    /**
     * Registers with the service on every call while the list is non-empty, including repeat calls
     * and a null argument.
     */
    public void registerCallback(Callback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }

        if (callbacks.size() > 0) {
            Log.d(logTag, "register IQ");
            serviceManager.registerIQCallback(this);
        }
    }

    /**
     * Detaches from the service once the last callback is gone.
     */
    public void unregisterCallback(Callback callback) {
        if (callback != null && callbacks.contains(callback)) {
            callbacks.remove(callback);
        }

        if (callbacks.size() == 0) {
            Log.d(logTag, "unregister IQ");
            serviceManager.unregisterIQCallback(this);
        }
    }

    /**
     * delay and period are milliseconds, and period is the gap after one run ends before the next
     * begins. userIds is the caller's own list, so later changes to it affect the next poll. An
     * empty list or missing adapter skips that run without stopping the schedule.
     */
    public void schedule(final List<String> userIds, int delay, int period) {
        cancel();
        if (executor.isShutdown()) {
            executor = new ScheduledThreadPoolExecutor(1);
        }

        Log.d(logTag, "schedule() size=" + userIds.size() + " delay=" + delay + " period=" + period);
        scheduledFuture = executor.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (userIds.size() > 0 && serviceManager != null && serviceManager.getAdapter() != null) {
                    serviceManager.getAdapter().getUserLastSeen(userIds);
                }
            }
        }, delay, period, TimeUnit.MILLISECONDS);
    }

    /**
     * Also shuts down the executor, so only a later schedule can restart polling; a no-op when
     * nothing is scheduled.
     */
    public void cancel() {
        if (scheduledFuture != null) {
            Log.d(logTag, "cancel()");
            scheduledFuture.cancel(true);
            scheduledFuture = null;
            executor.shutdown();
        }
    }

    @Override
    public void onReceiveIQ(IQResponse iqResponse) {
        if (iqResponse instanceof LastOnlineResponse) {
            handleLastOnlineResult(iqResponse.getResultCode(), ((LastOnlineResponse) iqResponse).getResult());
        }
    }

    public List<String> getOnlineList() {
        return onlineList;
    }

    /**
     * Milliseconds, or 0 for an unknown user or when times are not tracked.
     */
    public long getLastOnlineTime(String userId) {
        return lastSeenTimes.containsKey(userId) ? lastSeenTimes.get(userId).longValue() : 0;
    }

    /**
     * Only code 200 with a non-empty body that parses to a map changes state; other codes and a
     * null parse leave the old data in place and notify nobody.
     */
    private void handleLastOnlineResult(int code, String body) {
        switch (code) {
            case 200:
                if (TextUtils.isEmpty(body)) return;

                Map<String, GetLastSeenResponse.User> usersMap = ResponseParser.parseUsersLastSeenResponse(body);
                if (usersMap != null) {
                    List<String> online = new ArrayList<>();
                    Map<String, Long> lastSeen = new HashMap<String, Long>();
                    for (Map.Entry<String, GetLastSeenResponse.User> entry : usersMap.entrySet()) {
                        String chatId = entry.getKey();
                        GetLastSeenResponse.User user = entry.getValue();
                        if ("online".equalsIgnoreCase(user.getStatus())) {
                            online.add(chatId);
                        }
                        if (trackTimes) {
                            // server time is in seconds
                            lastSeen.put(chatId, user.getTime() * 1000L);
                        }
                    }

                    Log.d(logTag, "online count: " + online.size());
                    // Both collections are swapped in after the loop rather than filled in place.
                    onlineList = online;
                    lastSeenTimes = lastSeen;

                    for (Callback callback : callbacks) {
                        if (callback != null) {
                            callback.onLastSeenUpdated();
                        }
                    }
                }
                break;
        }
    }

    public interface Callback {
        void onLastSeenUpdated();
    }
}
