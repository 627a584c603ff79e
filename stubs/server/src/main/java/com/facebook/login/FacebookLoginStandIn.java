// Stands in for Facebook's login dialog (FacebookActivity and Facebook's sign-in service, not rebuilt) for tests:
// it answers the login request the SDK started with a token for a new Facebook user that stubs/server mints, as the
// dialog hands it back with the user's Graph profile (from stubs/server's /me), and points the SDK's Graph URLs
// (the profile picture) at stubs/server. In this package for LoginClient's results.
package com.facebook.login;

import android.content.Intent;
import android.net.Uri;

import com.dalmemex.TestDriver;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.gson.JsonObject;

import java.io.IOException;

public final class FacebookLoginStandIn {
    private FacebookLoginStandIn() {
    }

    /** Graph calls go to https://graph.<domain>: the user-info part "graph.fb@" leaves the stub's TLS port as the host. */
    public static void pointGraphAtStub() {
        FacebookSdk.setFacebookDomain("fb@localhost:18443");
    }

    /** The login dialog's answer to the SDK's request (the intent it started): a new Facebook user signed in. */
    public static Intent signIn(Intent started) throws IOException {
        LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        JsonObject user = TestDriver.call("POST", "/standin/facebook/token", null, null);
        AccessToken token = new AccessToken(user.get("access_token").getAsString(), request.getApplicationId(),
                user.get("user_id").getAsString(), request.getPermissions(), null, AccessTokenSource.WEB_VIEW, null, null, null);
        JsonObject me = TestDriver.call("GET", "/" + FacebookSdk.getGraphApiVersion() + "/me?access_token=" + token.getToken(), null, null);
        Profile.setCurrentProfile(new Profile(token.getUserId(), me.get("first_name").getAsString(), null,
                me.get("last_name").getAsString(), me.get("name").getAsString(), Uri.parse(me.get("link").getAsString())));
        return new Intent().putExtra("com.facebook.LoginFragment:Result", LoginClient.Result.createTokenResult(request, token));
    }
}
