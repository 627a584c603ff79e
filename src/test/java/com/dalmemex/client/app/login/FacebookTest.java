package com.dalmemex.client.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ViewSwitcher;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.controller.account.AccountManager;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.FacebookLoginStandIn;
import com.facebook.login.LoginManager;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Sign-in and link with Facebook, the login dialog answered by FacebookLoginStandIn. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FacebookTest {
    @Before
    public void open() throws Exception {
        stubserver.StubServer.ensureRunning();
        AppHost.bindChatService();
        FacebookLoginStandIn.pointGraphAtStub();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_CONTACTS);
    }

    @After
    public void signOut() {
        LoginManager.getInstance().logOut();
        TestDriver.signOut();
    }

    @Test
    public void signUpWithFacebookTakesItsPictureToTheProfilePage() throws Exception {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ViewPager pager = reg.findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        reg.findViewById(R.id.btn_facebook).performClick();
        Intent login = shadowOf(reg).getNextStartedActivity();
        shadowOf(reg).receiveResult(login, Activity.RESULT_OK, FacebookLoginStandIn.signIn(login));
        TestDriver.await(() -> pager.getCurrentItem() == 3, 20);

        String facebookId = AccessToken.getCurrentAccessToken().getUserId();
        JsonObject user = TestDriver.call("GET", "/v1/user", TestDriver.token(), null);
        assertEquals(facebookId, user.get("facebook_id").getAsString());
        assertTrue(user.get("profile_image_url").getAsString().startsWith(TestDriver.EDGE));
        assertEquals("Facebook " + facebookId.substring(facebookId.length() - 4), ((EditText) reg.findViewById(R.id.profile_name)).getText().toString());

        // With no phone number on the account, the Me tab offers no unlinking.
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabFragmentActivity.class).putExtra("page_num", 3)).setup().get();
        TestDriver.await(() -> facebookRow(tabs) != null, 10);
        Dialog shown = ShadowDialog.getLatestDialog();
        facebookRow(tabs).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPictureThatCannotBeDownloadedStopsAtTheEntryPage() throws Exception {
        RegistrationActivity reg = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
        ViewPager pager = reg.findViewById(R.id.pager);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        View button = reg.findViewById(R.id.btn_facebook);
        button.performClick();
        Intent login = shadowOf(reg).getNextStartedActivity();
        Intent result = FacebookLoginStandIn.signIn(login);
        FacebookSdk.setFacebookDomain("fb@localhost:1");
        shadowOf(reg).receiveResult(login, Activity.RESULT_OK, result);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        TestDriver.await(() -> !progress.isShowing(), 20);
        assertTrue(button.isEnabled());
        assertEquals(0, pager.getCurrentItem());
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(), AccountManager.getInstance().getAccountInfo().getFacebookId());
    }

    /** Links Facebook from the Me tab, unlinks it, and unlinks again when the server no longer has the link (404 counts as unlinked). */
    @Test
    public void theMeTabLinksAndUnlinksFacebook() throws Exception {
        TestDriver.signIn("Fay");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TabFragmentActivity.class).putExtra("page_num", 3)).setup().get();
        String facebookId = link(tabs);
        assertEquals(facebookId, TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("facebook_id").getAsString());
        assertEquals(facebookId, AccountManager.getInstance().getAccountInfo().getFacebookId());

        unlink(tabs);
        assertNull(TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("facebook_id"));

        facebookId = link(tabs);
        TestDriver.call("DELETE", "/v1/auth/facebook/" + facebookId, TestDriver.token(), null);
        unlink(tabs);
    }

    @Test
    public void theFriendsTabsSwitchLinksFacebookThenOffersSharing() throws Exception {
        TestDriver.signIn("Flo");
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        TestDriver.await(() -> tabs.findViewById(R.id.btn_find_facebook_friends) != null, 20);
        ViewSwitcher switcher = (ViewSwitcher) tabs.findViewById(R.id.btn_find_facebook_friends).getParent();
        assertEquals(0, switcher.getDisplayedChild());
        tabs.findViewById(R.id.btn_find_facebook_friends).performClick();
        Intent login = shadowOf(tabs).getNextStartedActivity();
        shadowOf(tabs).receiveResult(login, Activity.RESULT_OK, FacebookLoginStandIn.signIn(login));
        TestDriver.await(() -> AccountManager.getInstance().getAccountInfo().getFacebookId() != null, 20);
        TestDriver.await(() -> ((ViewSwitcher) tabs.findViewById(R.id.btn_find_facebook_friends).getParent()).getDisplayedChild() == 1, 5);
        assertEquals(AccessToken.getCurrentAccessToken().getUserId(),
                TestDriver.call("GET", "/v1/user", TestDriver.token(), null).get("facebook_id").getAsString());
    }

    private static View facebookRow(TabFragmentActivity tabs) {
        return TestDriver.row(tabs.getWindow().getDecorView(), tabs.getString(R.string.profile_link_facebook_title));
    }

    private static String link(TabFragmentActivity tabs) throws Exception {
        facebookRow(tabs).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent login = shadowOf(tabs).getNextStartedActivity();
        shadowOf(tabs).receiveResult(login, Activity.RESULT_OK, FacebookLoginStandIn.signIn(login));
        String subtitle = tabs.getString(R.string.profile_link_facebook_linked);
        TestDriver.await(() -> TestDriver.row(tabs.getWindow().getDecorView(), subtitle) != null, 20);
        return AccessToken.getCurrentAccessToken().getUserId();
    }

    private static void unlink(TabFragmentActivity tabs) {
        facebookRow(tabs).performClick();
        TestDriver.dialogButton(DialogInterface.BUTTON_POSITIVE);
        String subtitle = tabs.getString(R.string.profile_link_facebook_not_linked);
        TestDriver.await(() -> TestDriver.row(tabs.getWindow().getDecorView(), subtitle) != null, 20);
        assertNull(AccountManager.getInstance().getAccountInfo().getFacebookId());
        assertNull(AccessToken.getCurrentAccessToken());
    }
}
