package com.dalmemex.client.app.deprecated;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.TestDriver;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.provider.util.AccountsUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The older multi-account lobby: its drawer lists the device's accounts; picking one selects it (the title, the saved choice) or adds a number. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class LobbyTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String phone;

    @Before
    public void signIn() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        phone = TestDriver.signIn("Ann").get("phone").getAsString();
        AccountsUtils.addPhoneNumber(app, phone, "852", phone.substring(3));
        AccountsUtils.setProfileName(app, phone, "Ann Phone");
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    private LobbyActivityNew open() {
        LobbyActivityNew lobby = Robolectric.buildActivity(LobbyActivityNew.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return lobby;
    }

    private static String text(ListView drawer, int position, int id) {
        View row = drawer.getAdapter().getView(position, null, drawer);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void theDrawerListsTheAccountsAndPickingOneSelectsIt() {
        String number = "*" + com.dalmemex.OldUsers.newNumber();
        AccountsUtils.addDalmemexNumber(app, number, phone);
        AccountsUtils.setProfileName(app, number, "Ann Number");
        LobbyActivityNew lobby = open();
        ListView drawer = LobbyActivityNew.getAccountListView(lobby);
        assertEquals(4, drawer.getAdapter().getCount()); // "All chats", Ann, her number (under her), the Connect footer
        assertEquals("Ann Phone", text(drawer, 1, R.id.tvTitle));
        assertEquals(app.getString(R.string.subtitle_my_profile), text(drawer, 1, R.id.tvSubTitle));
        assertEquals("Ann Number", text(drawer, 2, R.id.tvTitle));
        assertEquals(app.getString(R.string.profile_restricted_account), text(drawer, 2, R.id.tvKind));

        shadowOf(drawer).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ann Number", lobby.getTitle().toString());
        assertEquals(number, MainApplication.getConfig(lobby).lastSelectedProfile);

        shadowOf(drawer).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.all_accounts), lobby.getTitle().toString());
        assertEquals("", MainApplication.getConfig(lobby).lastSelectedProfile);
    }

    @Test
    public void anAccountWithoutNumbersOffersANewDalmemexNumber() {
        LobbyActivityNew lobby = open();
        ListView drawer = LobbyActivityNew.getAccountListView(lobby);
        assertEquals(4, drawer.getAdapter().getCount()); // "All chats", Ann, the new-number row, the Connect footer
        shadowOf(drawer).performItemClick(2);
        shadowOf(Looper.getMainLooper()).idle();
        Intent add = shadowOf(lobby).getNextStartedActivity();
        assertEquals(AddPhoneNumberActivity.class.getName(), add.getComponent().getClassName());
        assertEquals("dalmemex_number", add.getStringExtra("action"));
        assertEquals(phone, add.getStringExtra("uuid"));
    }
}
