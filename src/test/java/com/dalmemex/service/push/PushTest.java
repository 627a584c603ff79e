package com.dalmemex.service.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

import com.dalmemex.AppHost;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.SignIn;
import com.dalmemex.service.push.gcm.DalmemexInstanceIDListenerService;
import com.dalmemex.service.push.gcm.GcmIntentService;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.service.xmpp.IChatService;
import com.dalmemex.util.GcmUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Collections;

/** Push messages and the push token, on a device with Play services. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.PlayServicesPresent.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private IChatService binder;
    private ChatService service;

    /** The device has Play services. */
    @Implements(GooglePlayServicesUtil.class)
    public static class PlayServicesPresent {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    @Before
    public void signIn() throws Exception {
        service = AppHost.bindChatService();
        binder = IChatService.Stub.asInterface(service.onBind(new Intent(app, ChatService.class)));
        SignIn.newUser();
        ServiceManager manager = MainApplication.getInstance().getServiceManager();
        SignIn.await(() -> manager.mAdapter != null);
        manager.mAdapter.connect();
        SignIn.await(() -> state() == 3);
        shadowOf(app).clearStartedServices();
    }

    @After
    public void signOut() {
        service.manualDisconnect();
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    private int state() {
        try {
            return binder.getConnectionState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the next service the app started, of the given class, as Android would. */
    private <T extends Service> T runStarted(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    private Bundle push(String body, String badge) {
        Bundle data = new Bundle();
        data.putString("gcm.notification.body", body);
        data.putString("gcm.notification.badge", badge);
        data.putString("gcm.notification.chat_id", "u1001");
        return data;
    }

    private int badge() {
        int count = -1;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(sent.getAction())) {
                count = sent.getIntExtra("badge_count", -1);
            }
        }
        return count;
    }

    @Test
    public void aPushInTheBackgroundNotifiesAndWakesTheChatService() throws Exception {
        binder.disconnect();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.emptyList());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        GoogleCloudMessaging.deliver(app, push("Ann: see you at 8", "3"));
        SignIn.await(() -> true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        runStarted(GcmIntentService.class);
        SignIn.await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());

        assertEquals("Ann: see you at 8", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
        assertEquals(3, badge());
        Intent wake = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.ACTION_ACTIVITE_RECEIVE_PUSH, wake.getAction());
        service.onStartCommand(wake, 0, 2);
        SignIn.await(() -> state() == 3);
    }

    @Test
    public void aPushWhileTheAppIsInFrontOnlySetsTheBadge() {
        ActivityManager.RunningAppProcessInfo front = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[] {app.getPackageName()});
        front.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(front));

        GoogleCloudMessaging.deliver(app, push("Ann: hi", "x"));
        SignIn.await(() -> true);
        runStarted(GcmIntentService.class);
        SignIn.await(() -> badge() != -1);

        assertEquals(0, badge());
        assertEquals(0, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void theTabScreenSubmitsThePushTokenOnceAndAgainOnRefresh() throws Exception {
        Robolectric.buildActivity(TabFragmentActivity.class).setup();
        Intent start;
        while ((start = shadowOf(app).peekNextStartedService()) != null && !start.getComponent().getClassName().equals(PushControlServices.class.getName())) {
            shadowOf(app).getNextStartedService();
        }
        assertEquals(PushControlServices.ACTION_INIT_GCM_SERVICES, start.getAction());
        runStarted(PushControlServices.class);
        SignIn.await(() -> !GcmUtils.getRegistrationId(app).isEmpty());
        String token = GcmUtils.getRegistrationId(app);
        String refresh = AccountManager.getInstance().getAccountInfo().getUserToken().getRefreshToken();
        assertTrue(SignIn.http("POST", "/v1/auth/token", null, "X-Refresh-Token", refresh).contains("\"push_token\":\"" + token + "\""));

        // Registered already: the next start submits nothing.
        app.startService(new Intent(PushControlServices.ACTION_INIT_GCM_SERVICES).setClass(app, PushControlServices.class));
        assertTrue(shadowOf(runStarted(PushControlServices.class)).isStoppedBySelf());

        // A refreshed token clears the record and submits again.
        Robolectric.buildService(DalmemexInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
        assertEquals("", GcmUtils.getRegistrationId(app));
        runStarted(PushControlServices.class);
        SignIn.await(() -> token.equals(GcmUtils.getRegistrationId(app)));
    }

    @Test
    public void aTokenTheServerRefusesIsNotKept() {
        AccountManager.getInstance().getAccountInfo().getUserToken().setAccessToken("expired");
        app.startService(new Intent(PushControlServices.ACTION_INIT_GCM_SERVICES).setClass(app, PushControlServices.class));
        PushControlServices push = runStarted(PushControlServices.class);
        SignIn.await(() -> shadowOf(push).isStoppedBySelf());
        assertFalse(GcmUtils.isGcmEnableDevice(app));
        assertEquals("", GcmUtils.getRegistrationId(app));
    }
}
