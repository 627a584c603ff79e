/*
 * Android Application subclass that builds the app-wide managers at startup and hands them out
 * through getters, several of which create their object on first call. Some startup work runs on a
 * background thread, and the service manager is built then only for a valid account. Activities
 * report pause and resume here. activityOnPause schedules a check one second later, and
 * activityOnResume cancels that check and any pending disconnect, then reconnects on a worker
 * thread. The resumeFromBackground flag links the two paths. A separate two-minute runnable, armed
 * by startDemonServicesAtBackground, disconnects an authenticated XMPP adapter.
 */
package com.dalmemex.client.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.bumptech.glide.Glide;
import com.dalmemex.client.app.preferences.UpdateApkManager;
import com.dalmemex.client.app.share.ShareManager;
import com.dalmemex.client.controller.BlockingManager;
import com.dalmemex.client.controller.DisconnectTimer;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.ContactManager;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.client.controller.ProfileManager;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.SessionTools;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.http.MediaLoader;
import com.dalmemex.client.http.MediaUploader;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.service.xmpp.PopupWorker;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.service.xmpp.message.ConnectionType;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.InviteFriendDialogTracker;
import com.dalmemex.util.LauncherBadgeUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.statics.MixPanelHelper;
import com.dalmemex.util.statics.StaticTracker;

import de.duenndns.ssl.MemorizingTrustManager;

import io.branch.referral.Branch;

