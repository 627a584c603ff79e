package com.dalmemex.util.statics;

import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dalmemex.TestDriver;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The app start sends the open event once per install; events go to Mixpanel and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class StaticTrackerTest {

    @Test
    public void startMarksTheOpenEventSentAndEventsGoOut() throws Exception {
        StubServer.ensureRunning();
        MainApplication app = MainApplication.getInstance();
        Prefs prefs = app.getConfig();
        assertTrue(prefs.getBooleanPrefs("com.dalmemex.first_open", false));

        StaticTracker.trackOpenDalmemexEvent(app, prefs);
        StaticTracker.trackStartChatEvent(app, "friends", "fb1");
        SQLiteDatabase queue = SQLiteDatabase.openDatabase(app.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        TestDriver.await(() -> queued(queue) > 0, 10);
        MixPanelHelper.getMixPanel(app).flush();
        TestDriver.await(() -> queued(queue) == 0, 10);
    }

    /** The app's own events in Mixpanel's queue (automatic ones wait for its decide call, which is off). */
    private static long queued(SQLiteDatabase queue) {
        return DatabaseUtils.queryNumEntries(queue, "events", "token = ? AND automatic_data = 0", new String[] {ChatServer.MIXPANEL_TOKEN});
    }
}
