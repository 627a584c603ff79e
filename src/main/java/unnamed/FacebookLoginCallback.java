package unnamed;

import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.util.Log;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.ServerProtocol;
import com.facebook.login.LoginResult;

import org.json.JSONObject;

/**
 * A Facebook sign-in hands its token, user id, picture and name to the login page, which goes on to Facebook sign-up.
 * The picture is the user's Graph picture (RegFbAccountActivity adds its sizes); the name is read from the Graph
 * profile once a /me request completes, as the newer sign-up does (FacebookManager.requestMyProfile, getName).
 */
public class FacebookLoginCallback implements FacebookCallback<LoginResult>, GraphRequest.GraphJSONObjectCallback {
    private final LoginPageActivity activity;

    public FacebookLoginCallback(LoginPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult result) {
        AccessToken token = result.getAccessToken();
        LoginPageActivity.setFbAccessToken(activity, token.getToken());
        LoginPageActivity.setFbUserId(activity, token.getUserId());
        LoginPageActivity.setFbIconUrl(activity, ServerProtocol.getGraphUrlBase() + "/" + FacebookSdk.getGraphApiVersion()
                + "/" + token.getUserId() + "/picture");
        GraphRequest.newMeRequest(token, this).executeAsync();
    }

    @Override
    public void onCompleted(JSONObject me, GraphResponse response) {
        LoginPageActivity.setFbUserName(activity, FacebookManager.getInstance().getName());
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