import java.io.File;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainApplication extends Application {
    /**
     * Set in onCreate, so getInstance and the runnables that read it see null before then.
     */
    private static MainApplication instance;
    private Prefs prefs;
    private ServiceManager serviceManager;
    private ProfileManager profileManager;
    private BlockingManager blockingManager;
    private UpdateApkManager updateApkManager;
    private MediaLoader messageMediaLoader;
    private MediaUploader messageMediaUploader;
    private DisconnectTimer disconnectTimer;
    /**
     * Created once in onCreate and exposed as a public field.
     */
    public MemorizingTrustManager mMTM;
    /**
     * Created without a Looper argument while the Application is constructed, so it is bound to
     * the main thread and every delayed runnable below runs there.
     */
    private Handler handler = new Handler();
    /**
     * Both outcomes clear disconnectTimer, so activityOnResume only calls stopTimer on a timer
     * that has neither finished nor been cancelled.
     */
    private final DisconnectTimer.DisconnectTimerCallBack disconnectCallback = new DisconnectTimer.DisconnectTimerCallBack() {
        @Override
        public void OnFinished() {
            Log.d("MainApplication", "DisconnectTimerCallBack.OnFinished()");
            // serviceManager can still be null here when no valid account existed at startup, so
            // each link is checked before disconnecting.
            if (serviceManager != null && serviceManager.mAdapter != null && serviceManager.mAdapter.isServiceAuthenticated()) {
                Log.d("MainApplication", "disconnect now.");
                serviceManager.mAdapter.disconnect();
            }
            disconnectTimer = null;
        }

        @Override
        public void OnCancel() {
            disconnectTimer = null;
        }
    };
    /**
     * True only after the pause check switched the connection to BACKGROUND; the resume thread
     * consumes it to send FOREGROUND exactly once.
     */
    private boolean resumeFromBackground = false;
    /**
     * Posted one second after activityOnPause; activityOnResume removes it if the user returns
     * within that second, so a quick switch between activities never triggers it.
     */
    Runnable checkBackgroundRunnable = new Runnable() {
        public void run() {
            if (isApplicationSentToBackground() || PopupWorker.getInstance().isScreenOff(instance)) {
                // Without GCM nothing is scheduled and the connection is left open while the app
                // is in the background.
                if (GcmUtils.isGcmEnableDevice(getApplicationContext())) {
                    // A new timer replaces the field each time; its callback clears the field when
                    // it finishes or is cancelled.
                    disconnectTimer = new DisconnectTimer(disconnectCallback);
                    disconnectTimer.start();
                    Log.d("MainApplication", "timer start");

                    //  be sure that number of messages are zero.
                    serviceManager.clearBadgeCount();
                    // activityOnResume sends the foreground type only when resumeFromBackground is
                    // set here.
                    serviceManager.updateConnectionType(ConnectionType.BACKGROUND);
                    // Must follow the BACKGROUND update so the next resume knows to restore the
                    // FOREGROUND type.
                    resumeFromBackground = true;

                } else {
                    Log.d("MainApplication", "no gcm");
                }
            } else {
                Log.d("MainApplication", "not in back grounds");
            }
        }
    };
    /**
     * Guards the resume thread: if one connect sequence is already running, a second resume skips
     * the whole block instead of waiting.
     */
    private AtomicBoolean connecting = new AtomicBoolean(false);
    /**
     * Posted by startDemonServicesAtBackground with a two-minute delay and removed by
     * endDemonServicesAtBackground.
     */
    private Runnable demonDisconnectRunnable = new Runnable() {
        @Override
        public void run() {
            if (serviceManager != null && serviceManager.mAdapter != null && serviceManager.mAdapter.isServiceAuthenticated()) {
                Log.d("MainApplication", "mBackGroundDemoDisconnectThread : => disconnect now.");
                serviceManager.mAdapter.disconnect();
            }
        }
    };

    /**
     * Create main Application
     */
    public MainApplication() {
        Log.d("MainApplication", "MainApplication()");
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // before any initialization code uses them.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainApplication", "onCreate()");
        // Assigned first because the background thread below and static accessors rely on
        // getInstance.
        instance = this;

        /**
         * Initialize Chatserver Library
         */
        ChatServer.init(this);

        Helper.getChannelId(this);

        /**
         * Initialize Branch
         */
        Branch.getAutoInstance(this);

        mMTM = new MemorizingTrustManager(this);

        // Built before the tracking call, which takes prefs as an argument.
        prefs = new Prefs(PreferenceManager.getDefaultSharedPreferences(this));

        StaticTracker.trackOpenDalmemexEvent(this, prefs);

        if (!AccountManager.getInstance().isValidUser()) {
            // Not valid user, update default people name and status only on MixPanel for un register user
            MixPanelHelper.updatePeopleNameAndStatus(getBaseContext(), "Unregistered User", null);
        }

        // heavy initialization runs on a background thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Unregistered users get no service manager here; it is created later by the
                // getters or by activityOnResume.
                if (AccountManager.getInstance().isValidUser()) {

                    initServiceManager();
                }

                /**
                 * initialize countries
                 */
                CountryUtils.init(instance);

                /**
                 * create media folders on a background thread
                 */
                File externalDirectory = Environment.getExternalStorageDirectory();
                // Builds, for example, <external storage>/Dalmemex/Media/Dalmemex Voice Notes. The
                // step is skipped when there is no directory or its path is empty.
                if (externalDirectory != null) {

                    String sdCardDir = externalDirectory.getPath();
                    if (!TextUtils.isEmpty(sdCardDir)) {
                        String appMediaPath = sdCardDir + "/Dalmemex";
                        FileUtils.createDirsAndNoMedia(appMediaPath + "/Media/Dalmemex Voice Notes");

                    }
                }
                // Assigned last on the background thread, so getUpdateApkManager returns null
                // until this thread reaches it.
                updateApkManager = new UpdateApkManager(MainApplication.this);
            }
        }).start();
        // These run on the main thread while the background thread is still working.
        // profileManager must exist before getContactManager passes it to ContactManager.
        profileManager = new ProfileManager(this);
        blockingManager = new BlockingManager(this);
        FacebookManager.getInstance().initialize(this);
        InviteFriendDialogTracker.getInstance().setContext(this);
        ShareManager.getInstance().initialize();
    }

    @Override
    public void onTerminate() {
        // Kills the session before the framework's own termination handling.
        SessionTools.getInstance().forceKillSession();
        super.onTerminate();
    }

    /**
     * The application has run out of memory.
     * Release any non critical memory resources
     */
    @Override
    public void onLowMemory() {
        Log.d("MainApplication", "onLowMemory()");
        super.onLowMemory();
        // Empties Glide's in-memory cache entirely, while onTrimMemory below trims it by level.
        Glide.get(this).clearMemory();
    }

    /**
     * Trims Glide's memory cache for the given level.
     *
     * @param level memory level value
     */
    @Override
    public void onTrimMemory(int level) {
        Log.d("MainApplication", "onTrimMemory() " + level);
        super.onTrimMemory(level);
        Glide.get(this).trimMemory(level);
    }

    @Override
    protected void finalize() throws Throwable {
        Log.d("MainApplication", "finalize()");
        super.finalize();
    }

    @Deprecated
    public static MainApplication getApp(Context caller) {
        // The cast assumes the caller's application context is this class; any other Application
        // type throws ClassCastException.
        return (MainApplication) caller.getApplicationContext();
    }

    @Deprecated
    public static Prefs getConfig(Context caller) {
        MainApplication app = getApp(caller);
        return app.prefs;
    }

    public Prefs getConfig() {
        return prefs;
    }


    /**
     * UpdateApkManager getter to manage new version installation
     *
     * @param caller where from to get the application Context
     * @return UpdateApkManager - APK Updates Manager
     */
    public static UpdateApkManager getUpdateApkManager(Context caller) {
        MainApplication app = getApp(caller);
        // May still be null shortly after startup, because the field is set at the end of
        // onCreate's background thread.
        return app.updateApkManager;
    }


    /**
     * Locks the app object, the same lock the synchronized getServiceManager() and
     * initServiceManager use. The three paths therefore never create two ServiceManagers, and once
     * set the field is never cleared.
     */
    public static ServiceManager getServiceManager(Context caller) {

        MainApplication app = (MainApplication) caller.getApplicationContext();

        synchronized (app) {
            if (app.serviceManager == null) {
                //  never set null to 'serviceManager'.
                app.serviceManager = new ServiceManager(app);
            }
            return app.serviceManager;
        }
    }

    public synchronized ServiceManager getServiceManager() {
        if (serviceManager == null) {
            //  never set null to 'serviceManager'.
            serviceManager = new ServiceManager(instance);
        }
        return serviceManager;
    }


    /**
     * Called from onCreate's background thread and from the resume thread; uses instance, which is
     * the same object as this once onCreate has run.
     */
    private synchronized void initServiceManager() {
        MainApplication app = instance;
        if ((app.serviceManager == null)) {
            //  never set null to 'serviceManager'.
            app.serviceManager = new ServiceManager(app);
        }
    }

    public ProfileManager getProfileManager() {
        return profileManager;
    }

    private ContactManager contactManager;

    /** The phone-book contacts and their profiles (older code), made on first call. */
    public ContactManager getContactManager() {
        // Built on first call with whatever profileManager holds then, which is set during
        // onCreate.
        if (contactManager == null) {
            contactManager = new ContactManager(this, profileManager);
        }
        return contactManager;
    }

    private JidManager jidManager;

    /** The device's own JID (older code), made on first call. */
    public JidManager getJidManager() {
        if (jidManager == null) {
            jidManager = new JidManager(this);
        }
        return jidManager;
    }

    public static JidManager getJidManager(Context context) {
        return ((MainApplication) context.getApplicationContext()).getJidManager();
    }

    public MediaLoader getMessageMediaLoader() {

        if (messageMediaLoader == null) {
            // Loader and uploader use identical settings: one retry, a 1 MB disk cache and six
            // worker threads.
            int maxRetry = 1;
            int diskCacheSizeMB = 1;
            int threadCount = 6;
            messageMediaLoader = new MediaLoader(getApplicationContext(), maxRetry, diskCacheSizeMB, threadCount);
        }
        return messageMediaLoader;
    }

    public MediaUploader getMessageMediaUploader() {

        if (messageMediaUploader == null) {
            int maxRetry = 1;
            int diskCacheSizeMB = 1;
            int threadCount = 6;
            messageMediaUploader = new MediaUploader(getApplicationContext(), maxRetry, diskCacheSizeMB, threadCount);
        }
        return messageMediaUploader;
    }


    public BlockingManager getBlockingManager() {
        return blockingManager;
    }

    public static MainApplication getInstance() {
        return instance;
    }

    /**
     * Gets the package name of the most recently used app.
     *
     * @return String
     */
    private String getTopPackageName() {
        // On Lollipop and later, usage stats from the last ten seconds are keyed by lastTimeUsed,
        // and the latest entry wins. For example, entries used at 1000 and 1500 return the package
        // used at 1500. Entries with equal times keep the later one in the list. When the query
        // yields nothing, the result is an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            UsageStatsManager statsManager = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
            long duration = 1000 * 10;
            long end = System.currentTimeMillis();
            long begin = end - duration;
            List<UsageStats> usageStatsInfos = statsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, begin, end);
            if (usageStatsInfos != null) {
                SortedMap<Long, UsageStats> sortedMap = new TreeMap<>();
                for (UsageStats stats : usageStatsInfos) {
                    sortedMap.put(stats.getLastTimeUsed(), stats);
                }
                if (!sortedMap.isEmpty()) {
                    return sortedMap.get(sortedMap.lastKey()).getPackageName();
                } else {
                    return "";
                }
            } else {
                return "";
            }
        } else {
            // Before Lollipop the top activity of the single most recent task gives the package.
            ActivityManager activityManager = (ActivityManager) instance.getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (!tasks.isEmpty()) {
                return tasks.get(0).topActivity.getPackageName();
            } else {
                return "";
            }
        }
    }

    /**
     * Any top package other than this app's counts as background, including the empty string
     * returned when no usage data is available. The result is false only when instance is null or
     * this app is on top.
     */
    public boolean isApplicationSentToBackground() {
        boolean ret = false;
        if (instance != null) {
            String topPackageName = getTopPackageName();
            if (!instance.getPackageName().equals(topPackageName)) {
                ret = true;
            }
        }
        return ret;
    }

    public boolean isApplicationSentToBackgroundWithOutPopup() {
        // Additionally treats the app as in the foreground while PopupActivity is running.
        return (isApplicationSentToBackground() && !PopupActivity.IsRunning);
    }

    /**
     * A separate test from isApplicationSentToBackground. On Lollipop and later it looks for a
     * process of foreground importance that lists this package, and it starts from true, so
     * finding none means background.
     */
    public boolean isAppIsInBackground() {
        boolean isInBackground = true;
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
            if (runningProcesses != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            if (activeProcess.equals(getPackageName())) {
                                isInBackground = false;
                            }
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            ComponentName componentInfo = taskInfo.get(0).topActivity;
            if (componentInfo.getPackageName().equals(getPackageName())) {
                isInBackground = false;
            }
        }
        return isInBackground;
    }


    public void activityOnPause() {
        Log.i("MainApplication", "activityOnPause()");
        LauncherBadgeUtils.clearBadge(getApplicationContext());
        // The one-second delay lets the next activity's resume cancel the check during normal
        // navigation.
        handler.postDelayed(checkBackgroundRunnable, 1000);
        SessionTools.getInstance().onAppPause();
    }

    public void activityOnResume() {
        Log.i("MainApplication", "activityOnResume()");
        // Stops a pending disconnect started by the background check.
        if (disconnectTimer != null) {
            disconnectTimer.stopTimer();
            Log.i("MainApplication", "stop disconnect timer");
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                // compareAndSet lets only the first of two concurrent resume threads through.
                if (connecting.compareAndSet(false, true)) {     // Maybe two thread call this method.
                    if (serviceManager == null) {
                        initServiceManager();
                    }
                    // With no adapter, no connect is attempted, but the time refresh and flag
                    // reset still run.
                    if (serviceManager.mAdapter != null) {
                        //  connect.
                        if (!serviceManager.mAdapter.isServiceAuthenticated()) {
                            serviceManager.mAdapter.connect();
                        } else {
                            // An authenticated connection only needs its type restored, and only
                            // if the pause check had set BACKGROUND.
                            if (resumeFromBackground) {
                                serviceManager.mAdapter.updateConnectionType(ConnectionType.FOREGROUND);
                                resumeFromBackground = false;
                            }
                        }
                    }
                    XmppTimeUtils.getInstance().refresh();
                    // Released at the end, so a later resume can run the sequence again.
                    connecting.set(false);
                }
            }
        }).start();
        // Resuming cancels the two-minute background disconnect as well as the pending pause
        // check.
        endDemonServicesAtBackground();
        //  clear the checking for app is sent to background mode
        handler.removeCallbacks(checkBackgroundRunnable);
        SessionTools.getInstance().onAppResume();
    }

    public void setResumeFromBackground(boolean resumeFromBackground) {
        this.resumeFromBackground = resumeFromBackground;
    }

    public void startDemonServicesAtBackground() {
        handler.removeCallbacks(demonDisconnectRunnable);
        // Two minutes is 120000 ms; removing first makes repeated calls restart the countdown
        // rather than queue several disconnects.
        long connectDuration = TimeUnit.MILLISECONDS.convert(2, TimeUnit.MINUTES);
        handler.postDelayed(demonDisconnectRunnable, connectDuration);
    }

    public void endDemonServicesAtBackground() {
        handler.removeCallbacks(demonDisconnectRunnable);
    }

    /**
     * True only when an adapter exists and reports an authenticated service.
     */
    public boolean isXmppRunning() {
        boolean running = false;
        if (serviceManager != null && serviceManager.mAdapter != null) {
            running = serviceManager.mAdapter.isServiceAuthenticated();
        }
        return running;
    }


}
