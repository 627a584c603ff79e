package com.dalmemex.client.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.dalmemex.AppHost;
import com.dalmemex.ChatUsers;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.chaatzconnect.PreviewDalmemexConnectFragmentActivity;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Set;
import java.util.HashSet;

/** Connect: the grid of people as a tab with the countries in the drawer, and as the preview before sign-in. */
@RunWith(RobolectricTestRunner.class)
public class DalmemexConnectTest {

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    private static Set<String> names(GridView grid, String country) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DalmemexConnectUuid user = (DalmemexConnectUuid) grid.getAdapter().getItem(i);
            if (country == null || country.equals(user.profileCountry)) names.add(user.profileName);
        }
        return names;
    }

    /** The countries of cc_overview fill the drawer (under 30 users: under Others); a country picked there fills the grid from cc_breakdown. */
    @Test
    public void aCountryPickedInTheDrawerFillsTheGrid() throws Exception {
        ChatUsers.signInApp();
        for (String name : new String[] {"Kiri", "Aroha"}) {
            String token = TestDriver.newUser(name).get("access_token").getAsString();
            TestDriver.call("PUT", "/v1/user", token, "{\"display_name\":\"" + name + "\",\"country_code\":\"NZ\"}");
        }
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        DalmemexConnectFragment connect = new DalmemexConnectFragment();
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, connect).commitNow();
        connect.onPageSelected();
        ExpandableListView drawer = (ExpandableListView) ((FrameLayout) tabs.findViewById(R.id.left_drawer)).getChildAt(0);
        GridView grid = connect.getView().findViewById(R.id.dalmemex_gridview);

        ExpandableListAdapter countries = drawer.getExpandableListAdapter();
        int[] nz = new int[2];
        assertTrue(ChatUsers.await(30, () -> {
            for (int g = 0; g < countries.getGroupCount(); g++) {
                for (int c = 0; c < countries.getChildrenCount(g); c++) {
                    Data d = (Data) countries.getChild(g, c);
                    if ("NZ".equals(d.country.iso) && d.count == 2) {
                        nz[0] = g;
                        nz[1] = c;
                        return names(grid, null).contains("Kiri");
                    }
                }
            }
            return false;
        }));
        assertEquals("OTHERS", ((Data) countries.getGroup(nz[0])).country.iso);

        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(nz[0])), 0);
        drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(nz[0], nz[1])), 0);
        String newZealand = ((Data) countries.getChild(nz[0], nz[1])).country.name;
        assertTrue(ChatUsers.await(30, () -> grid.getAdapter().getCount() == 2 && names(grid, newZealand).size() == 2));
        assertEquals(new HashSet<>(java.util.Arrays.asList("Aroha", "Kiri")), names(grid, newZealand));
    }

    /** Started as ExploreActivity starts it: the preview profiles at once, the empty-list note, and home goes back. */
    @Test
    public void thePreviewShowsSampleProfilesAndHomeGoesBack() {
        AppHost.bindChatService();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewDalmemexConnectFragmentActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        ActivityController<PreviewDalmemexConnectFragmentActivity> preview =
                Robolectric.buildActivity(PreviewDalmemexConnectFragmentActivity.class, intent).setup();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        GridView grid = preview.get().findViewById(R.id.dalmemex_gridview);
        assertEquals(4, grid.getAdapter().getCount());
        assertTrue(names(grid, null).contains("Asha"));
        assertNotNull(preview.get().findViewById(R.id.sendBtn));

        preview.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(preview.get().isFinishing());
    }
}
