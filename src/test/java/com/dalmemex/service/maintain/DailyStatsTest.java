package com.dalmemex.service.maintain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.dalmemex.AppHost;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.SignIn;
import com.dalmemex.service.xmpp.ChatService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.TimeZone;

/** The daily statistics upload: armed when the chat service starts, run by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class DailyStatsTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    private void runStartedMaintainServices() {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent.getComponent() == null || !MaintainServices.class.getName().equals(intent.getComponent().getClassName()));
        Robolectric.buildService(MaintainServices.class, intent).create().startCommand(0, 1);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (ScheduleTaskReceiver.ACTION_COMPLETE_SCHEDULE.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void theChatServiceArmsTheUploadAndEachUploadArmsTheNextDay() throws Exception {
        ChatService service = AppHost.bindChatService();
        SignIn.newUser();
        service.onStartCommand(new Intent(app, ChatService.class), 0, 1);
        runStartedMaintainServices();
        SignIn.await(() -> alarm() != null);
        ShadowAlarmManager.ScheduledAlarm first = alarm();
        assertTrue(first.triggerAtTime > System.currentTimeMillis() && first.triggerAtTime <= System.currentTimeMillis() + DAY);

        first.operation.send();
        SignIn.await(() -> true);
        runStartedMaintainServices();
        SignIn.await(() -> MainApplication.getInstance().getConfig().getLongPrefs("com.dalmemex.last.stat.timestamp", -1) != -1);
        SignIn.await(() -> alarm() != first && alarm().triggerAtTime > System.currentTimeMillis() + DAY - 60000);
        service.manualDisconnect();
    }

    @Test
    public void theUploadStoresTheCurrentTimeWhateverTheZone() {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        try {
            Robolectric.buildService(MaintainServices.class, new Intent(MaintainServices.ACTION_UPLOAD_STAT)).create().startCommand(0, 1);
            SignIn.await(() -> MainApplication.getInstance().getConfig().getLongPrefs("com.dalmemex.last.stat.timestamp", -1) != -1);
            assertEquals(System.currentTimeMillis(), MainApplication.getInstance().getConfig().getLongPrefs("com.dalmemex.last.stat.timestamp", -1), 60000);
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
