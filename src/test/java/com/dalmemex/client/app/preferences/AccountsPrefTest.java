package com.dalmemex.client.app.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.Preference;
import android.preference.PreferenceCategory;

import com.dalmemex.AppHost;
import com.dalmemex.DeviceDialogs;
import com.dalmemex.OldUsers;
import com.dalmemex.client.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.client.app.deprecated.AddAccountActivityNew;
import com.dalmemex.client.app.deprecated.PickAccountActivity;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.app.info.BlockingActivity;
import com.dalmemex.provider.util.AccountsUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

/** The accounts list of the older multi-account screens: each account opens its page, the last entry adds one. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceDialogs.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AccountsPrefTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        AccountsUtils.addPhoneNumber(app, "12025550188", "1", "2025550188");
        AccountsUtils.setProfileName(app, "12025550188", "Ann Phone");
    }

    @Test
    public void anAccountOpensItsPageAndTheLastEntryAddsAPhoneNumber() {
        AccountsPrefActivity prefs = Robolectric.buildActivity(AccountsPrefActivity.class).setup().get();
        PreferenceCategory accounts = (PreferenceCategory) prefs.getPreferenceScreen().getPreference(0);
        assertEquals(2, accounts.getPreferenceCount());
        Preference ann = accounts.getPreference(0);
        assertEquals("Ann Phone", ann.getTitle().toString());
        ann.getOnPreferenceClickListener().onPreferenceClick(ann);
        Intent page = shadowOf(prefs).getNextStartedActivity();
        assertEquals(AccountInfoActivityNew.class.getName(), page.getComponent().getClassName());
        assertEquals("12025550188", page.getStringExtra("uuid"));

        Preference add = accounts.getPreference(1);
        add.getOnPreferenceClickListener().onPreferenceClick(add);
        Intent addAccount = shadowOf(prefs).getNextStartedActivity();
        assertEquals(AddAccountActivityNew.class.getName(), addAccount.getComponent().getClassName());
        AddAccountActivityNew adding = Robolectric.buildActivity(AddAccountActivityNew.class, addAccount).setup().get();
        assertTrue(OldUsers.await(10, () -> MainApplication.getJidManager(app).hasValidJid())); // no chat account yet: one is asked for first
        adding.findViewById(R.id.button_add).performClick();
        assertEquals(AddPhoneNumberActivity.class.getName(), shadowOf(adding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anUnfinishedRegistrationGoesOnAtTheAddPhoneNumberPage() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("pending_country_index", 0).putString("pending_country_code", "1")
                .putString("pending_national_number", "2025550199").putString("pending_uuid", "12025550199").commit();
        AddAccountActivityNew adding = Robolectric.buildActivity(AddAccountActivityNew.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AddPhoneNumberActivity.class.getName(), shadowOf(adding).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pickingAnAccountOpensItsBlockList() {
        PickAccountActivity pick = Robolectric.buildActivity(PickAccountActivity.class).setup().get();
        shadowOf(pick.getListView()).performItemClick(0);
        Intent list = shadowOf(pick).getNextStartedActivity();
        assertEquals(BlockingActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("12025550188", list.getStringExtra("uuid"));
    }
}
