package com.dalmemex.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.SharedPrefs;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryProfileRequest;
import com.dalmemex.request.SubmitUpgrade15VersionRequest;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.List;

/** Master-account upgrade: the number and Go session of the device's chat account, and the 1.5 upgrade. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class DalmemexSessionManagerTest {
    private final List<Object> results = new ArrayList<>();

    private final DalmemexSessionManager.DalmemexSessionCallBack.CreatedSessionCallBack loginResult =
            new DalmemexSessionManager.DalmemexSessionCallBack.CreatedSessionCallBack() {
                public void onCreateSuccess(String authorization) { results.add(authorization); }
                public void onCreateFail(int errCode, String errMsg) { results.add(errCode); }
            };

    /** The device's chat account, kept as the older activation screens keep it. */
    private static void deviceIs(OldUsers user) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("avjvVZkP34KpTupX", Prefs.encrypt(user.chatId)).putString(SharedPrefs.SERVER, ChatServer.DOMAIN).commit();
    }

    @Test
    public void numberThenSessionOnlyForTheOwnersDevice() throws Exception {
        AppHost.bindChatService();
        OldUsers ann = OldUsers.create("Ann", "hi");
        deviceIs(ann);
        String number = OldUsers.newNumber();
        DalmemexSessionManager.getInstance().createDalmemexId(number, ann.id,
                new DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack() {
                    public void onCreateSuccess(String dalmemexId, String dalmemexNumber) { results.add(dalmemexNumber); }
                    public void onCreateFail(int errCode, String errMsg) { results.add(errCode); }
                });
        assertTrue(OldUsers.await(10, () -> !results.isEmpty()));
        assertEquals(number, results.remove(0));
        assertEquals(number, DalmemexSessionManager.getInstance().getDalmemexSession().getDalmemexNumber());

        deviceIs(OldUsers.create("Bob", "hi"));
        DalmemexSessionManager.getInstance().login(loginResult);
        assertTrue(OldUsers.await(10, () -> !results.isEmpty()));
        assertEquals(403, results.remove(0));
        assertFalse(DalmemexSessionManager.getInstance().haveLogin());

        deviceIs(ann);
        DalmemexSessionManager.getInstance().login(loginResult);
        assertTrue(OldUsers.await(10, () -> !results.isEmpty()));
        assertTrue(DalmemexSessionManager.getInstance().haveLogin());
        assertEquals(DalmemexSessionManager.getInstance().getDalmemexSession().getAuthorization(), results.get(0));
    }

    @Test
    public void upgradeJoinsAnOlderNumberToTheDevicesAccount() throws Exception {
        AppHost.bindChatService();
        OldUsers ann = OldUsers.create("Ann Master", "hi");
        deviceIs(ann);
        String uid = "*" + OldUsers.newNumber();
        AsyncRequest.Payload upgrade = new AsyncRequest.Payload();
        SubmitUpgrade15VersionRequest.start(RuntimeEnvironment.getApplication(), upgrade, uid, 1);
        assertTrue(OldUsers.await(10, () -> upgrade.bundle != null));
        assertEquals(200, upgrade.resultCode);

        AsyncRequest.Payload lookup = new AsyncRequest.Payload();
        QueryProfileRequest.start(lookup, 2, uid);
        assertTrue(OldUsers.await(10, () -> lookup.bundle != null));
        ArrayList<QueryProfileRequest.Item> items = lookup.bundle.getParcelableArrayList("items");
        assertEquals("Ann Master", items.get(0).profileName);
    }
}
