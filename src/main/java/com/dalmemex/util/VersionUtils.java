/*
 * Reads the app's version name, compares dotted version strings numerically and runs per-upgrade
 * migration steps. versionUpdate keeps the last seen version in SharedPreferences under
 * "dalmemex_version". On a fresh install it only records the current version. On an upgrade it
 * runs every step whose threshold test passes, in ascending threshold order, then records the new
 * version and reports the change to StaticTracker. The stored value changes only when that pass
 * finishes, so the steps run once per version change.
 */
package com.dalmemex.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.FacebookManager;
import com.dalmemex.client.controller.account.AccountInfo;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.controller.game.GameManager;
import com.dalmemex.edge.request.EdgeRequest;
import com.dalmemex.edge.request.PutChatSettingsRequest;
import com.dalmemex.edge.request.PutMyProfileRequest;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.statics.StaticTracker;

import java.util.List;

public class VersionUtils
{
    public static String getVersionName(Context context)
    {
        String versionName = null;
        try
        {
            // The version name comes from this app's own package entry; "1.0.0" is returned if
            // that lookup throws.
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e1)
        {
            e1.printStackTrace();
            versionName = "1.0.0";
        }
        return versionName;
    }
    
    public static String getDisplayName(Context context)
    {
        return getVersionName(context) + "." + Helper.getChannelId(context) + "." + Helper.getPatch(context);
    }
    
    /**
     * Returns -1, 0 or 1 by comparing dot-separated segments as integers from left to right. A
     * missing segment counts as 0, and a segment that does not parse gets Helper.tryToParseInt's
     * fallback of 0. For example, compare("2.0.10", "2.0.9") returns 1 because 10 > 9, where a
     * plain string compare would order them the other way. compare("2.0", "2.0.0") returns 0.
     */
    public static int compare(String v1, String v2)
    {
        // Null or empty inputs are treated as "0", so compare("", "0.0") returns 0.
        if (TextUtils.isEmpty(v1))
            v1 = "0";
        if (TextUtils.isEmpty(v2))
            v2 = "0";
        // split takes a regex, so the dot must be escaped to split on a literal dot.
        final String[] vals1 = v1.split("\\.");
        final String[] vals2 = v2.split("\\.");
        final int len1 = vals1.length;
        final int len2 = vals2.length;
        final int iLen = Math.max(len1, len2);
        for (int i = 0; i < iLen; i++)
        {
            final int int1 = len1 <= i ? 0 : Helper.tryToParseInt(vals1[i], 0);
            final int int2 = len2 <= i ? 0 : Helper.tryToParseInt(vals2[i], 0);
            if (int1 != int2)
                return int1 < int2 ? -1 : 1;
        }
        return 0;
    }
    
