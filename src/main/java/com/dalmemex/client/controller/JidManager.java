/*
 * Checks whether this device has XMPP login details and asks the server for new ones when it does
 * not. requestPending and retryCount are static, so every instance shares one pending flag and one
 * retry count. requestNewJid starts a request only while none is pending, and setRequestPending is
 * how the flag is set back. getDeviceJID builds the device jid from two default shared preferences
 * values, one of them decrypted.
 */
package com.dalmemex.client.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.request.GetNewJidRequestNew;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;

import unnamed.JidRequestListener;

public class JidManager {
    private static boolean requestPending = false;
    private Context context;
    private static int retryCount = 0;

    public static int getRetryCount() {
        return retryCount;
    }

    public JidManager(Context context) {
        this.context = context;
    }

    public boolean hasValidJid() {
        Prefs prefs = MainApplication.getInstance().getConfig();
        String username = prefs.username;// read values from prefs
        String password = prefs.password;
        String server = prefs.server;
        Log.d("JidManager", "username=", username, " password set=", String.valueOf(!TextUtils.isEmpty(password)), " server=", server);
        // All three checks must pass. An empty username or password fails at once, and so does a
        // server that makes username@server invalid.
        if (!TextUtils.isEmpty(username)
                && !TextUtils.isEmpty(password)
                && XMPPHelper.validJid(username + "@" + server)) {
            return true;// valid now
        }
        return false;// invalid now
    }

    public void ensureJidExists() {
        if (!hasValidJid()) {
            requestNewJid();
        }
    }

    public void requestNewJid() {
        requestNewJid(false);
    }

    public void requestNewJid(boolean keepRetryCount) {
        //reset the retry count unless asked to keep it
        if (!keepRetryCount) {
            // keepRetryCount true lets a retry continue the count, while a plain call starts again
            // from zero.
            retryCount = 0;
        }
        // A second call while a request is pending starts nothing. With keepRetryCount false it
        // still resets the count.
        if (!requestPending) {
            requestPending = true;
            GetNewJidRequestNew.start(context, new JidRequestListener(this.context), 100);
        }
    }

    public static boolean setRequestPending(boolean requestPending) {
        JidManager.requestPending = requestPending;
        return requestPending;
    }

    public String getDeviceJID() {
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(MainApplication.getInstance());
        String domain = sp.getString("VuNZei9fP8tjpnaV", "");

        String encryptedUsername = sp.getString("avjvVZkP34KpTupX", "");
        String username = Prefs.decrypt(encryptedUsername);
        // With no stored domain, the result ends in a bare @.
        String jid = username + "@" + domain;
        return jid;
    }

}
