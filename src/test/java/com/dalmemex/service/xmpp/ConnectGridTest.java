package com.dalmemex.service.xmpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import com.dalmemex.TestDriver;
import com.dalmemex.client.R;
import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;
import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragment;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragmentNew;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;
import com.dalmemex.xmpp.extension.DalmemexPacketExtension;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.jivesoftware.smack.packet.Message;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Connect grids: the users per country (cc_overview) fill the country drawer; a country picked
 * there shows its users (cc_breakdown, answered by stubs/prosody from stubs/server); a user opens the invite card,
 * whose Invite sends the user the connect request (type 131) with the typed text.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectGridTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private final Map<String, ChatUsers.Peer> peers = new HashMap<>();

    @Before
    public void signInWithPeersInNewZealand() throws Exception {
        ChatUsers.signInApp();
        for (String name : new String[] {"Ann Lee", "Bo"}) {
            ChatUsers.Peer peer = new ChatUsers.Peer();
            ChatUsers.call("PUT", "/v1/user", peer.token, "{\"display_name\":\"" + name + "\",\"country_code\":\"NZ\"}");
            peers.put(peer.id, peer);
        }
    }

    @After
    public void signOut() throws Exception {
        for (ChatUsers.Peer peer : peers.values()) {
            peer.close();
        }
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

    /** A new active account with connect turned on, whose uuid the grid sends requests as. */
    private String newConnectAccount() {
        String account = "*5550" + System.nanoTime() % 100000;
        AccountsUtils.addDalmemexNumber(app, account, ChatUsers.appId());
        AccountsUtils.setAccountStatus(app, account, 1);
        AccountsUtils.setDalmemexConnect(app, account, 2);
        return account;
    }

    private static DialogFragment invite(FragmentActivity grid, GridView users, Class<?> card) {
        users.performItemClick(null, 0, 0);
        TestDriver.await(() -> grid.getSupportFragmentManager().findFragmentByTag(card.getName()) != null, 10);
        DialogFragment shown = (DialogFragment) grid.getSupportFragmentManager().findFragmentByTag(card.getName());
        assertTrue(shown.getDialog().isShowing());
        return shown;
    }

    @Test
    public void theGridShowsACountrysUsersAndAUserOpensTheInviteCardOfTheAccountThatSendsTheRequest() {
        String account = newConnectAccount();
        DalmemexConnectGridActivity grid = Robolectric.buildActivity(DalmemexConnectGridActivity.class).setup().get();
        GridView users = grid.findViewById(R.id.tan_grid);

        assertEquals("[Ann Lee, Bo]", showNewZealand(grid, R.id.tan_countries, users).toString());
        DialogFragment card = invite(grid, users, CCInviteDialogFragment.class);
        DalmemexConnectUuid user = CCInviteDialogFragment.getUuidResult((CCInviteDialogFragment) card);
        assertEquals(user.profileName, ((TextView) card.getDialog().findViewById(R.id.text_profile_name)).getText().toString());
        assertEquals(account, CCInviteDialogFragment.getUuid((CCInviteDialogFragment) card));

        CCInviteDialogFragment.getMessageEdit((CCInviteDialogFragment) card).setText("Hello from Hong Kong");
        ((AlertDialog) card.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Message request = peers.get(user.profileUuid).nextText();
        assertEquals("Hello from Hong Kong", request.getBody());
        assertEquals("131", ((DalmemexPacketExtension) request.getExtension("cz", "cz:ext")).getValue("type"));
    }

    /** A keyboard may commit a flag's two regional indicators one at a time; the second makes the emoji. */
    @Test
    public void aFlagTypedIntoTheInviteMessageShowsAsAPicture() {
        newConnectAccount();
        DalmemexConnectGridActivity grid = Robolectric.buildActivity(DalmemexConnectGridActivity.class).setup().get();
        GridView users = grid.findViewById(R.id.tan_grid);
        showNewZealand(grid, R.id.tan_countries, users);
        EditText message = CCInviteDialogFragment.getMessageEdit((CCInviteDialogFragment) invite(grid, users, CCInviteDialogFragment.class));

        message.setText("Hi ");
        message.append("\uD83C\uDDEF");
        message.append("\uD83C\uDDF5");
        assertEquals(1, message.getText().getSpans(0, message.length(), ImageSpan.class).length);
    }

    /** As the lobby starts it (LobbyActivityNew: no extras, so the normal action). */
    @Test
    public void theNewGridShowsACountrysUsersAndAUserOpensTheProfileCard() {
        DalmemexConnectGridActivityNew grid = Robolectric.buildActivity(DalmemexConnectGridActivityNew.class,
                new Intent(app, DalmemexConnectGridActivityNew.class)).setup().get();
        GridView users = grid.findViewById(R.id.user_grid);

        assertEquals("[Ann Lee, Bo]", showNewZealand(grid, R.id.left_drawer, users).toString());
        DialogFragment card = invite(grid, users, CCInviteDialogFragmentNew.class);
        assertEquals(CCInviteDialogFragmentNew.getUuidResult((CCInviteDialogFragmentNew) card).profileName,
                ((TextView) card.getDialog().findViewById(R.id.text_profile_name)).getText().toString());
    }
}
