/*
 * Measures app usage sessions from the resume and pause events it receives. On pause, two daemon
 * timers start: after 2 seconds in the background, the next resume counts as a new open-app click;
 * after 30 seconds, the session ends and its time-spent event is submitted. On resume, both timers
 * are cancelled, the click is tracked if it is due, and a session starts if none is running. Three
 * Prefs flags mirror the session state, so after the process dies needRecoverySessionData can find
 * a session that started but was never submitted, and recoverySession can close it. All state is
 * guarded by the singleton's monitor, which both timer tasks also lock.
 */
package com.dalmemex.client.controller;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.statics.StaticTracker;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class SessionTools {

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static SessionTools instance = new SessionTools();

    private String logTag = this.getClass().getSimpleName();

    private Timer demonSessionTimer;

    private static boolean sessionStarted = false;

    private Timer demonClickTimer;

    private static boolean openAppEventTracked = false;

    private static boolean newClickOpenDalmemex = false;

    /**
     * Used only to log the session length in stopSession.
     */
    private long sessionStartMillis = 0;

    private final String processBySomeOneKey = "com.dalmemex.process_by_some_one";

    private final String submitTimeSpentKey = "com.dalmemex.have_submit_time_spent";

    private final String startTimeSpentKey = "com.dalmemex.have_start_time_spent";

    public static SessionTools getInstance() {
        return instance;
    }

    private SessionTools() {
        super();
    }

    /**
     * Worked order for a pause at 0 s. On a resume at 10 s, the 2 s click task has already reset
     * openAppEventTracked, so a new open-app click is tracked. The 30 s session timer is
     * cancelled, and startSession does nothing because sessionStarted is still true. On a resume
     * at 1 s, the click timer has not fired, so nothing is tracked and newClickOpenDalmemex is set
     * back to false.
     */
    public synchronized void onAppResume() {
        stopDemonOpenAppTimer();
        startSession();
        cancelDemonSessionTimer();
    }

    public synchronized void onAppPause() {
        startDemonOpenAppTimer();
        startDemonSessionTimer();
    }

    private synchronized void startSession() {
        Log.d(logTag, "startSession()");
        if (!sessionStarted) {
            Log.d(logTag, "new session start.");
            sessionStartMillis = System.currentTimeMillis();
            // Starts the timed event that stopSession or recoverySession later ends under the same
            // "Time_Spend" name.
            StaticTracker.startTrackTimeEvent(MainApplication.getInstance(), "Time_Spend");
            Prefs prefs = MainApplication.getInstance().getConfig();
            // These flags mark the session as started and not yet submitted;
            // needRecoverySessionData reads this state after a restart.
            prefs.putBooleanPrefs(startTimeSpentKey, true);
            prefs.putBooleanPrefs(submitTimeSpentKey, false);
            prefs.putBooleanPrefs(processBySomeOneKey, false);
            sessionStarted = true;
        }
    }

    private synchronized void stopSession() {
        Log.d(logTag, "stopSession()");
        sessionStarted = false;
        long sessionMillis = System.currentTimeMillis() - sessionStartMillis;
        Log.d(logTag, "session length in second = ", sessionMillis / 1000);
        StaticTracker.endTrackSessionEvent(MainApplication.getInstance(), "Time_Spend");
        Prefs prefs = MainApplication.getInstance().getConfig();
        prefs.putBooleanPrefs(startTimeSpentKey, false);
        prefs.putBooleanPrefs(submitTimeSpentKey, true);
        prefs.putBooleanPrefs(processBySomeOneKey, false);
    }

    private synchronized void cancelDemonSessionTimer() {
        Log.d(logTag, "stopDemonSessionEnd()");
        if (demonSessionTimer != null) {
            Log.d(logTag, "reset demon session timer");
            demonSessionTimer.cancel();
            demonSessionTimer.purge();
            demonSessionTimer = null;
        }
    }

    // ends the session once the app has stayed paused for 30 seconds
    private synchronized void startDemonSessionTimer() {
        Log.d(logTag, "startDemonSessionEnd()");
        // Cancelling first means only the newest timer can end the session, even after repeated
        // pauses.
        cancelDemonSessionTimer();
        Log.d(logTag, "start a demon session timer.");
        // A daemon timer thread does not keep the JVM alive.
        demonSessionTimer = new Timer(true);
        DemonSessionEndTask sessionEndTask = new DemonSessionEndTask();
        // The task records its own timer so that, once it holds the lock, it can tell whether it
        // is still the current one.
        sessionEndTask.owner = demonSessionTimer;
        demonSessionTimer.schedule(sessionEndTask, TimeUnit.MILLISECONDS.convert(30,
            TimeUnit.SECONDS));
    }

    // after 2 seconds in the background, the next resume counts as a new open-app click
    private synchronized void startDemonOpenAppTimer() {
        Log.d(logTag, "startDemonOpenAppEvent()");
        if (demonClickTimer != null) {
            Log.d(logTag, "reset demon click timer");
            demonClickTimer.cancel();
            demonClickTimer.purge();
            demonClickTimer = null;
        }
        Log.d(logTag, "start a demon click open app timer.");
        demonClickTimer = new Timer(true);
        demonClickTimer.schedule(new DemonOpenAppTask(), TimeUnit.MILLISECONDS.convert(2,
            TimeUnit.SECONDS));
    }

    private synchronized void stopDemonOpenAppTimer() {
        Log.d(logTag, "stopDemonOpenAppEventEnd()");
        if (demonClickTimer != null) {
            Log.d(logTag, "reset demon click timer");
            demonClickTimer.cancel();
            demonClickTimer.purge();
            demonClickTimer = null;
            newClickOpenDalmemex = false;
        }
        // On a cold start, openAppEventTracked is false, so the first resume tracks a click.
        // Afterwards, only DemonOpenAppTask resets it, after 2 seconds in the background.
        if (!openAppEventTracked) {
            StaticTracker.trackClickOpenDalmemexEvent(MainApplication.getInstance());
            openAppEventTracked = true;
            newClickOpenDalmemex = true;
        }
    }

    static class DemonSessionEndTask extends TimerTask {

        private Timer owner;

        @Override
        public void run() {
            SessionTools tools = SessionTools.getInstance();
            synchronized (tools) {
                // A task that fires after its timer has been cancelled or replaced sees a
                // different or null demonSessionTimer and does nothing.
                if (tools.demonSessionTimer == owner) {
                    tools.stopSession();
                }
            }
        }

    }

    static class DemonOpenAppTask extends TimerTask {

        @Override
        public void run() {
            SessionTools tools = SessionTools.getInstance();
            synchronized (tools) {
                // demonClickTimer stays non-null after the task fires and is cleared only by the
                // next resume, so this check fails only if a resume cleared it first.
                if (tools.demonClickTimer != null) {
                    SessionTools.openAppEventTracked = false;
                    SessionTools.newClickOpenDalmemex = true;
                }
            }
        }

    }

    public synchronized boolean isNewClickOpenDalmemex() {
        return newClickOpenDalmemex;
    }

    /**
     * Together with the started flag written by startSession, this sets up exactly the combination
     * that needRecoverySessionData reports: started, not submitted, and killed.
     */
    public synchronized void forceKillSession() {
        Prefs p = MainApplication.getInstance().getConfig();
        p.putBooleanPrefs(processBySomeOneKey, true);
        p.putBooleanPrefs(submitTimeSpentKey, false);
    }

    /**
     * This writes the same flags as stopSession but leaves the in-memory sessionStarted
     * unchanged.
     */
    public void recoverySession() {
        // Unlike the other public methods it is not synchronized, and it ends the "Time_Spend"
        // event without checking any flags.
        Log.d(logTag, "recoverySession()");
        StaticTracker.endTrackSessionEvent(MainApplication.getInstance(), "Time_Spend");
        Prefs prefs = MainApplication.getInstance().getConfig();
        prefs.putBooleanPrefs(startTimeSpentKey, false);
        prefs.putBooleanPrefs(submitTimeSpentKey, true);
        prefs.putBooleanPrefs(processBySomeOneKey, false);
    }

    /**
     * Missing keys read as not killed, already submitted and not started, so a fresh install
     * returns false. It returns true only after startSession followed by forceKillSession, with no
     * stopSession in between.
     */
    public synchronized boolean needRecoverySessionData() {
        boolean result = false;
        Prefs p = MainApplication.getInstance().getConfig();
        if (p != null) {
            boolean forceKill = p.getBooleanPrefs(processBySomeOneKey, false);
            boolean haveSubmit = p.getBooleanPrefs(submitTimeSpentKey, true);
            boolean haveStart = p.getBooleanPrefs(startTimeSpentKey, false);
            if (forceKill && haveStart && !haveSubmit) {
                result = true;
            }
        }
        return result;
    }
}
