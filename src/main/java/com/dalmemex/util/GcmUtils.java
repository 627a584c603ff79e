/*
 * Keeps the push registration state in a private preferences file named "push": the registration
 * id, the app version name it was stored under, and an enabled flag. storeRegistrationId writes
 * all three together, and getRegistrationId returns the id only while the stored version equals
 * the running app's version name. The instance-ID helpers fetch and delete the token for the
 * sender id held in ChatServer.
 */
package com.dalmemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class GcmUtils
{
    public static final String PROPERTY_REG_ID        = "registration_id";
    public static String GCM_PREFERENCE = "push";

    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences(GcmUtils.GCM_PREFERENCE, Context.MODE_PRIVATE);
    }
    /**
     * @return true if a device can receive Google Cloud Messages
     */
    public static boolean isGcmEnableDevice(Context context)
    {
        return GcmUtils.getGCMPreferences(context).getBoolean("com.dalmemex.enable_gcm", false);
    }

    /**
     * Clears only the enabled flag; the stored id and version stay, so getRegistrationId can still
     * return the id.
     */
    public static void setGcmDisable(Context context)
    {
        GcmUtils.getGCMPreferences(context)
                .edit()
                .putBoolean("com.dalmemex.enable_gcm", false)
                .apply();
    }
    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration ID is invalid, it should be registered again.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (TextUtils.isEmpty(registrationId))
        {
            Log.i("GcmUtils", "Registration not found.");
            return "";
        }

        // A registration stored for another app version is treated as missing
        String registeredVersion = prefs.getString("appVersion", "");
        String currentVersion = getAppVersion(context);
        // For example an id saved under "1.2" reads as "" once the app reports "1.3", and also
        // when no version was saved.
        if (TextUtils.isEmpty(registeredVersion) || !registeredVersion.equals(currentVersion))
        {
            Log.i("GcmUtils","App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version name from the {@code PackageManager}.
     */
    private static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the package lookup fails the result is "", so getRegistrationId treats any stored
            // registration as stale.
            return "";
        }
    }

    /**
     * Stores the registration ID and app version name in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String appVersion = getAppVersion(context);
        Log.i("GcmUtils", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putString("appVersion", appVersion);
        // The enabled flag follows the id, so storing an empty id also disables push; apply
        // returns before the write reaches disk.
        editor.putBoolean("com.dalmemex.enable_gcm", !TextUtils.isEmpty(regId));
        editor.apply();
    }

    public static String getInstanceID(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);
        String token = null;
        try {
            // getToken is a blocking network call; an IOException or SecurityException is printed
            // and null is returned.
            token = instanceID.getToken(ChatServer.GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
        }
        return token;
    }

    public static void deleteInstanceID(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);
        try {
            instanceID.deleteToken(ChatServer.GCM_SENDER_ID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Удаление данных по gcm
     */
    public static void removeGcmRecord(Context context)
    {
        // Removes all three keys, after which getRegistrationId and isGcmEnableDevice report ""
        // and false.
        SharedPreferences.Editor editor = GcmUtils.getGCMPreferences(context).edit();
        editor.remove(GcmUtils.PROPERTY_REG_ID);
        editor.remove("appVersion");
        editor.remove("com.dalmemex.enable_gcm");
        editor.apply();
    }
}
