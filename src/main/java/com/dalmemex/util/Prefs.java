package com.dalmemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dalmemex.SharedConsts;
import com.dalmemex.SharedPrefs;
import com.dalmemex.security.AES;

import org.json.JSONObject;

/**
 * The app's settings over one SharedPreferences, with the XMPP login and display options kept
 * in fields that follow every change of the preferences. Values stored encrypted go through the
 * project's AES with its default key.
 */
public class Prefs {

    private static final String USERNAME = "avjvVZkP34KpTupX";
    private static final String PASSWORD = "kxQSFf9KCC7LYmnw";

    public String username;
    public String password;
    public String server;
    public int port;
    public String lastSelectedProfile;
    public boolean showPreview;
    /** 0 never pops up; 1, 2 and 3 are the modes of PopupWorker */
    public int oneToOnePopup = 0;
    /** 0 none, 1 system setting, 2 short, 3 long */
    public int oneToOneVibrate = 1;
    public int oneToOneLEDnotify = 1;

    private final SharedPreferences preferences;

    // held here: SharedPreferences keeps its listeners only weakly
    private final SharedPreferences.OnSharedPreferenceChangeListener reloader =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                    load();
                }
            };

    public Prefs(SharedPreferences preferences) {
        this.preferences = preferences;
        load();
        preferences.registerOnSharedPreferenceChangeListener(reloader);
    }

    /**
     * The chat credentials last stored by ChatServer.storeXmppConfig win over those of the
     * activation screens.
     */
    private void load() {
        JSONObject chat = JsonHelper.stringToJSONObject(getEncryptStringPrefs(SharedPrefs.XMPP_SERVICES, null));
        if (chat != null) {
            server = JsonHelper.getStringFromJson(chat, "host");
            username = JsonHelper.getStringFromJson(chat, "id");
            password = JsonHelper.getStringFromJson(chat, "password");
        } else {
            server = preferences.getString(SharedPrefs.SERVER, "");
            username = decrypt(preferences.getString(USERNAME, ""));
            password = decrypt(preferences.getString(PASSWORD, ""));
        }
        try {
            port = Integer.parseInt(preferences.getString(SharedPrefs.PORT, ""));
        } catch (NumberFormatException e) {
            port = SharedConsts.DEFAULT_PORT_INT;
        }
        lastSelectedProfile = preferences.getString(SharedPrefs.LAST_SELECTED_PROFILE, "");
        showPreview = preferences.getBoolean("notifications_show_preview", true);
    }

    public void setLastSelectedProfile(String profile) {
        lastSelectedProfile = profile;
        putStringPrefs(SharedPrefs.LAST_SELECTED_PROFILE, profile);
    }

    /** The chat wallpaper: a library wallpaper's name or an image's path; "" for none. */
    public String getGlobalChatWallpaper() {
        return preferences.getString("global_chat_wallpaper", "");
    }

    public void setGlobalChatWallpaper(String wallpaper, Context context) {
        putStringPrefs("global_chat_wallpaper", wallpaper);
    }

    public boolean getBooleanPrefs(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public void putBooleanPrefs(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public int getIntPrefs(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public void putIntPrefs(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public long getLongPrefs(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    public void putLongPrefs(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public String getStringPrefs(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public void putStringPrefs(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * The decrypted value; defValue when nothing is stored or it can't be decrypted.
     */
    public String getEncryptStringPrefs(String key, String defValue) {
        String value = decrypt(preferences.getString(key, null));
        return value == null ? defValue : value;
    }

    public void putEncryptStringPrefs(String key, String value) {
        preferences.edit().putString(key, encrypt(value)).apply();
    }

    public void removePrefs(String key) {
        preferences.edit().remove(key).apply();
    }

    public void clearAllPrefs() {
        preferences.edit().clear().apply();
        load();
    }

    /**
     * null and "" stay as they are; null when encryption fails.
     */
    public static String encrypt(String text) {
        return TextUtils.isEmpty(text) ? text : AES.getDefaultInstance().encrypt(text);
    }

    /**
     * The text given to encrypt; null and "" stay as they are, null for what encrypt did not make.
     */
    public static String decrypt(String stored) {
        return TextUtils.isEmpty(stored) ? stored : AES.getDefaultInstance().decrypt(stored);
    }
}
