package com.dalmemex.client.app;

import static com.dalmemex.client.app.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.dalmemex.R;
import com.dalmemex.client.app.info.ContactInfoActivity;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.provider.ChatsContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** The explore tab: people, featured channels, categories, channel profiles. */
@RunWith(RobolectricTestRunner.class)
public class ExploreTabTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        signOut();
    }

    /** Signs in and opens the explore tab once its lists have come in. */
    private TabFragmentActivity explore() throws Exception {
        signIn("1");
        ActivityController<TabFragmentActivity> tabs = Robolectric.buildActivity(TabFragmentActivity.class,
                new Intent(app, TabFragmentActivity.class).putExtra("page_num", 1)).setup();
        until(() -> MainApplication.getInstance().getConfig().getEncryptStringPrefs("featured_channel", null) != null
                && MainApplication.getInstance().getConfig().getEncryptStringPrefs("channel_categories", null) != null);
        tabs.pause().resume();
        until(() -> shows(tabs.get(), "Morning Tunes") && shows(tabs.get(), "Music"));
        return tabs.get();
    }

    /** One app start per test JVM: the explore caches are process-wide, so the tab is entered once. */
    @Test
    public void categoriesAndAFeaturedChannelsProfile() throws Exception {
        TabFragmentActivity tabs = explore();
        click(tabs, "Music", 0);
        Intent category = shadowOf(tabs).getNextStartedActivity();
        assertEquals(FeaturedChannelsAllActivity.class.getName(), category.getComponent().getClassName());
        Activity channels = Robolectric.buildActivity(FeaturedChannelsAllActivity.class, category).setup().get();
        until(() -> shows(channels, "Guitar Corner") && shows(channels, "Morning Tunes"));

        String token = AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
        rest("PUT", "/v1/user", Map.of("display_name", "Fay Follower"), token);
        click(tabs, "Morning Tunes", 0);
        until(() -> shadowOf(tabs).peekNextStartedActivity() != null);
        Intent profile = shadowOf(tabs).getNextStartedActivity();
        assertEquals(ContactInfoActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(ChatsContract.Chats.TYPE_SUBSCRIPTION_CHAT, profile.getIntExtra("type", 0));

        Activity channel = Robolectric.buildActivity(ContactInfoActivity.class, profile).setup().get();
        channel.findViewById(R.id.btn_follow_channel).performClick();
        until(() -> followers(token).contains("Fay Follower"));
        until(() -> !"0".contentEquals(((android.widget.TextView) channel.findViewById(R.id.tv_profile_number_of_subscribers)).getText()));
        channel.findViewById(R.id.tv_subscribe_wrapper).performClick();
        Activity subscribers = Robolectric.buildActivity(FollowersActivity.class, shadowOf(channel).getNextStartedActivity()).setup().get();
        until(() -> shows(subscribers, "Fay Follower"));

        channel.findViewById(R.id.btn_follow_channel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !followers(token).contains("Fay Follower"));
    }

    /** The display names of Morning Tunes' followers, as the server has them. */
    @SuppressWarnings("unchecked")
    private static List<Object> followers(String token) {
        try {
            Map<String, Object> found = (Map<String, Object>) ((List<Object>) rest("GET", "/v1/users/_search?display_name=Morning%20Tunes", null, token).get("data")).get(0);
            List<Map<String, Object>> data = (List<Map<String, Object>>) rest("GET", "/v1/users/" + found.get("id") + "/followers", null, token).get("data");
            return data.stream().map(u -> u.get("display_name")).collect(java.util.stream.Collectors.toList());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
