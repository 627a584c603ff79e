/*
 * Keeps a daily statistics upload going by chaining one-shot alarms. An
 * ACTION_SCHEDULE_UPLOAD_STAT intent sets an alarm for the next midnight when no upload is
 * recorded or server time has passed the recorded one. When the alarm fires, ScheduleTaskReceiver
 * sends ACTION_UPLOAD_STAT back here. That path tracks the event, stores server time under
 * com.dalmemex.last.stat.timestamp and sets the next alarm one day later.
 */
package com.dalmemex.service.maintain;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.statics.StaticTracker;

import java.util.Calendar;

public class MaintainServices extends IntentService {
    public static final String ACTION_SCHEDULE_UPLOAD_STAT = "com.dalmemex.schedule.sync_stat";
    public static final String ACTION_UPLOAD_STAT = "com.dalmemex.uploadstat";
    private static final String className = MaintainServices.class.getName();

    public MaintainServices() {
        super(className);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(className, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(className, "services stop!");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            String data = intent.getDataString();
            String action = intent.getAction();
            Log.v(className, "onStartCommand: ", action, " by ", data);
            if (!TextUtils.isEmpty(action)) {
                // The action is first mapped to a case number, with -1 for anything unknown, and
                // then dispatched. An unknown action is dropped the same way as a null intent or
                // an empty action.
                int actionCase = -1;
                switch (action) {
                    case ACTION_SCHEDULE_UPLOAD_STAT:
                        actionCase = 0;
                        break;
                    case ACTION_UPLOAD_STAT:
                        actionCase = 1;
                        break;
                    default:
                        break;
                }
                switch (actionCase) {
                    case 0:
                        scheduleDailyUpload();
                        break;
                    case 1:
                        uploadStat();
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void scheduleDailyUpload() {
        Log.d(className, "checkAndScheduleTask()");
        // -1 is the default when nothing has been recorded; the first test below short-circuits on
        // it.
        long lastUploadTimestamp = MainApplication.getInstance().getConfig().getLongPrefs("com.dalmemex.last.stat.timestamp", -1);
        // Hour and minute come from server time, but the offsets are added to lastUpload, which
        // starts at the device's current time.
        long currentTime = XmppTimeUtils.getInstance().getUTCServerTime();
        Calendar lastUpload = Calendar.getInstance();
        Calendar currentCal = Calendar.getInstance();
        currentCal.setTimeInMillis(currentTime);
        Calendar tmpCal = Calendar.getInstance();
        tmpCal.setTimeInMillis(lastUploadTimestamp);
        // An equal or later stored timestamp means no new alarm is set here.
        if (lastUploadTimestamp == -1 || currentCal.after(tmpCal)) {
            int hour = currentCal.get(Calendar.HOUR_OF_DAY);
            int min = currentCal.get(Calendar.MINUTE);
            // At 14:37, offHour is 9 and offMin is 23, and 14:37 plus 9 h 23 min is 00:00. Seconds
            // are not cleared, so 14:37:45 fires at 00:00:45.
            int offHour = 23 - hour;
            int offMin = 60 - min;
            // On the hour, offMin of 60 is folded into offHour, so the alarm still lands at
            // midnight. For example, 14:00 gives 10 h and 0 min.
            if (offMin == 60) {
                offHour = 24 - hour;
                offMin = 0;
            }
            lastUpload.add(Calendar.HOUR, offHour);
            lastUpload.add(Calendar.MINUTE, offMin);
            Log.d(className, "now is ", hour, ":", min, ".");
            scheduleAlarm(lastUpload);
            Log.d(className, "pending alarm on ", offHour, " hour(s) ", offMin, " min(s).");
        }
    }

    private void scheduleAlarm(Calendar lastUpload) {
        Intent intent = new Intent(this, ScheduleTaskReceiver.class);
        intent.setAction(ScheduleTaskReceiver.ACTION_COMPLETE_SCHEDULE);
        // The data URI, action, component and request code 1 give the PendingIntent a fixed
        // identity. AlarmManager cancels an earlier alarm still pending for the same
        // PendingIntent.
        intent.setData(Uri.parse(AlarmManager.class.getName()));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 1, intent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // From API 23 setAndAllowWhileIdle lets the alarm fire in Doze. On API 19 to 22 setExact
        // is used because plain set is inexact there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, lastUpload.getTimeInMillis(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            am.setExact(AlarmManager.RTC_WAKEUP, lastUpload.getTimeInMillis(), pendingIntent);
        } else {
            am.set(AlarmManager.RTC_WAKEUP, lastUpload.getTimeInMillis(), pendingIntent);
        }
    }

    /**
     * Runs when ScheduleTaskReceiver relays the alarm. It records this upload's server time in the
     * key that scheduleDailyUpload compares against.
     */
    public void uploadStat() {
        Log.d(className, "uploadStat()");
        StaticTracker.trackScheduledEvent(this);
        MainApplication.getInstance().getConfig().putLongPrefs("com.dalmemex.last.stat.timestamp", XmppTimeUtils.getInstance().getUTCServerTime());
        // The next alarm is the same device clock time one day later, so an upload at 00:00:45
        // schedules 00:00:45 the next day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, 1);
        scheduleAlarm(c);
        // Calendar.HOUR is the 12-hour field, so midnight logs as 0.
        Log.d(className, "pending alarm on", c.get(Calendar.DATE), " , ", c.get(Calendar.HOUR), " hour(s) ", c.get(Calendar.MINUTE), " min(s).");
    }
}
