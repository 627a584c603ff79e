package com.dalmemex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalmemex.client.app.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

/** Starts the app the way the launcher does, with its backend stand-in, and prints the screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launch() throws Exception {
        StubServer.ensureRunning();
        AppHost.bindChatService();
        Activity activity = follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        assertNotNull(activity);
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        System.out.println("Screen reached: " + activity.getClass().getName());
        for (String t : texts) System.out.println("  " + t);
    }

    /** First run: the intro's Skip opens the main screen without an account; its refused token refresh leaves it up. */
    @Test
    public void skipKeepsTheMainScreenUp() throws Exception {
        StubServer.ensureRunning();
        AppHost.bindChatService();
        Activity intro = follow(Robolectric.buildActivity(SplashActivity.class).setup().get());
        intro.findViewById(R.id.btn_skip).performClick();
        Activity main = follow(intro);
        long until = System.currentTimeMillis() + 5000;
        TestDriver.await(() -> System.currentTimeMillis() > until, 10);
        assertFalse(main.isFinishing());
    }

    /** Starts each screen the given one started, in turn, and returns the last. */
    private static Activity follow(Activity activity) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            ActivityController<? extends Activity> c = Robolectric.buildActivity(activityClass(next), next).setup();
            shadowOf(Looper.getMainLooper()).idle();
            activity = c.get();
        }
        return activity;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
