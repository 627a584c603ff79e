package com.dalmemex.client.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.TestDriver;
import com.dalmemex.R;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.wallet.MyWalletActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

/** Game centre list: the partner games of GET /go/v1/game_center, opened by package or link; its menu opens the wallet. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class GameCenterFragmentTest {
    private TabFragmentActivity tabs;
    private GameCenterFragment games;

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        OldUsers.signedIn("Gus Games").goSession();
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    /** Shows the tab as the main screen's pager does: added, then made the visible page. */
    private RecyclerView open() {
        tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        games = (GameCenterFragment) GameCenterFragment.newInstance("Games");
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, games).commitNow();
        games.setMenuVisibility(true);
        return games.getView().findViewById(R.id.game_center_list);
    }

    private static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        list.measure(1000, 4000);
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void listsThePartnerGamesAndOpensAWebGameByItsLink() {
        RecyclerView list = open();
        assertTrue(OldUsers.await(10, () -> list.getAdapter().getItemCount() == 2));
        RecyclerView.ViewHolder first = row(list, 0);
        assertEquals("Word Garden", ((TextView) first.itemView.findViewById(R.id.title)).getText().toString());
        assertEquals("Leafy Games", ((TextView) first.itemView.findViewById(R.id.company_name)).getText().toString());

        row(list, 1).itemView.findViewById(R.id.more).performClick();
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().endsWith("/games/skyhop/"));

        games.onOptionsItemSelected(new RoboMenuItem(R.id.game_center_menu_wallet));
        assertEquals(MyWalletActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anInstalledGameIsLaunchedAndShowsTheAppIcon() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.wordgarden";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(info.packageName, info.packageName + ".Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});

        RecyclerView list = open();
        assertTrue(OldUsers.await(10, () -> list.getAdapter().getItemCount() == 2));
        ImageView more = row(list, 0).itemView.findViewById(R.id.more);
        assertEquals(R.drawable.ic_action_dalmemex_logo, shadowOf(more.getDrawable()).getCreatedFromResId());
        more.performClick();
        assertEquals(main, shadowOf(tabs).getNextStartedActivity().getComponent());
    }

    @Test
    public void offlineShowsTheErrorInsteadOfTheList() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView list = open();
        assertEquals(android.view.View.GONE, list.getVisibility());
        assertEquals(android.view.View.VISIBLE, games.getView().findViewById(R.id.game_center_error).getVisibility());
    }

    @Test
    public void aRefreshBackOnlineShowsTheListAgain() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        RecyclerView list = open();
        assertEquals(android.view.View.GONE, list.getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        games.onRefresh();
        assertTrue(OldUsers.await(10, () -> list.getAdapter().getItemCount() == 2));
        assertEquals(android.view.View.VISIBLE, list.getVisibility());
        assertEquals(android.view.View.GONE, games.getView().findViewById(R.id.game_center_error).getVisibility());
    }
}
