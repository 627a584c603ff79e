package com.dalmemex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.RemoteException;

import com.dalmemex.AppHost;
import com.dalmemex.SharedPrefs;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.service.xmpp.IChatService;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.CountryUtils;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Chat service lifecycle and locale and clock changes, started by the system's broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class SystemEventsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ChatService service;
    private IChatService binder;

    @Before
    public void signIn() throws Exception {
        service = AppHost.bindChatService();
        binder = IChatService.Stub.asInterface(service.onBind(new Intent(app, ChatService.class)));
        SignIn.newUser();
        // Signed in and online, as registration leaves the app.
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

    /**
     * Hands the service the start intents that the given starter sent it, as Android does for a
     * running service, and returns their actions. (Loopback stays up when the test takes the
     * network away, so other starters' connects would not fail as on a device.)
     */
    private List<String> deliverStarts(Class<?> starter) {
        List<String> actions = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (ChatService.class.getName().equals(intent.getComponent().getClassName())
                    && starter.getName().equals(intent.getDataString())) {
                actions.add(intent.getAction());
                service.onStartCommand(intent, 0, 1);
            }
        }
        return actions;
    }

    private int state() {
        try {
            return binder.getConnectionState();
        } catch (RemoteException e) {
            throw new AssertionError(e);
        }
    }

    private void setNetwork(NetworkInfo info) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SignIn.await(() -> true);
    }

    private ShadowAlarmManager.ScheduledAlarm alarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void bootAndNetworkChangesRunTheChatServiceAndShutdownStopsIt() throws Exception {
        binder.disconnect();
        assertEquals(0, state());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        SignIn.await(() -> true);
        assertEquals(Arrays.asList(ChatService.ACTION), deliverStarts(BootCompletedReceiver.class));
        SignIn.await(() -> state() == 3);

        // The ping alarm pings the server; its pong clears the pong deadline.
        alarm("com.dalmemex.PING_ALARM").operation.send();
        SignIn.await(() -> alarm("com.dalmemex.PONG_TIMEOUT_ALARM") == null);

        // Without a network the service waits for the network's return: no retry alarm.
        ShadowAlarmManager.ScheduledAlarm retry = alarm("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM");
        setNetwork(null);
        assertEquals(Arrays.asList(ChatService.ACTION_DISCONNECT), deliverStarts(MyBroadcastReceiver.class));
        assertEquals(-2, state());
        assertSame(retry, alarm("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM"));

        setNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals(Arrays.asList(ChatService.ACTION_RECONNECT), deliverStarts(MyBroadcastReceiver.class));
        SignIn.await(() -> state() == 3);

        // A pong deadline that passes drops the connection and arms a retry.
        app.sendBroadcast(new Intent("com.dalmemex.PONG_TIMEOUT_ALARM"));
        SignIn.await(() -> alarm("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM") != retry);

        app.sendBroadcast(new Intent("android.intent.action.ACTION_SHUTDOWN"));
        SignIn.await(() -> true);
        assertEquals(ChatService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void aFailedConnectRetriesOnTheReconnectAlarm() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        MainApplication.getInstance().getConfig().putStringPrefs(SharedPrefs.PORT, String.valueOf(closedPort));
        binder.connect();
        // A failed attempt tries again 30 s later.
        SignIn.await(() -> alarm("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM") != null
                && alarm("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM").triggerAtTime > System.currentTimeMillis() + 25000);
        assertEquals(1, state());

        MainApplication.getInstance().getConfig().putStringPrefs(SharedPrefs.PORT, "5222");
        alarm("COM.DALMEMEX.CHATSERVICE.RECONNECT_ALARM").operation.send();
        SignIn.await(() -> state() == 3);
    }

    @Test
    public void localeChangeReloadsTheCountries() {
        CountryUtils.COUNTRY_LIST.clear();
        app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
        SignIn.await(() -> true);
        assertEquals("1", CountryUtils.getCccByIndex(CountryUtils.getIndexByIsoName("US")));
    }

    @Test
    public void clockChangeTakesTheServerTimeAgain() {
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        SignIn.await(() -> true);
        // Now estimated from the server's clock, with the 10 s drift allowance on top.
        long ahead = XmppTimeUtils.getInstance().getServerTime() - System.currentTimeMillis();
        assertTrue("ahead " + ahead, ahead > 8000 && ahead <= 10100);
    }
}
