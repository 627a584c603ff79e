package unnamed;

import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.Log;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

/** A Facebook sign-in hands its token and user id to the login page, which goes on to Facebook sign-up. */
public class FacebookLoginCallback implements FacebookCallback<LoginResult> {
    private final LoginPageActivity activity;

    public FacebookLoginCallback(LoginPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult result) {
        AccessToken token = result.getAccessToken();
        LoginPageActivity.setFbAccessToken(activity, token.getToken());
        LoginPageActivity.setFbUserId(activity, token.getUserId());
        LoginPageActivity.triggerUpdateUI(activity);
    }

    @Override
    public void onCancel() {
        Log.d("LoginPageActivity", "Facebook login cancelled");
    }

    @Override
    public void onError(FacebookException error) {
        Log.w("LoginPageActivity", "Facebook login failed: ", error.getMessage());
    }
}
