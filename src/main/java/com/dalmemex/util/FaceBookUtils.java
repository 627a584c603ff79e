/*
 * Wraps the Facebook SDK's current AccessToken. Three operations are provided: logging out when a
 * token exists, copying the current token onto each enabled visible Facebook account through
 * AccountsUtils, and starting an asynchronous my-friends Graph request handled by
 * FacebookFriendsCallback. All three do nothing when there is no current token.
 */
package com.dalmemex.util;

import android.content.Context;

import com.dalmemex.provider.util.AccountsUtils;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;

import java.util.ArrayList;
import java.util.List;

import unnamed.FacebookFriendsCallback;

public class FaceBookUtils {
    private static String tag = FaceBookUtils.class.getSimpleName();
    /**
     * A public, shared, mutable list. requestMyAppFacebookFriends returns this same object.
     */
    public static List<String> fbCnList = new ArrayList<String>();



    public static String getTag(){
        return tag;
    }

    public static void closeFaceBookSession(){
        if (AccessToken.getCurrentAccessToken() != null &&
                AccessToken.getCurrentAccessToken().getToken() != null) {
            LoginManager.getInstance().logOut();
        }
    }

    /**
     * Returns without touching any account when there is no token or the token string is null.
     */
    public static void refreshFaceBookSession(Context context){
        if (AccessToken.getCurrentAccessToken() == null ||
                AccessToken.getCurrentAccessToken().getToken() == null) {
            return;
        }

        String facebook_token = AccessToken.getCurrentAccessToken().getToken();

        List<String> cNos = AccountsUtils.getEnabledVisibleFaceBookAccount(context);

        for(String cn : cNos){
            AccountsUtils.updateFacebookToken(context, cn, facebook_token);
        }
    }

    /**
     * The list is returned immediately after executeAsync starts the request, before it completes,
     * so it holds only what was already in it at call time.
     */
    public static List<String> requestMyAppFacebookFriends(){
        if (AccessToken.getCurrentAccessToken() != null) {
            GraphRequest graphRequest =
                    GraphRequest.newMyFriendsRequest(
                            AccessToken.getCurrentAccessToken(),

                            new FacebookFriendsCallback());
            graphRequest.executeAsync();
        }

        return fbCnList;
    }
}
