package com.dalmemex.client.app.deprecated;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.TestDriver;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragment;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragmentNew;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;
import com.dalmemex.provider.util.AccountsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

/**
 * Connect grids (jobs.md J71): the users per country (cc_overview) fill the country drawer; a country picked
 * there shows its users (cc_breakdown, answered by stubs/prosody from stubs/server); a user opens the invite card.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectGridTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void signInWithPeersInNewZealand() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        TestDriver.signIn("Me");
        for (String name : new String[] {"Ann", "Bo"}) {
            String token = TestDriver.newUser(name).get("access_token").getAsString();
            TestDriver.call("PUT", "/v1/user", token, "{\"country_code\":\"NZ\"}");
        }
        ServiceManager serviceManager = MainApplication.getServiceManager(app);
        TestDriver.await(() -> serviceManager.mAdapter != null, 20);
        serviceManager.mAdapter.connect();
        TestDriver.await(() -> serviceManager.mAdapter.isServiceAuthenticated(), 20);
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    /**
     * Once the first list (all countries) shows, picks New Zealand in the drawer (among the countries of fewer
     * than 30 users) and waits for its users.
     */
    private static Set<String> showNewZealand(FragmentActivity grid, int drawerId, GridView users) {
        ExpandableListView countries = grid.findViewById(drawerId);
        TestDriver.await(() -> users.getAdapter().getCount() > 0, 30);
        ExpandableListAdapter adapter = countries.getExpandableListAdapter();
        int others = adapter.getGroupCount() - 1;
        countries.expandGroup(others);
        for (int i = 0; i < adapter.getChildrenCount(others); i++) {
            if ("NZ".equals(((Data) adapter.getChild(others, i)).country.iso)) {
                countries.performItemClick(null, countries.getFlatListPosition(ExpandableListView.getPackedPositionForChild(others, i)), 0);
            }
        }
        Set<String> names = new TreeSet<>();
        TestDriver.await(() -> {
            names.clear();
            for (int i = 0; i < users.getAdapter().getCount(); i++) {
                names.add(((TextView) users.getAdapter().getView(i, null, users).findViewById(R.id.username)).getText().toString());
            }
            return names.size() == 2;
        }, 30);
        return names;
    }

    private static DialogFragment invite(FragmentActivity grid, GridView users, Class<?> card) {
        users.performItemClick(null, 0, 0);
        TestDriver.await(() -> grid.getSupportFragmentManager().findFragmentByTag(card.getName()) != null, 10);
        DialogFragment shown = (DialogFragment) grid.getSupportFragmentManager().findFragmentByTag(card.getName());
        assertTrue(shown.getDialog().isShowing());
        return shown;
    }

    @Test
    public void theGridShowsACountrysUsersAndAUserOpensTheInviteCardOfTheAccount() {
        String account = "*5550" + System.nanoTime() % 100000;
        AccountsUtils.addDalmemexNumber(app, account, MainApplication.getInstance().getConfig().username);
        AccountsUtils.setAccountStatus(app, account, 1);
        AccountsUtils.setDalmemexConnect(app, account, 2);
        DalmemexConnectGridActivity grid = Robolectric.buildActivity(DalmemexConnectGridActivity.class).setup().get();
        GridView users = grid.findViewById(R.id.tan_grid);

        assertEquals("[Ann, Bo]", showNewZealand(grid, R.id.tan_countries, users).toString());
        DialogFragment card = invite(grid, users, CCInviteDialogFragment.class);
        assertEquals(CCInviteDialogFragment.getUuidResult((CCInviteDialogFragment) card).profileName,
                ((TextView) card.getDialog().findViewById(R.id.text_profile_name)).getText().toString());
        assertEquals(account, CCInviteDialogFragment.getUuid((CCInviteDialogFragment) card));
    }

    /** As the lobby starts it (LobbyActivityNew: no extras, so the normal action). */
    @Test
    public void theNewGridShowsACountrysUsersAndAUserOpensTheProfileCard() {
        DalmemexConnectGridActivityNew grid = Robolectric.buildActivity(DalmemexConnectGridActivityNew.class,
                new Intent(app, DalmemexConnectGridActivityNew.class)).setup().get();
        GridView users = grid.findViewById(R.id.user_grid);

        assertEquals("[Ann, Bo]", showNewZealand(grid, R.id.left_drawer, users).toString());
        DialogFragment card = invite(grid, users, CCInviteDialogFragmentNew.class);
        assertEquals(CCInviteDialogFragmentNew.getUuidResult((CCInviteDialogFragmentNew) card).profileName,
                ((TextView) card.getDialog().findViewById(R.id.text_profile_name)).getText().toString());
    }
}
