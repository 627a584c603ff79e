package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.chaatzconnect.PreviewDalmemexConnectFragmentActivity;
import com.dalmemex.client.forums.ForumsMainPage;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.xmpp.ChatService;
import com.dalmemex.util.Prefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The old welcome: contact access asked once, then Explore with its connect and forums entries. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void contactAccessThenExploreOpensTheForums() throws Exception {
        AppHost.bindChatService();
        Context app = RuntimeEnvironment.getApplication();
        OldUsers ann = OldUsers.create("Ann Welcome", "hi");
        MainScreen.addressBook("Ann", "+" + ann.phone);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("40445");   // India
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().get();
        assertFalse(welcome.isFinishing());   // no account yet
        TextView money = welcome.findViewById(R.id.txt_money);
        assertEquals(welcome.getString(R.string.welcome_earn_money_warn), money.getText().toString());

        assertEquals(welcome.getString(R.string.warning_perm_access_contact_prompt), TestDriver.message(TestDriver.shown()));
        TestDriver.shown().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Prefs prefs = MainApplication.getInstance().getConfig();
        assertTrue(prefs.getBooleanPrefs("com.dalmemex.permission.access_contact", false));
        assertEquals("91", prefs.getStringPrefs("default_ccc", null));   // from the SIM
        assertEquals(welcome.getString(R.string.welcome_earn_money_warn), money.getText().toString());   // no contacts to invite yet
        assertTrue(OldUsers.await(10, () -> "Ann Welcome".equals(ProfilesUtils.getDisplayName(app, ann.phone))));   // looked up

        shadowOf(welcome).clearStartedServices();
        welcome.findViewById(R.id.btn_explore_dalmemex).performClick();
        assertEquals(ChatService.class.getName(), shadowOf(welcome).getNextStartedService().getComponent().getClassName());
        Intent open = shadowOf(welcome).getNextStartedActivity();
        assertEquals(ExploreActivity.class.getName(), open.getComponent().getClassName());
        assertFalse(welcome.isFinishing());   // Back returns to it

        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class, open).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ExploreActivity.getMenu(explore).findItem(R.id.menu_wallet) != null);   // India's wallet item
        explore.findViewById(R.id.activate_forums).performClick();
        Intent forums = shadowOf(explore).getNextStartedActivity();
        assertEquals(ForumsMainPage.class.getName(), forums.getComponent().getClassName());
        assertTrue(explore.isFinishing());

        explore = Robolectric.buildActivity(ExploreActivity.class, open).setup().get();
        explore.findViewById(R.id.activate_dalmemex_connect).performClick();
        assertEquals(PreviewDalmemexConnectFragmentActivity.class.getName(), shadowOf(explore).getNextStartedActivity().getComponent().getClassName());
    }
}
