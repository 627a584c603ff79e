package com.dalmemex.client.app.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.dalmemex.AppHost;
import com.dalmemex.R;
import com.dalmemex.TestDriver;
import com.facebook.AccessToken;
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

import java.time.Duration;

/** Sign-in and link with Facebook (jobs.md B 9), the login dialog answered by FacebookLoginStandIn. */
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
    }
}
