package com.dalmemex.client.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.WebViewActivity;
import com.dalmemex.client.app.info.SettingsActivityNew;
import com.dalmemex.client.app.preferences.AboutActivity;
import com.dalmemex.client.app.preferences.NotificationsPrefActivity;
import com.dalmemex.client.app.preferences.PrivacyPrefActivity;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.ChatsUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The Me tab, settings, privacy, notifications, help and about. */
@RunWith(RobolectricTestRunner.class)
public class MeTabTest {
    private JsonObject me;
    private TabFragmentActivity tabs;

    @Before
    public void openMeTab() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        me = TestDriver.signIn("Mia");
        tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabFragmentActivity.class).putExtra("page_num", 3)).setup().get();
    }

    @After
    public void signOut() {
        TestDriver.signOut();
    }

    @Test
    public void meTabShowsProfileAndItsPrivacyReminderOpensPrivacySettings() {
        assertEquals("Mia", ((TextView) tabs.findViewById(R.id.profile_name)).getText().toString());
        assertEquals(me.get("phone").getAsString(), ((TextView) tabs.findViewById(R.id.profile_link_title)).getText().toString());

        tabs.findViewById(R.id.privacy_reminder_edit_setting).performClick();
        assertEquals(PrivacyPrefActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals(SettingsActivityNew.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertTrue(MainApplication.getInstance().getConfig().getBooleanPrefs("privacy_reminder_pressed", false));
    }

    @Test
    public void settingsChangeNotificationsAndPrivacyOnTheServerAndDeleteAllChats() throws Exception {
        FragmentActivity settings = open(R.id.settings, SettingsActivityNew.class);
        ListView rows = settings.findViewById(android.R.id.list);
        assertEquals(4, rows.getAdapter().getCount());

        Activity notifications = openRow(settings, rows, 1, NotificationsPrefActivity.class);
        ((SwitchCompat) notifications.findViewById(R.id.notifications_sound)).performClick();
        TestDriver.await(() -> !MainApplication.getInstance().getConfig().getBooleanPrefs("notifications_sound", true), 30);
        assertFalse(chatSettings().getAsJsonObject("notification").get("sound").getAsBoolean());

        Activity privacy = openRow(settings, rows, 2, PrivacyPrefActivity.class);
        ((SwitchCompat) privacy.findViewById(R.id.privacy_search)).performClick();
        TestDriver.await(() -> !MainApplication.getInstance().getConfig().getBooleanPrefs("privacy_show_in_search", true), 30);
        assertFalse(TestDriver.call("GET", "/v1/user/settings", TestDriver.token(), null)
                .getAsJsonObject("search").get("searchable").getAsBoolean());

        ChatsUtils.getIdOrCreate(settings, "u9", 0);
        rows.performItemClick(null, 3, 0);
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, settings.getContentResolver().query(ChatsContract.Chats.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void aSettingTheServerRefusesIsUndone() {
        FragmentActivity settings = open(R.id.settings, SettingsActivityNew.class);
        Activity privacy = openRow(settings, settings.findViewById(android.R.id.list), 2, PrivacyPrefActivity.class);
        TestDriver.signOut();
        SwitchCompat explore = privacy.findViewById(R.id.privacy_explore);
        explore.performClick();
        TestDriver.await(() -> ShadowToast.getLatestToast() != null, 10);
        assertTrue(explore.isChecked());
        assertTrue(MainApplication.getInstance().getConfig().getBooleanPrefs("privacy_show_in_may_explore", false));
    }

    @Test
    public void helpOpensTheFaqAndAboutShowsTheVersion() {
        shadowOf(tabs).clickMenuItem(R.id.help);
        Intent help = shadowOf(tabs).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("url").contains("/faq/"));

        Activity about = open(R.id.about, AboutActivity.class);
        assertTrue(((TextView) about.findViewById(R.id.about_version)).getText().toString().length() > 0);
    }

    private <T extends Activity> T open(int menuItem, Class<T> screen) {
        shadowOf(tabs).clickMenuItem(menuItem);
        Intent intent = shadowOf(tabs).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static <T extends Activity> T openRow(Activity settings, ListView rows, int position, Class<T> screen) {
        rows.performItemClick(null, position, 0);
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static JsonObject chatSettings() throws Exception {
        return TestDriver.call("GET", "/v1/chat/settings", TestDriver.token(), null);
    }
}