    /**
     * Runs one-off migration steps for the version stored in "dalmemex_version", then stores the
     * current version.
     */
    public static void versionUpdate(final Context context, final SharedPreferences sharedPreferences)
    {
        final String cur_version = VersionUtils.getVersionName(context);
        String old_ver = sharedPreferences.getString("dalmemex_version", "");
        // A fresh install records the current version immediately, so later launches see a
        // non-empty old_ver.
        if (TextUtils.isEmpty(old_ver))
        {
            sharedPreferences.edit().putString("dalmemex_version", cur_version).apply();
        }
        Log.d(VersionUtils.class.getName(), "cur_version = " + cur_version + " old_ver = " + old_ver);
        // The second alternative (nothing stored and no valid user) passes this test but then
        // stops at the non-empty check below. As a result, only an install with a previously
        // stored, different version reaches the migration steps.
        if ((!TextUtils.isEmpty(old_ver) && !TextUtils.isEmpty(cur_version)) || (TextUtils.isEmpty(old_ver) && !AccountManager.getInstance().isValidUser()))
        {
            if (!old_ver.equals(cur_version))
            {
                if (!TextUtils.isEmpty(old_ver))
                {
                    // Each step below runs when the stored version compares as -1 against its
                    // threshold, so an install several versions behind runs every matching step in
                    // order. Most steps also require accountManager.isValidUser().
                    final Version ver = new Version(old_ver);
                    final AccountManager accountManager = AccountManager.getInstance();
                    if (ver.compareToStr("2.0") == -1)
                    {
                        // An upgrade from below 2.0 drops the GCM record, sets the update_from1.0
                        // flag, resets "t_and_c_accepted" to false, logs out of Facebook and
                        // tracks the upgrade.
                        GcmUtils.removeGcmRecord(context);
                        sharedPreferences.edit().putBoolean("com.dalmemex.update_from1.0", true)
                                .putBoolean("t_and_c_accepted", false)
                                .apply();
                        FacebookManager.getInstance().logout();
                        StaticTracker.trackUpgradeFromOldDalmemexEvent(context);
                    }
                    // The flag written just above is already visible here, because
                    // SharedPreferences.apply updates the in-memory values immediately. A flag set
                    // during an earlier upgrade pass also satisfies this check.
                    if (ver.compareToStr("2.0.1") == -1 && sharedPreferences.getBoolean("com.dalmemex.update_from1.0", false))
                        StaticTracker.trackUpgradeFromOldDalmemexEvent(context);
                    if (ver.compareToStr("2.0.6") == -1 && accountManager.isValidUser())
                        MainApplication.getInstance().getProfileManager().getRecommendationManger().getRecommendedFriends(false);
                    if (ver.compareToStr("2.0.8") == -1)
                        GameManager.getInstance().clearAllGameHistory();
                    if (ver.compareToStr("2.0.9") == -1 && accountManager.isValidUser())
                    {
                        MainApplication.getInstance().getConfig().putBooleanPrefs("com.dalmemex.onboarding.show", false);
                        MainApplication.getInstance().getProfileManager().getMayKnowList(null);
                    }
                    
                    if (ver.compareToStr("2.0.10") == -1 && accountManager.isValidUser())
                    {
                        MainApplication.getInstance().getProfileManager().getRecommendationManger().getFeaturedChannelList(false);
                    }
                    
                    if (ver.compareToStr("2.0.11") == -1 && accountManager.isValidUser())
                    {
                        // Both settings default to true when never set; they are sent together in
                        // one PutChatSettingsRequest.
                        final boolean receiveGrpNotification = sharedPreferences.getBoolean("group_receive_notifications", true);
                        final boolean previewEnabled = sharedPreferences.getBoolean("notifications_show_preview", true);
                        final PutChatSettingsRequest putChatSettingsRequest = new PutChatSettingsRequest(new EdgeRequest.Receiver()
                        {
                            @Override
                            public void onReceiveResult(Bundle resultData)
                            {
                                // The preview flag is copied into the app config only when the
                                // result bundle reports "is_scs" as true.
                                if (resultData.getBoolean("is_scs"))
                                    MainApplication.getInstance().getConfig().putBooleanPrefs("notifications_show_preview", previewEnabled);
                            }
                        }, previewEnabled, true, receiveGrpNotification);
                        putChatSettingsRequest.sendRequest();
                        MainApplication.getInstance().getProfileManager().getRecommendationManger().getChannelCategories(false);
                    }
                    
                    if (ver.compareToStr("2.0.12") == -1 && accountManager.isValidUser())
                    {
                        ProfilesUtils.correctGroupProfileType(context);
                    }
                    
                    // Unlike the fixed thresholds above, this test is against cur_version, so a
                    // missing country is filled in on any upgrade by a valid user.
                    if (ver.compareToStr(cur_version) == -1 && accountManager.isValidUser() && TextUtils.isEmpty(accountManager.getAccountInfo().getCountry()))
                    {
                        // A new thread keeps the locale lookups and the profile request off the
                        // caller's thread.
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                final AccountInfo accountInfo = AccountManager.getInstance().getAccountInfo();
                                final int timeZone = MyPhoneUtils.getDeviceTimeZone();
                                final String language = MyPhoneUtils.getDeviceLanguage();
                                // The operator country, upper-cased, is the fallback. A country
                                // derived from the calling code of the first stored phone number
                                // replaces it when that gives a non-empty ISO code.
                                String myCountry = MyPhoneUtils.getOpCountry(MainApplication.getInstance());
                                if (!TextUtils.isEmpty(myCountry))
                                    myCountry = myCountry.toUpperCase();
                                final List<String> numberList = accountInfo.getPhoneNumber();
                                if (numberList != null && (!numberList.isEmpty()) && !TextUtils.isEmpty(numberList.get(0)))
                                {
                                    final String isoCode = CountryUtils.getIsoCodeByCCC(String.valueOf(MyPhoneUtils.getCountryFromPhoneNumber("+" + numberList.get(0))));
                                    if (!TextUtils.isEmpty(isoCode))
                                        myCountry = isoCode;
                                }
                                
                                // The display name and status message are sent unchanged alongside
                                // the derived country, language and time zone.
                                final PutMyProfileRequest putMyProfileRequest = new PutMyProfileRequest(null, 0, accountInfo.getDisplayName(), myCountry, language, timeZone, accountInfo.getStatusMessage());
                                putMyProfileRequest.sendRequest();
                            }
                        }).start();
                    }
                    // The version is recorded once all steps have been started, even though the
                    // requests and the country thread may still be running.
                    sharedPreferences.edit().putString("dalmemex_version", cur_version).apply();
                    StaticTracker.trackVersionUpdateEvent(context, old_ver, cur_version);
                }
            }
        }
    }
}
