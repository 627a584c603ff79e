/*
 * Keeps one AccountInfo for the whole process, loads it from encrypted prefs on the first
 * getInstance call, and writes it back as JSON in updateAccountInfo. refreshAccessToken sends a
 * RefreshSessionRequest and uses the static refreshing flag so only one request runs at a time;
 * RefreshTokenReceiver clears the flag and may retry. Removing Facebook or a phone number edits
 * the shared AccountInfo and then persists it, while deleteUserAccount wipes prefs and local
 * databases. Many public methods synchronize on the singleton.
 */
package com.dalmemex.client.controller.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.edge.postdata.UserSettings;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.GetUserSettingRequest;
import com.dalmemex.edge.request.MyProfileRequest;
import com.dalmemex.edge.request.RefreshSessionRequest;
import com.dalmemex.provider.ChatsDatabase;
import com.dalmemex.provider.GamesDatabase;
import com.dalmemex.provider.MediaDatabase;
import com.dalmemex.provider.ProfilesDatabase;
import com.dalmemex.provider.util.DatabaseUtils;
import com.dalmemex.util.GcmUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide holder of the signed-in account, persisted as encrypted JSON in prefs under
 * "com.dalmemex.account_info".
 */
public class AccountManager {
    /**
     * Upper bound used by canAddNewProfile, where a profile is one phone number, plus one for a
     * linked Facebook token.
     */
    public final int MAX_SIZE_OF_PROFILE = 10;

    private static AccountManager instance;
    /**
     * Static and shared by every caller; getInstance fills it once, and updateAccountInfo and
     * deleteUserAccount replace it.
     */
    private static AccountInfo accountInfo;
    private final String TAG = "AccountManager";

    /**
     * Retry limit and counter for failed background refreshes; the counter goes back to 0 only
     * after a successful refresh.
     */
    private static int MAX_REFRESH_RETRY_COUNT = 5;
    private static int refreshRetryCount = 0;
    /**
     * True while a refresh request is in flight; refreshAccessToken sets it and
     * RefreshTokenReceiver clears it on either outcome.
     */
    private static boolean refreshing = false;

    /**
     * 5 days is 432,000,000 ms, the window around the expiry time within which
     * checkAccessTokenAndRefresh starts a refresh.
     */
    private final long tokenRefreshThreshold = TimeUnit.MILLISECONDS.convert(5, TimeUnit.DAYS); // 5 Days.

