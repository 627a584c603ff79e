/*
 * Keeps one shared AppConfig. getInstance builds the manager once and fills the config from the
 * JSON string saved in prefs. queryConfigFromServer asks the server for a new copy, but only once
 * twelve hours of server time have passed since the last good reply. The response listener parses
 * the reply, saves it back to prefs and stamps the query time, so lastQueryTimeStamp and
 * retryCount are shared between the query path and the listener. getAppConfig returns null until
 * prefs or a 200 reply has supplied a config.
 */
package com.dalmemex.client.controller;

import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.model.response.config.AppConfig;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.GetAppConfigRequest;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import unnamed.AppConfigTypeToken;

public class AppConfigManager {
    /**
     * Server time of the last good reply. 0 means no reply yet in this run, so the first query
     * always goes to the server even when prefs already held a config.
     */
    private long lastQueryTimeStamp = 0;
    private AppConfig appConfig;

    /**
     * Counts failed replies in the current round of asks. It is reset on success, or once maxRetry
     * is used up.
     */
    private int retryCount = 0;
    private int maxRetry = 5;

    private static AppConfigManager instance = null;

    public static synchronized AppConfigManager getInstance() {
        if (instance == null) {
            instance = new AppConfigManager();
            // Loading from prefs here lets callers have a config before any server reply.
            // appConfig stays null if the prefs string is empty.
            instance.loadConfigFromPrefs();
        }

        return instance;
    }

    //config valid time 12 hours
    private static final long CONFIG_VALIDITY_MS = TimeUnit.MILLISECONDS.convert(12, TimeUnit.HOURS);

    public void queryConfigFromServer() {

        Log.d("AppConfigManager", "queryConfigFromServer()");

        //if have a valid config in memory of not expired, don't start new update
        if (this.lastQueryTimeStamp != 0) {
            // Math.abs makes the age check work both ways. With a stamp at 10:00 and server time
            // 21:59 the gap is under 12 hours, so no request goes out. A server clock that moved
            // backwards by less than 12 hours also counts as fresh.
            if (Math.abs(this.lastQueryTimeStamp - XmppTimeUtils.getInstance().getServerTime()) < CONFIG_VALIDITY_MS) {
                //app config is valid, no need to update
                Log.d("AppConfigManager", "mLastQueryTimeStamp is valid no need to update yet");
                return;
            }
        }

        //read infos from server
        Log.d("AppConfigManager", "start update app config");
        GetAppConfigRequest.start(new AppConfigResponseListener(), 1000);
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    private void loadConfigFromPrefs() {
        Prefs prefs = MainApplication.getInstance().getConfig();
        String config = prefs.getStringPrefs("com.dalmemex.app.config", "");
        if (!TextUtils.isEmpty(config)) {
            appConfig = parseAppConfig(config);
        }
    }

    private AppConfig parseAppConfig(String str) {
        // The type token supplies the generic Type that Gson needs to build an AppConfig from the
        // JSON string.
        Type objectType = new AppConfigTypeToken(this).getType();
        Gson gson = new Gson();
        return gson.fromJson(str, objectType);
    }

    /**
     * A 200 keeps the config in memory and in the prefs and stamps the query time; a failure asks
     * again, up to maxRetry times.
     */
    private class AppConfigResponseListener implements AsyncRequest.Receiver {
        @Override
        public void onReceiveResult(int requestCode, int resultCode, android.os.Bundle resultData) {
            String response = resultData.getString("response");
            // A 200 with an empty body counts as a failure and takes the retry path.
            if (resultCode == 200 && !TextUtils.isEmpty(response)) {
                appConfig = parseAppConfig(response);
                MainApplication.getInstance().getConfig().putStringPrefs("com.dalmemex.app.config", response);
                lastQueryTimeStamp = XmppTimeUtils.getInstance().getServerTime();
                retryCount = 0;
            } else if (retryCount++ < maxRetry) {
                // Passing the same listener again keeps retryCount counting across attempts, and
                // the original request code is reused.
                GetAppConfigRequest.start(this, requestCode);
            } else {
                retryCount = 0;
            }
        }
    }
}
