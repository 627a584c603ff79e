package com.dalmemex.client.app.account.phonenumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.info.SettingsActivityNew;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.util.CountryUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The country picker and the default calling code. */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeTest {
    @Before
    public void start() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Picks the row showing that country name in the picker the intent starts; returns the picker's result. */
    private static Intent pick(Intent start, String search, String name) {
        assertEquals(CountryCodeActivity.class.getName(), start.getComponent().getClassName());
        CountryCodeActivity picker = Robolectric.buildActivity(CountryCodeActivity.class, start).setup().get();
        ListView list = picker.findViewById(android.R.id.list);
        ((android.widget.Filterable) list.getAdapter()).getFilter().filter(search);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getAdapter().getCount());
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.country_name);
        assertEquals(name, row.getText().toString());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        return shadowOf(picker).getResultIntent();
    }

    @Test
    public void settingsRowOnePicksTheDefaultCountryThatANewNumberStartsFrom() throws Exception {
        TestDriver.signIn("Cora");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabFragmentActivity.class).putExtra("page_num", 3)).setup().get();
        shadowOf(tabs).clickMenuItem(R.id.settings);
        FragmentActivity settings = Robolectric.buildActivity(SettingsActivityNew.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        ListView rows = settings.findViewById(android.R.id.list);

        rows.performItemClick(null, 0, 0);
        Intent start = shadowOf(settings).getNextStartedActivity();
        shadowOf(settings).receiveResult(start, Activity.RESULT_OK, pick(start, "jap", "Japan"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("JP", prefs().getString("default_country", null));
        assertEquals("81", prefs().getString("default_ccc", null));

        tabs.findViewById(R.id.add_new_phone_number).performClick();
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class, shadowOf(tabs).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("81", ((TextView) reg.findViewById(R.id.country_code)).getText().toString());
        assertEquals("Japan", ((TextView) reg.findViewById(R.id.country_name)).getText().toString());
    }

    @Test
    public void thePhonePageTakesThePickedCountryAndRefusesAnUnknownCode() {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class).putExtra("action", RegistrationActivity.ACTION_ADD_PHONE_NUMBER_ONLY)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(RegistrationActivity.PHONE_NUMBER_INPUT_PAGE, ((ViewPager) reg.findViewById(R.id.pager)).getCurrentItem());
        TextView code = reg.findViewById(R.id.country_code);
        TextView name = reg.findViewById(R.id.country_name);

        reg.findViewById(R.id.btn_country_code).performClick();
        Intent start = shadowOf(reg).getNextStartedActivity();
        shadowOf(reg).receiveResult(start, Activity.RESULT_OK, pick(start, "kingdom", "United Kingdom"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("44", code.getText().toString());
        assertEquals("United Kingdom", name.getText().toString());
        assertEquals("GB", prefs().getString("default_country", null));

        code.setText("999");
        ((TextView) reg.findViewById(R.id.number)).setText("2079460000");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(reg.findViewById(R.id.btn_next).isEnabled());
    }

    @Test
    public void aCallingCodeSharedByCountriesMeansItsMainCountry() {
        assertEquals("US", CountryUtils.getIsoCodeByCCC("1"));
        assertEquals("GB", CountryUtils.getIsoCodeByCCC("44"));
        assertEquals("RU", CountryUtils.getIsoCodeByCCC("7"));
        assertEquals("IN", CountryUtils.getIsoByOPCode("40410"));
        assertEquals("US", CountryUtils.getIsoByOPCode("99999"));
    }
}
