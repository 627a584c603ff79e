package com.dalmemex.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dalmemex.BuildConfig;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class GooglePlayUtil {

    private static final String MARKET_URL = "market://details?id=";
    private static final String WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * The store page of this app.
     */
    public static String getGooglePlayUrl() {
        return MARKET_URL + BuildConfig.APPLICATION_ID;
    }

    public static boolean checkPlayServices(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Opens url (a store page of this app); without a store app, the web page of this app.
     */
    public static void intentGooglePlay(Context context, String url) {
        if (!open(context, url)) {
            open(context, WEB_URL + BuildConfig.APPLICATION_ID);
        }
    }

    /**
     * Opens the store page of another app, on the web without a store app.
     */
    public static void intentGooglePlayNonDalmemex(Context context, String packageName) {
        if (!open(context, MARKET_URL + packageName)) {
            open(context, WEB_URL + packageName);
        }
    }

    private static boolean open(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w("GooglePlayUtil", "no activity for ", url);
            return false;
        }
    }
}
