package com.dalmemex.client.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.dalmemex.client.app.login.RegistrationActivity;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.account.UserToken;

import org.junit.After;
import com.dalmemex.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The start chain: splash, router, intro. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @After
    public void signOut() {
        AccountManager.getInstance().updateAccountInfo(new AccountInfo());
    }

    @Before
    public void bindChatService() {
        AppHost.bindChatService();
    }

    @Test
    public void splashStartsMainActivityAfterItsDelay() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void mainActivityRoutesByIntroAndAccount() {
        assertEquals(IntroActivity.class, routeFromMain());

        prefs.edit().putBoolean("introduction_shown", true).commit();
        assertEquals(RegistrationActivity.class, routeFromMain());

        UserToken token = new UserToken();
        token.setAccessToken("a1");
        AccountInfo account = new AccountInfo();
        account.setUserToken(token);
        AccountManager.getInstance().updateAccountInfo(account);
        assertEquals(TabFragmentActivity.class, routeFromMain());
    }

    @Test
    public void upgradeFrom2010KeepsMessagePreviewsOn() throws Exception {
        stubserver.StubServer.ensureRunning();
        TestDriver.signIn("Uma");
        prefs.edit().putBoolean("introduction_shown", true).putString("dalmemex_version", "2.0.10").commit();
        assertEquals(TabFragmentActivity.class, routeFromMain());
        TestDriver.await(() -> prefs.contains("notifications_show_preview"), 30);
        assertTrue(prefs.getBoolean("notifications_show_preview", false));
    }

    @Test
    public void introSkipAndStartMarkItShown() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btn_skip).performClick();
        assertTrue(prefs.getBoolean("introduction_shown", false));
        assertEquals(TabFragmentActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        prefs.edit().clear().commit();
        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        intro.findViewById(R.id.btn_start).performClick();
        assertTrue(prefs.getBoolean("introduction_shown", false));
        assertEquals(MainActivity.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
    }

    private Class<?> routeFromMain() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        try {
            return Class.forName(next.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
