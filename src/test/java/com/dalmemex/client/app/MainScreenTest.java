package com.dalmemex.client.app;

import static com.dalmemex.client.app.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.client.app.coupon.CouponFragment;
import com.dalmemex.client.app.fragment.ChatsFragment;
import com.dalmemex.client.app.preferences.UpdateApkActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** The main screen: tabs, back, update checks and online dots. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        signOut();
    }

    @Test
    public void tabsFollowTheAccountAndTheAskedPage() throws Exception {
        signIn("1");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(app, TabFragmentActivity.class).putExtra("page_num", 2)).setup().get();
        assertEquals(4, tabs.getBaseFragmentAdapter().getCount());
        assertEquals(2, ((ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(tabs.getBaseFragmentAdapter().getFrag(2) instanceof ChatsFragment);

        signIn("91");
        tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        assertEquals(5, tabs.getBaseFragmentAdapter().getCount());
        assertTrue(tabs.getBaseFragmentAdapter().getFrag(3) instanceof CouponFragment);
    }

    @Test
    @SuppressWarnings("removal")
    public void backWarnsOnceThenExits() throws Exception {
        signIn("1");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        tabs.onBackPressed();
        assertEquals(app.getString(R.string.toast_back_press), ShadowToast.getTextOfLatestToast());
        assertFalse(tabs.isFinishing());

        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            tabs.onBackPressed();
            throw new AssertionError("second back did not exit");
        } catch (SecurityException exited) {
            assertEquals("exit 0", exited.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(tabs.isFinishing());
    }

    @Test
    public void forcedUpdateDownloadsThePackage() throws Exception {
        signIn("1");
        installedVersion("1.9.0");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.splashActivity_Dialog_Update_Available_title_onetime), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> shadowOf(tabs).peekNextStartedActivity() != null);

        Intent update = shadowOf(tabs).getNextStartedActivity();
        assertEquals(UpdateApkActivity.class.getName(), update.getComponent().getClassName());
        assertTrue(update.getStringExtra("apk_url").endsWith("/download/dalmemex_2.0.0.apk"));
        assertTrue(tabs.isFinishing());
        Robolectric.buildActivity(UpdateApkActivity.class, update).create();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void optionalUpdateCanBeSkipped() throws Exception {
        signIn("1");
        installedVersion("2.0.5");
        Robolectric.buildActivity(TabFragmentActivity.class).setup();
        AlertDialog dialog = shownDialog();
        assertEquals(app.getString(R.string.dialog_new_version_remind_update_title), title(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        until(() -> !dialog.isShowing());
        assertEquals("2.0.12", MainApplication.getInstance().getConfig().getStringPrefs("com.dalmemex.version.skip", null));
    }

    @Test
    public void onlineDotShowsAFriendWhoIsOnline() throws Exception {
        Map<String, Object> bea = otherUser("Bea Online");
        Map<?, ?> chat = (Map<?, ?>) bea.get("chat");
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, (String) chat.get("host"));
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPTCPConnection beasPhone = new XMPPTCPConnection(config);
        beasPhone.connect();
        beasPhone.login((String) chat.get("id"), (String) chat.get("password"), "phone");
        try {
            signIn("1");
            addressBook("Bea", "+" + bea.get("phone"));
            ActivityController<TabFragmentActivity> tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup();
            until(() -> shows(tabs.get(), "Bea Online"));
            tabs.pause().resume();
            until(() -> {
                View row = (View) find(tabs.get().getWindow().getDecorView(), "Bea Online").getParent().getParent();
                return shadowOf(row.findViewById(R.id.online_status).getBackground()).getCreatedFromResId() == R.drawable.online_status_bg;
            });
        } finally {
            beasPhone.disconnect();
        }
    }

    private void installedVersion(String version) {
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = version;
    }

    private static AlertDialog shownDialog() {
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(Dialog dialog) {
        return ((android.widget.TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }
}
