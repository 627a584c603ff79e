package com.dalmemex.client.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.app.preferences.AccountsPrefActivity;
import com.dalmemex.provider.util.AccountsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The older accounts tab: the signed-in account's row opens its page, the footer the accounts list, the header the Me tab. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesFragmentNewTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    /** The intent started, after checking that the manifest declares its screen. */
    private Intent started(TabFragmentActivity tabs, Class<?> screen) {
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        return intent;
    }

    @Test
    public void theSignedInAccountOpensItsPageTheFooterTheAccountsTheHeaderTheMeTab() throws Exception {
        AppHost.bindChatService();
        String phone = OldUsers.signedIn("Pia").phone;
        AccountsUtils.addPhoneNumber(app, phone, "852", phone.substring(3));
        AccountsUtils.setProfileName(app, phone, "Pia Phone");

        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ProfilesFragmentNew.newInstance("Accounts")).commitNow();
        ViewGroup rows = tabs.findViewById(R.id.ll_profiles_container);
        assertEquals(2, rows.getChildCount());
        assertEquals("Pia Phone", ((TextView) rows.getChildAt(0).findViewById(R.id.title_text_view__fcli)).getText().toString());
        assertEquals(phone, ((TextView) rows.getChildAt(0).findViewById(R.id.description_number_text_view__fcli)).getText().toString());

        rows.getChildAt(0).performClick();
        assertEquals(phone, started(tabs, AccountInfoActivityNew.class).getStringExtra("uuid"));
        rows.getChildAt(1).performClick();
        started(tabs, AccountsPrefActivity.class);
        tabs.findViewById(R.id.header_contact_profile).performClick();
        ViewPager pages = tabs.findViewById(R.id.viewpager);
        assertEquals(pages.getAdapter().getCount() - 1, pages.getCurrentItem());
    }

    @Test
    public void anAccountChangeWhileResumedKeepsTheProfileRows() throws Exception {
        AppHost.bindChatService();
        String phone = OldUsers.signedIn("Pia").phone;
        AccountsUtils.addPhoneNumber(app, phone, "852", phone.substring(3));

        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ProfilesFragmentNew.newInstance("Accounts")).commitNow();
        AccountsUtils.setProfileName(app, phone, "Pia Renamed");
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup rows = tabs.findViewById(R.id.ll_profiles_container);
        assertEquals(2, rows.getChildCount());
        assertEquals("Pia Renamed", ((TextView) rows.getChildAt(0).findViewById(R.id.title_text_view__fcli)).getText().toString());
    }
}
