package com.dalmemex.client.app;

import static com.dalmemex.client.app.MainScreen.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** The friends tab (jobs.md D, J21-J25). */
@RunWith(RobolectricTestRunner.class)
public class FriendsTabTest {

    @After
    public void tearDown() {
        signOut();
    }

    @Test
    public void friendsComeFromTheAddressBook() throws Exception {
        Map<String, Object> bea = otherUser("Bea Friend");
        signIn("1");
        addressBook("Bea", "+" + bea.get("phone"));
        TabFragmentActivity tabs = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
        until(() -> shows(tabs, "Bea Friend"));
    }
}
