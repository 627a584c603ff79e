package com.dalmemex.client.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.forums.ForumsMainPage;
import com.dalmemex.service.news.NewFeedMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The More list: forums and games for everyone, the news in India, each row starting its screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreListTest {
    private TabFragmentActivity tabs;

    @Before
    public void setUp() throws Exception {
        AppHost.bindChatService();
        OldUsers.signedIn("Mo More");
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    /** Shows the list as a tab of the main screen and taps the row; returns the intent it starts, or null where no row shows the text. */
    private Intent start(String row) {
        tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        MoreListFragment more = (MoreListFragment) MoreListFragment.newInstance("More");
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, more).commitNow();
        RecyclerView list = more.getView().findViewById(com.dalmemex.R.id.more_list);
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        if (TestDriver.row(list, row) == null) return null;
        TestDriver.row(list, row).performClick();
        return shadowOf(tabs).getNextStartedActivity();
    }

    /** The started intent names this class, and the manifest declares it. */
    private static void opens(Class<?> screen, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(started, 0));
    }

    @Test
    public void forumsAndGamesOutsideIndiaWithoutNews() {
        opens(ForumsMainPage.class, start("Forums"));
        assertEquals(GameCenterFragment.class.getName(), start("Games").getComponent().getClassName());
        assertNull(start("News"));
    }

    @Test
    public void anIndianSimAddsTheNews() {
        TelephonyManager phone = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(phone).setSimOperator("40445");
        opens(NewFeedMain.class, start("News"));
    }
}
