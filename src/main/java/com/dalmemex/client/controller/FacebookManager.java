/*
 * Runs the app's Facebook sign-in, unlink and sharing through the Facebook SDK, and reports
 * outcomes to registered listeners. login starts a push-token fetch on a background thread and
 * opens the SDK login; the result comes back through onActivityResult and the callback manager
 * into onSuccess, onCancel or onError. onSuccess sends the Facebook token and push token in a
 * FacebookAuthRequest, saves the returned app tokens and Facebook ids in the account info, and
 * then notifies each Callback. initialize must run before onActivityResult, which dereferences the
 * callback manager it creates. logout asks the server to unlink, and on a 200, 401 or 404 reply
 * clears the stored Facebook fields and the SDK session.
 */
package com.dalmemex.client.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.fragment.ProfilesFragment;
import com.dalmemex.client.app.login.ProfileUpdateFragment;
import com.dalmemex.client.app.share.ShareFriendsActivity;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.account.UserToken;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.FacebookAuthRequest;
import com.dalmemex.edge.request.UnlinkFacebookRequest;
import com.dalmemex.edge.response.AuthResponse;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.statics.StaticTracker;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class FacebookManager implements FacebookCallback<LoginResult> {
    private final String logTag = getClass().getSimpleName();
    /**
     * Read permissions requested by both login overloads.
     */
    private final List<String> readPermissions = Arrays.asList(
            "public_profile",
            "user_friends",
            "email"
    );
    /**
     * Package-private and created lazily by getInstance.
     */
    static FacebookManager instance;
    private CallbackManager callbackManager;
    /**
     * Kept newest-first because registerCallback inserts at index 0, so the notify loops reach the
     * most recently registered listener first; duplicates are not filtered.
     */
    private List<Callback> callbacks = new ArrayList<Callback>();
    /**
     * Written by the fetchPushToken worker thread and read by onSuccess when it builds the auth
     * request.
     */
    private String pushToken;
    /**
     * Set by login only for the recognised screens; otherwise it keeps the value from the previous
     * login, or null if none, and goes as-is into the register tracking event.
     */
    private String loginSource;
    /**
     * Lets the worker thread hand the flag reset and the pending-result replay back to the main
     * looper thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True from the start of fetchPushToken until its main-thread post runs; while true, onSuccess
     * parks the result in pendingLoginResult instead of authenticating.
     */
    private boolean pushTokenFetching;
    /**
     * Holds at most one deferred result; a second onSuccess during the same fetch overwrites the
     * first.
     */
    private LoginResult pendingLoginResult;

    private FacebookManager() {
    }

    public static FacebookManager getInstance() {
        if (instance == null) {
            instance = new FacebookManager();
        }
        return instance;
    }

    /**
     * Registers this object with the LoginManager so SDK login results reach onSuccess, onCancel
     * and onError.
     */
    public void initialize(Context context) {
        FacebookSdk.sdkInitialize(context);
        AppEventsLogger.activateApp(context);
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, this);
    }

    /**
     * Null is ignored; new callbacks go to the front of the list.
     */
    public void registerCallback(Callback callback) {
        if (callback != null) {
            callbacks.add(0, callback);
        }
    }

    /**
     * Removes the first matching entry; a null or unknown callback is a no-op.
     */
    public void unregisterCallback(Callback callback) {
        if (callback != null && callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // Defers the result until fetchPushToken has set pushToken, so the request carries the
        // freshly fetched token.
        if (pushTokenFetching) {
            pendingLoginResult = loginResult;
            return;
        }
        AccessToken accessToken = loginResult.getAccessToken();
        final String facebookId = accessToken.getUserId();
        final String facebookToken = accessToken.getToken();
        // Snapshot of the push token, so the request and the stored registration id use the same
        // value. While a fetchPushToken thread runs, this call waits until it finishes.
        final String localPushToken = pushToken;
        Log.d(logTag, "call FacebookAuthRequest\n"
                + "chatId=" + facebookId + "\n"
                + "pushToken=" + localPushToken);

        // The server reply decides the outcome: with is_scs the app tokens and ids are saved, the
        // chat config and push token stored, tracking events sent and listeners told of success;
        // otherwise the Facebook session is cleared and listeners told of failure.
        new FacebookAuthRequest(new EdgeRequest.Receiver() {
            @Override
            public void onReceiveResult(Bundle bundle) {
                if (bundle.getBoolean("is_scs")) {
                    AccountManager accountManager = AccountManager.getInstance();
                    AccountInfo accountInfo = accountManager.getAccountInfo();

                    AuthResponse response = GsonHelper.fromJson(
                            bundle.getString("body"),
                            AuthResponse.class);

                    // A new UserToken built from the server's access token, expiry and refresh
                    // token replaces the account's previous token.
                    UserToken userToken = new UserToken();
                    userToken.setAccessToken(response.getAccessToken());
                    userToken.setAccessTokenExpriesAt(response.getExpiresAt());
                    userToken.setRefreshToken(response.getRefreshToken());

                    // Fields are changed on the object from getAccountInfo and persisted together
                    // in one updateAccountInfo call.
                    accountInfo.setUserId(response.getUserId());
                    accountInfo.setUserToken(userToken);
                    accountInfo.setFacebookId(facebookId);
                    accountInfo.setFacebookToken(facebookToken);
                    accountManager.updateAccountInfo(accountInfo);

                    ChatServer.storeXmppConfig(response.getChat());

                    GcmUtils.storeRegistrationId(MainApplication.getInstance(), localPushToken);

                    final boolean newUser = response.isNewUser();
                    final String iso = MyPhoneUtils.getDefaultIso(MainApplication.getInstance());

                    // Logins started from ShareFriendsActivity also record an invite event with
                    // count 0 before the register event.
                    if (TextUtils.equals(loginSource, "find-friend")) {
                        StaticTracker.trackInviteFriendEvent(MainApplication.getInstance(), 0, "facebook");
                    }
                    StaticTracker.trackFacebookRegisterEvent(
                            MainApplication.getInstance(),
                            loginSource,
                            facebookId,
                            iso,
                            newUser);

                    notifyLoginResult(true, facebookId, facebookToken);

                } else {
                    // A failed server auth also logs out of the SDK and clears the stored Facebook
                    // id and token, so isLoggedIn reports false afterwards.
                    postLogout();
                    notifyLoginResult(false, facebookId, facebookToken);
                }
            }
        }, facebookToken, localPushToken).sendRequest();
    }

    @Override
    public void onCancel() {
        // Cancel and error both report failure with null ids and, unlike a server failure, leave
        // the account info untouched.
        notifyLoginResult(false, null, null);
    }

    @Override
    public void onError(FacebookException e) {
        notifyLoginResult(false, null, null);
    }

    /**
     * Lets an activity decide whether to route its onActivityResult here.
     */
    public boolean isFacebookRequestCode(int requestCode) {
        return FacebookSdk.isFacebookRequestCode(requestCode);
    }

    /**
     * Forwards activity results to the SDK, which dispatches to onSuccess, onCancel or onError.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Returns null when there is no current access token: the NullPointerException from the
     * chained call is caught and printed. getToken uses the same pattern.
     */
    public String getUserId() {
        String value = null;
        try {
            value = AccessToken.getCurrentAccessToken().getUserId();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    public String getToken() {
        String value = null;
        try {
            value = AccessToken.getCurrentAccessToken().getToken();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * The graph response is ignored; the handler only gets an empty message with the given what
     * once the request completes, whatever its outcome.
     */
    public void requestMyProfile(final Handler handler, final int what) {
        GraphRequest.newMeRequest(
                AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        handler.sendEmptyMessage(what);
                    }
                }).executeAsync();
    }

    /**
     * Same null-on-failure pattern as getUserId, but reads the SDK's current Profile instead of
     * the access token.
     */
    public String getName() {
        String value = null;
        try {
            value = Profile.getCurrentProfile().getName();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * width and height size the picture URI; returns null when no profile is loaded.
     */
    public String getProfilePictureUrl(int width, int height) {
        String value = null;
        try {
            value = Profile.getCurrentProfile().getProfilePictureUri(width, height).toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return value;
    }

    /**
     * Starts the push-token fetch first so it overlaps the login dialog; loginSource is set only
     * for ProfilesFragment and ProfileUpdateFragment.
     */
    public void login(Fragment fragment) {
        Log.d(logTag, "login()");

        fetchPushToken();

        if (fragment instanceof ProfilesFragment) {
            loginSource = "profile-page";
        }
        if (fragment instanceof ProfileUpdateFragment) {
            loginSource = "complete-profile";
        }
        LoginManager.getInstance().logInWithReadPermissions(fragment, readPermissions);
    }

    /**
     * Only ShareFriendsActivity sets loginSource here, to find-friend, which onSuccess uses to add
     * an invite event.
     */
    public void login(Activity activity) {
        Log.d(logTag, "login()");

        fetchPushToken();

        if (activity instanceof ShareFriendsActivity) {
            loginSource = "find-friend";
        }
        LoginManager.getInstance().logInWithReadPermissions(activity, readPermissions);
    }

    /**
     * With a null or empty user id it only logs, so no listener is notified.
     */
    public void logout() {
        final String userId = getUserId();
        if (TextUtils.isEmpty(userId)) {
            Log.d(logTag, "Facebook is not logged in!");

        } else {
            Log.d(logTag, "logout()");

            new UnlinkFacebookRequest(new EdgeRequest.Receiver() {
                @Override
                public void onReceiveResult(Bundle bundle) {
                    // A 401 or 404 counts as success like 200, so local state is cleared even when
                    // the server rejects or cannot find the link; any other code, including the
                    // default -1, reports failure and keeps the session.
                    switch (bundle.getInt("code", -1)) {
                        case 200:
                        case 401:
                        case 404:
                            postLogout();
                            notifyLogoutResult(true, userId);
                            break;

                        default:
                            notifyLogoutResult(false, userId);
                            break;
                    }
                }
            }, userId).sendRequest();
        }
    }

    /**
     * Clears only the Facebook id and token from the account, keeping the app's own user token,
     * then logs the SDK out.
     */
    public void postLogout() {
        AccountManager accountManager = AccountManager.getInstance();
        AccountInfo accountInfo = accountManager.getAccountInfo();
        accountInfo.setFacebookId(null);
        accountInfo.setFacebookToken(null);
        accountManager.updateAccountInfo(accountInfo);

        LoginManager.getInstance().logOut();
    }

    /**
     * Depends only on the SDK's current access token, not on the stored account info.
     */
    public boolean isLoggedIn() {
        return AccessToken.getCurrentAccessToken() != null;
    }

    public void shareLink(Activity activity, String url) {
        ShareLinkContent content = new ShareLinkContent.Builder()
                .setContentUrl(Uri.parse(url))
                .build();
        // AUTOMATIC lets the SDK pick how the share dialog is shown.
        new ShareDialog(activity).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * Wraps one bitmap as photo content and shows it in the same automatic dialog mode as
     * shareLink.
     */
    public void sharePhoto(Activity activity, Bitmap bitmap) {
        SharePhoto photo = new SharePhoto.Builder()
                .setBitmap(bitmap)
                .build();
        SharePhotoContent content = new SharePhotoContent.Builder()
                .addPhoto(photo)
                .build();
        new ShareDialog(activity).show(content, ShareDialog.Mode.AUTOMATIC);
    }

    /**
     * The result lands in pushToken asynchronously. A login result that arrives first waits and is
     * handled on the main thread once the fetch finishes.
     */
    private void fetchPushToken() {
        // Set before the thread starts, so a login result that arrives at once is already
        // deferred.
        pushTokenFetching = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The write to pushToken happens before the post below, so the replayed onSuccess
                // reads the new value.
                pushToken = GcmUtils.getInstanceID(MainApplication.getInstance());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared before the replay so the replayed onSuccess authenticates
                        // instead of deferring again.
                        pushTokenFetching = false;
                        // Taken and nulled first so the same result cannot be replayed twice.
                        LoginResult pending = pendingLoginResult;
                        pendingLoginResult = null;
                        if (pending != null) {
                            onSuccess(pending);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Iterates a plain ArrayList, so a listener must not register or unregister from inside the
     * callback.
     */
    private void notifyLoginResult(boolean success, String facebookId, String facebookToken) {
        Log.d(logTag, "postLoginResult() success=" + success);
        for (Callback callback : callbacks) {
            callback.onFacebookLoginResult(success, facebookId, facebookToken);
        }
    }

    private void notifyLogoutResult(boolean success, String facebookId) {
        Log.d(logTag, "postLogoutResult() success=" + success);
        for (Callback callback : callbacks) {
            callback.onFacebookLogoutResult(success, facebookId);
        }
    }

    /**
     * Login reports the Facebook id and SDK token, or null ids after a cancel or error; logout
     * reports the SDK user id that was unlinked.
     */
    public interface Callback {
        void onFacebookLoginResult(boolean success, String facebookId, String facebookToken);

        void onFacebookLogoutResult(boolean success, String facebookId);
    }
}
