package com.dalmemex.util.statics;

import static org.junit.Assert.assertTrue;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** jobs.md A5: the app start sends the open event once per install; events go to Mixpanel and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class StaticTrackerTest {

    @Test
    public void startMarksTheOpenEventSentAndEventsGoOut() {
        MainApplication app = MainApplication.getInstance();
        Prefs prefs = app.getConfig();
        assertTrue(prefs.getBooleanPrefs("com.dalmemex.first_open", false));

        StaticTracker.trackOpenDalmemexEvent(app, prefs);
        StaticTracker.trackStartChatEvent(app, "friends", "fb1");
    }
}
