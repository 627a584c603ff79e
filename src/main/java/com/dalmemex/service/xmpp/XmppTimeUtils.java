/*
 * Keeps a cached reading of the server clock and extrapolates the current server time from it with
 * the local clock. init fetches the time from the service adapter only when it is authenticated
 * and writes the value and its local timestamp together under CACHE_LOCK; getServerTime copies
 * both under the same lock. A read that finds the cache empty or stale starts a background thread
 * to refetch and still answers at once, using the local clock when nothing is cached.
 */
package com.dalmemex.service.xmpp;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.util.Log;

import java.util.concurrent.TimeUnit;

public class XmppTimeUtils {
    private final static String 	TAG = XmppTimeUtils.class.getName();
    private static XmppTimeUtils instance = null;
    private static long cacheTimestamp = 0;
    private static long cachedServerTime = 0;
    private static final Object CACHE_LOCK = new Object();
    /**
     * Fifteen minutes, which is 900000 ms.
     */
    private static final long CACHE_VALID_MILLIS = TimeUnit.MILLISECONDS.convert(15, TimeUnit.MINUTES);
    /**
     * Added to the elapsed time in both the staleness check and the extrapolated result, so the
     * cache counts as stale about 10 s early.
     */
    private static final long MAX_CLOCK_DRIFT = 10000;

    private static boolean refreshing = false;

    private XmppTimeUtils() {
    }

    public static synchronized  XmppTimeUtils getInstance() {

        if (null == instance) {
            instance = new XmppTimeUtils();
            instance.init();
        }
        return instance;
    }

    public synchronized void init() {
        if (!refreshing) {
            Log.d(TAG, "init() => start refresh server time");
            refreshing = true;
            ServiceManager manager = MainApplication.getInstance().getServiceManager();
            // When not connected and authenticated the cache is left as it was.
            if (manager != null && manager.mAdapter != null && manager.mAdapter.isServiceAuthenticated()) {
                long serverTime = manager.mAdapter.getServerTime();
                Log.d(TAG, "mServerTimeCache = ", serverTime);
                synchronized (CACHE_LOCK) {
                    cachedServerTime = serverTime;
                    // A server time of zero or less leaves the timestamp at 0, which every later
                    // read treats as no cache.
                    cacheTimestamp = serverTime > 0 ? System.currentTimeMillis() : 0;
                }
            }
            refreshing = false;
        } else {
            Log.d(TAG, "server time is refreshing.");
        }
    }

    public  long getServerTime() {
        long timestamp;
        long serverTime;
        synchronized (CACHE_LOCK) {
            timestamp = cacheTimestamp;
            serverTime = cachedServerTime;
        }
        // Example: cached 5 minutes ago gives 300000 + 10000 = 310000 ms, below 900000, so the
        // cache is valid and the result is serverTime + 310000.
        long elapsedMillisSinceLastUpdate = System.currentTimeMillis() - timestamp + MAX_CLOCK_DRIFT;

        if (timestamp == 0 ||
                serverTime == 0 ||
                elapsedMillisSinceLastUpdate > CACHE_VALID_MILLIS) {
            Log.d(TAG, " server time is invalid, start update now.");
            refreshInBackground();
        } else {
            Log.d(TAG, " server time still valid, no need update.");
        }
        // With no timestamp the local clock is returned, so callers get a value even before the
        // first fetch.
        long time = timestamp > 0 ? (serverTime + elapsedMillisSinceLastUpdate) : System.currentTimeMillis();
        return time;
    }

    /**
     * The server time as epoch millis, which are already UTC whatever the default zone.
     */
    public long getUTCServerTime() {
        long now = getServerTime();
        return now;
    }

    public void refresh() {
        Log.d(TAG, "refresh()");
        // Reads the cache fields without CACHE_LOCK, unlike getServerTime.
        long elapsedMillisSinceLastUpdate = System.currentTimeMillis() - cacheTimestamp + MAX_CLOCK_DRIFT;

        if (cacheTimestamp == 0 ||
                cachedServerTime == 0 ||
                elapsedMillisSinceLastUpdate > CACHE_VALID_MILLIS) {
            Log.d(TAG, " server time is invalid, start update now.");
            refreshInBackground();
        } else {
            Log.d(TAG, " server time still valid, no need update.");
        }
    }

    private void refreshInBackground() {
        // Each call starts a new thread that runs init on the singleton, so the caller never
        // blocks on the service.
        new Thread(new Runnable() {
            @Override
            public void run() {
                instance.init();
            }
        }).start();
    }
}