    /**
     * Loads the stored account in the same locked step that creates the instance, so accountInfo
     * is set before any caller gets the manager.
     */
    public static synchronized AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
            accountInfo = loadAccountInfo();
        }

        return instance;
    }

    /**
     * Reads the encrypted JSON string; when nothing is stored, or the value is empty, it returns
     * an empty AccountInfo so later calls have a token object to inspect.
     */
    private static synchronized AccountInfo loadAccountInfo() {
        final Prefs prefs = MainApplication.getInstance().getConfig();
        final String account = prefs.getEncryptStringPrefs("com.dalmemex.account_info", null);
        AccountInfo loadedInfo = null;

        if (!TextUtils.isEmpty(account)) {
            Log.d("AccountManager", "account loaded");
            loadedInfo = GsonHelper.fromJson(account, AccountInfo.class);
        } else {
            loadedInfo = new AccountInfo();
        }

        return loadedInfo;
    }

    public synchronized AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /**
     * Replaces the in-memory account and persists it as JSON; the transient change flag is not
     * part of what is stored.
     */
    public synchronized void updateAccountInfo(final AccountInfo newAccountInfo) {
        Log.d(TAG, "updateAccountInfo()");
        AccountManager.accountInfo = newAccountInfo;

        final Prefs prefs = MainApplication.getInstance().getConfig();
        prefs.putEncryptStringPrefs("com.dalmemex.account_info", GsonHelper.toJson(AccountManager.accountInfo));
    }

    public String getUserCountry() {
        return accountInfo == null ? null : accountInfo.getCountry();
    }

    /**
     * A user counts as signed in only when the access token is non-empty; this needs accountInfo
     * to hold a non-null UserToken.
     */
    public synchronized boolean isValidUser() {
        return !TextUtils.isEmpty(accountInfo.getUserToken().getAccessToken());
    }

    public synchronized boolean isFacebookUser() {
        return !TextUtils.isEmpty(accountInfo.getFacebookToken());
    }

    public synchronized boolean havePhoneNumber() {
        final List<String> phoneNumbers = accountInfo.getPhoneNumber();
        return phoneNumbers != null && !phoneNumbers.isEmpty();
    }

    public void getMyProfile(final Handler handler, final int msg, boolean forceRefresh) {
        MyProfileRequest myProfile = new MyProfileRequest(handler, msg, forceRefresh);
        myProfile.sendRequest();
    }

    public interface GetMyProfileListener {
        public void onGetMyProfileComplete();
    }

    /**
     * Check whether the number is one of the account's registered numbers.
     */
    public synchronized boolean isNumberRegisterBefore(final String phoneNumber) {
        boolean ret = false;

        // Null or empty input returns false without reading the list.
        if (!TextUtils.isEmpty(phoneNumber)) {
            final List<String> phoneNumbers = accountInfo.getPhoneNumber();
            if (phoneNumbers != null) {
                ret = phoneNumbers.contains(phoneNumber);
            }
        }

        return ret;
    }

    /**
     * Counts the phone numbers plus one for a non-empty Facebook token, and only for a signed-in
     * user. For example, two numbers and a Facebook link give 3, while having no access token
     * gives 0 whatever else is stored.
     */
    public synchronized int getNumberOfProfile() {
        int ret = 0;

        if (isValidUser()) {
            if (accountInfo.getPhoneNumber() != null) {
                ret = accountInfo.getPhoneNumber().size();
            }

            if (!TextUtils.isEmpty(accountInfo.getFacebookToken())) {
                ret++;
            }
        }

        return ret;
    }

    public boolean canAddNewProfile() {
        return getNumberOfProfile() < MAX_SIZE_OF_PROFILE;
    }

    public void checkAccessTokenAndRefresh() {
        if (isValidUser()) {
            // Expiry as milliseconds since the epoch, compared with the current clock below.
            final long expireAt = accountInfo.getUserToken().getAccessTokenExpriesAt().getTime();
            final long now = System.currentTimeMillis();

            // Uses the absolute distance, so the window covers both sides of expiry. A token
            // expiring in 3 days, or one that expired 2 days ago, is refreshed; one expiring in 6
            // days is left alone.
            if ((Math.abs(now - expireAt) <= tokenRefreshThreshold)) {
                Log.d(TAG, "start refresh access token");
                refreshAccessTokenNow();
            } else {
                Log.d(TAG, "access token is valid no need to refresh.");
            }
        } else {
            Log.d(TAG, "not a valid user skip to refresh token");
        }
    }

    private synchronized void refreshAccessTokenNow() {
        refreshAccessToken(null);
    }

    /**
     * While a request is pending the call is skipped, so the listener passed to that later call is
     * not registered and never receives a callback.
     */
    public synchronized void refreshAccessToken(final RefreshAccessTokenLister callback) {
        if (refreshing == false) {
            Log.d(TAG, "refreshAccessToken()");
            RefreshSessionRequest refreshSession = new RefreshSessionRequest(new RefreshTokenReceiver(callback));
            refreshSession.sendRequest();
            // Set after sendRequest returns, while the method still holds the manager lock.
            refreshing = true;
        } else {
            Log.d(TAG, "refreshing token skip execution.");
        }
    }

    public interface RefreshAccessTokenLister {
        public void onRefreshComplete(final int code);
    }

    /**
     * Handles the refresh result bundle: reads the code and the success flag, and clears
     * refreshing on either outcome. It then reports to a one-shot listener, or, when there is no
     * listener and the request failed, retries.
     */
    static class RefreshTokenReceiver implements EdgeRequest.Receiver {
        private RefreshAccessTokenLister listener;

        private RefreshTokenReceiver(final RefreshAccessTokenLister listener) {
            this.listener = listener;
        }

        @Override
        public void onReceiveResult(Bundle result) {
            int code = result.getInt("code");

            boolean isSuccessful = result.getBoolean("is_scs");
            if (isSuccessful) {
                refreshing = false;
                refreshRetryCount = 0;
                if (listener != null) {
                    listener.onRefreshComplete(code);
                    // Dropping the listener makes each callback fire at most once per receiver.
                    listener = null;
                }
            } else {
                refreshing = false;

                if (listener != null) {
                    listener.onRefreshComplete(code);
                    listener = null;
                } else {
                    // Background retry: with no listener, each failure sends another request, up
                    // to MAX_REFRESH_RETRY_COUNT in all. refreshing was already cleared above, so
                    // the nested call is not skipped, and the counter is raised only after that
                    // call.
                    if (refreshRetryCount < MAX_REFRESH_RETRY_COUNT) {
                        AccountManager.getInstance().refreshAccessToken(listener); // Retry while under the retry limit.
                        refreshRetryCount++;
                    }
                }
            }
        }
    }

    /**
     * Logs out of Facebook first, then clears the stored token and id and persists the account, so
     * isFacebookUser and getNumberOfProfile no longer count Facebook.
     */
    public synchronized void removeFacebook() {
        FacebookManager.getInstance().logout();
        accountInfo.setFacebookToken(null);
        accountInfo.setFacebookId(null);
        updateAccountInfo(accountInfo);
    }

    /**
     * Edits the list held by the account, then persists it; if the account holds no list, the
     * removal acts on a throwaway empty list.
     */
    public synchronized void removePhoneNumber(final String phoneNumber) {
        final List<String> phoneNumbers = accountInfo.getPhoneNumber();
        phoneNumbers.remove(phoneNumber);
        updateAccountInfo(accountInfo);
    }

    /**
     * Resets the in-memory account to an empty one and clears all prefs. It then clears the
     * Facebook session, the GCM instance id, and the listed tables in four local databases.
     */
    public void deleteUserAccount(final Context context) {
        accountInfo = new AccountInfo();

        // Clear all settings.
        final Prefs prefs = MainApplication.getInstance().getConfig();
        prefs.clearAllPrefs();

        // Clear all user information stored in mobile.
        FacebookManager.getInstance().postLogout();
        GcmUtils.deleteInstanceID(context);
        DatabaseUtils.clearTablet(new ProfilesDatabase(context), new String[]{
                "groups",
                "profiles",
                "accounts",
                "relationship"
        });

        DatabaseUtils.clearTablet(new ChatsDatabase(context), new String[]{
                "chats",
                "dictionary",
                "messages",
        });

        DatabaseUtils.clearTablet(new MediaDatabase(context), new String[]{
                "accounts",
                "messages",
                "profiles",
                "messages_names",
        });

        DatabaseUtils.clearTablet(new GamesDatabase(context), new String[]{
                "games",
                "scores",
                "sessions",
        });
    }

    /**
     * True when any stored non-empty number starts with the digits 91; the loop checks every
     * number instead of stopping at the first match.
     */
    public boolean haveIndiaPhoneNumber() {
        boolean ret = false;
        final List<String> phoneNumbers = accountInfo.getPhoneNumber();
        if (phoneNumbers != null && !phoneNumbers.isEmpty()) {
            for (String number : phoneNumbers) {
                if (!TextUtils.isEmpty(number)
                        && number.startsWith("91")) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     * Fetches the user's settings from the server. On a successful response with a non-empty body
     * that parses, it copies the explore, recommendation and search visibility flags into prefs;
     * any other response leaves prefs unchanged.
     */
    public void restoreUserSettings() {
        GetUserSettingRequest request = new GetUserSettingRequest(new EdgeRequest.Receiver() {

            @Override
            public void onReceiveResult(Bundle extra) {
                if (extra != null) {
                    if (extra.getBoolean("is_scs")) {
                        final String body = extra.getString("body");

                        if (!TextUtils.isEmpty(body)) {
                            final Prefs prefs = MainApplication.getInstance().getConfig();
                            final UserSettings settings = GsonHelper
                                    .fromJson(body, UserSettings.class);
                            if (settings != null) {
                                prefs.putBooleanPrefs("privacy_show_in_may_explore", settings
                                        .getExplore().isExploreable());
                                prefs.putBooleanPrefs("privacy_show_in_may_know", settings
                                        .getRecommendation().isRecommendable());

                                prefs.putBooleanPrefs("privacy_show_in_search", settings
                                        .getSearch().isSearchable());

                            }
                        }
                    }
                }
            }
        });
        request.sendRequest();
    }
}
