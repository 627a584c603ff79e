package com.dalmemex.client.app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.SplashActivity;
import com.dalmemex.client.controller.ServiceManager;

import com.dalmemex.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

/**
 * A screen's resume reaches the application, which binds the chat service; its pause
 * clears the launcher badge and keeps the service bound.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    @Before
    public void bindChatService() {
        AppHost.bindChatService();
    }

    @Test
    public void resumeBindsTheChatServiceAndPauseClearsTheBadge() throws InterruptedException {
        ActivityController<BaseActivity> screen = Robolectric.buildActivity(BaseActivity.class).setup();
        ShadowApplication app = shadowOf(MainApplication.getInstance());
        // activityOnResume connects on a thread of its own: wait until it has bound
        for (int i = 0; i < 250 && app.getBoundServiceConnections().isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        ServiceManager serviceManager = MainApplication.getInstance().getServiceManager();
        assertTrue(app.getBoundServiceConnections().contains(serviceManager.mServiceConnection));

        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent badge = app.getBroadcastIntents().get(app.getBroadcastIntents().size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(0, badge.getIntExtra("badge_count", -1));
        assertEquals(SplashActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        assertTrue(app.getBoundServiceConnections().contains(serviceManager.mServiceConnection));
    }
}
