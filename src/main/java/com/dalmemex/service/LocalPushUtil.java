/*
 * Saves one-time announcement messages into the local chat store as incoming messages from the
 * announce sender, so they show up as if a server had pushed them. doLocalPush stops early when
 * the app version name cannot be read. Otherwise it checks two conditions in turn: an update
 * announcement for fresh installs or when the announcement_update_uuid preference is set, and a
 * wallet announcement when the device is judged to be in India or has an enabled visible Indian
 * phone number. Each announcement has its own boolean in the default shared preferences, committed
 * right after the message is saved, so a later call skips it.
 */
package com.dalmemex.service;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.Version;

public class LocalPushUtil {

    /**
     * Preference flags; once one is true, its announcement is never saved again by doLocalPush.
     */
    private static final String PREFS_KEY_ANNOUNCE_VERSION_85 = "local_push_version_85";
    private static final String PREFS_KEY_ANNOUNCE_WALLET = "com.dalmemex.local_push.announcement.wallet";

    /**
     * Saves the local announcement messages that have not been shown yet.
     */
    public static void doLocalPush() {
        MainApplication application = MainApplication.getInstance();
        String versionString = Version.getVersionName(application);
        // With no version name, nothing is saved and no flag changes, so the next call tries
        // again.
        if (TextUtils.isEmpty(versionString)) {
            Log.i("LocalPushUtil", "can not get version name skip doLocalPush() process");
            return;
        }
        int[] versionNameSplit = Version.splitVersion(versionString);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
        // A fresh install is recognised by the absence of an app version stored in preferences.
        boolean isFreshInstall = TextUtils.isEmpty(Version.getAppVersionFromPrefs(application));
        // Fresh installs always qualify for the update announcement; existing installs qualify
        // only if announcement_update_uuid is true.
        boolean isUuidFix = isFreshInstall ? true : preferences.getBoolean("announcement_update_uuid", false);
        if (isUuidFix && !preferences.getBoolean(PREFS_KEY_ANNOUNCE_VERSION_85, false)) {
            long createTime = System.currentTimeMillis();
            String content = application.getString(R.string.announcement_update_message);
            String senderJid = ChatsContract.Announce.DALMEMEX_ANNOUNCE_JID;
            MessagesUtils.saveIncomingMessage(application,
                    senderJid,
                    null,
                    senderJid,
                    ChatsContract.Chats.TYPE_SERVER_ANNOUNCE,
                    createTime,
                    null,
                    ChatsContract.Messages.TYPE_ANNOUNCE_TEXT,
                    content,
                    0,
                    null,
                    null,
                    null, 0, null);
            // The flag is committed synchronously after the save; if saveIncomingMessage throws,
            // the flag stays false and the message is tried again on the next call.
            preferences.edit().putBoolean(PREFS_KEY_ANNOUNCE_VERSION_85, true).commit();
        }
        // announce wallet
        if ((CountryUtils.isIndia(application)
                || (!AccountsUtils.getEnabledVisibleIndiaPhoneNums(application).isEmpty()))
                && !preferences.getBoolean(PREFS_KEY_ANNOUNCE_WALLET, false)) {
            long createTime = System.currentTimeMillis();
            String content = application.getString(R.string.announcement_wallet_message);
            String senderJid = ChatsContract.Announce.DALMEMEX_ANNOUNCE_JID;
            // Same sender, chat type and message type as the update announcement; only the content
            // string differs.
            MessagesUtils.saveIncomingMessage(application,
                    senderJid,
                    null,
                    senderJid,
                    ChatsContract.Chats.TYPE_SERVER_ANNOUNCE,
                    createTime,
                    null,
                    ChatsContract.Messages.TYPE_ANNOUNCE_TEXT,
                    content,
                    0,
                    null,
                    null,
                    null, 0, null);
            // Marks the wallet announcement as shown, independently of the update flag, so either
            // one can appear without the other.
            preferences.edit().putBoolean(PREFS_KEY_ANNOUNCE_WALLET, true).commit();
        }
        switch (versionNameSplit[0]) {
            case 1:
                // prime version is 1
                switch (versionNameSplit[1]) {
                    // minor version is 0
                    case 0:
                        // fix version
                        switch (versionNameSplit[2]) {
                            case 0:
                                break;
                        }
                        break;
                }
                break;
        }
    }
}
