package com.dalmemex.client.app.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.dalmemex.AppHost;
import com.dalmemex.OldUsers;
import com.dalmemex.client.R;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.forums.ForumsBaseActivity;
import com.dalmemex.client.forums.ForumsMainPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

/** The forum categories tab: rows by country and forum sign-in, each opening the forums on its category. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's TLS, which trusts the stub's certificate
public class ForumCategoryTest {

    @Test
    public void myTopicsRowOpensTheForumsOnThatTab() throws Exception {
        AppHost.bindChatService();
        OldUsers.signedIn("Cat Forum").goSession();
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        tabs.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        ForumCategoryFragment categories = (ForumCategoryFragment) ForumCategoryFragment.newInstance("Forums");
        tabs.getSupportFragmentManager().beginTransaction().add(android.R.id.content, categories).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, tabs.getDrawerLayout().getDrawerLockMode(GravityCompat.START));

        View view = categories.getView();
        assertEquals(View.GONE, view.findViewById(R.id.india_category).getVisibility());   // not in India
        assertEquals(View.VISIBLE, view.findViewById(R.id.self_category).getVisibility());  // has a forum session
        view.findViewById(R.id.self_category).performClick();
        Intent open = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ForumsMainPage.class.getName(), open.getComponent().getClassName());
        assertEquals(ForumsBaseActivity.MY_TOPICS, open.getIntExtra(ForumsBaseActivity.EXTRA_CATEGORY, -1));
        ForumsMainPage page = Robolectric.buildActivity(ForumsMainPage.class, open).setup().get();
        assertTrue(OldUsers.await(10, () -> ForumsMainPage.getCurrentTab(page) == 2 && !ForumsMainPage.isLoading(page)));
    }
}
