/*
 * Builds Android Bundle parameter sets for analytics events and passes each one, with an event
 * name, to the two-argument trackEvent. Every bundle starts from getBundleWithChannel, which holds
 * only channel_id. getBundleWithBasicInfo adds user_id from AccountManager and jid from the
 * application config, and the per-event methods put their own string keys on top. Extra parameters
 * given as Pair objects are copied in by putPairsIntoBundle according to each value's runtime
 * type.
 */
package com.dalmemex.util.statics;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.Helper;
import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;
import java.util.List;

public class FbStaticsHelper {
    private static AppEventsLogger logger = AppEventsLogger.newLogger(MainApplication.getInstance());

    /**
     * Arrays.asList returns a fixed-size list, so calling add or remove on it throws
     * UnsupportedOperationException.
     */
    public static final List<String> APPROVED_CLICK_EVENT = Arrays.asList("Click_SMS_Verified", "Click_Friend_List", "Click_Chat_List",
        "Click_Friend_List", "Click_More_List", "Click_Channel_Category", "Click_Wink", "Click_Friend_Info", "Search");

    public static Bundle getBundleWithChannel(Context context) {
        Bundle bundle = new Bundle();
        bundle.putString("channel_id", Helper.getChannelId(context));
        return bundle;
    }

    /**
     * Layers user_id and jid over the channel bundle, so the result carries all three keys.
     * getAccountInfo() is dereferenced directly, so account info must exist before this is called.
     */
    public static Bundle getBundleWithBasicInfo(Context context) {
        Bundle bundle  = getBundleWithChannel(context);
        bundle.putString("user_id", AccountManager.getInstance().getAccountInfo().getUserId());
        bundle.putString("jid", MainApplication.getInstance().getConfig().username);
        return bundle;
    }

    /**
     * Each pair is written under its first element cast to String, and the value is dispatched on
     * its runtime type. For example, Pair("n", 3) goes through putInt and Pair("n", 3L) through
     * putLong. A value of any other type, or null, matches no branch and is left out. A matched
     * value whose key is not a String throws ClassCastException.
     */
    private static void putPairsIntoBundle(Bundle bundle, Pair... pairs) {
        for (Pair pair : pairs) {
            if (pair.second instanceof  String) {
                bundle.putString((String) pair.first, (String) pair.second);
            } else if (pair.second instanceof  Boolean) {
                bundle.putBoolean((String) pair.first, (Boolean) pair.second);
            } else if (pair.second instanceof Integer) {
                bundle.putInt((String) pair.first, (Integer) pair.second);
            } else if (pair.second instanceof Long) {
                bundle.putLong((String) pair.first, (Long) pair.second);
            } else if (pair.second instanceof Double) {
                bundle.putDouble((String) pair.first, (Double) pair.second);
            }
        }
    }

    public static void trackEvent(String event) {
    }

    public static void trackEvent(String event, Bundle params) {
    }

    public static void trackClickEvent(Context context, String event) {
        trackEvent(event, getBundleWithChannel(context));
    }

    public static void trackClickEventwBasicInfo(Context context, String event) {
        trackEvent(event, getBundleWithBasicInfo(context));
    }

    public static void trackEventWithBasicInfo(Context context, String event) {
        trackEvent(event, getBundleWithBasicInfo(context));
    }

    /**
     * Basic-info keys are written first, so a pair named user_id, jid or channel_id replaces that
     * value, because a Bundle keeps one value per key.
     */
    public static void trackEventWithBasicInfo(Context context, String event, Pair... pairs) {
        Bundle bundle = getBundleWithBasicInfo(context);
        putPairsIntoBundle(bundle, pairs);
        trackEvent(event, bundle);
    }

    public static void trackClickOpenDalmemexEvent(Context context) {
        // The verified flag is turned into the text "true" or "false" by String.valueOf, whereas
        // the MixPanelHelper counterpart passes a Boolean.
        trackEventWithBasicInfo(context, "Click_Open_Dalmemex", new Pair("is_verify_user", String.valueOf(AccountManager.getInstance().isValidUser())));
    }

    public static void trackStartChatEvent(Context context, String source, String to) {
        Bundle bundle = getBundleWithBasicInfo(context);
        bundle.putString("to", to);
        bundle.putString("source", source);
        // is_celebrity is looked up from the recipient jid through ProfilesUtils rather than
        // passed in, and it is stored as text.
        bundle.putString("is_celebrity", String.valueOf(ProfilesUtils.isBroadCastUserByJID(context, to)));
        trackEvent("Initiate_Chat_Room", bundle);
    }

    public static void trackClickFriendsInfo(Context context, String source, String to, boolean isCelebrity) {
        Bundle bundle = getBundleWithBasicInfo(context);
        bundle.putString("is_celebrity", String.valueOf(isCelebrity));
        bundle.putString("to", to);
        bundle.putString("source", source);
        trackEvent("Click_Friend_Info", bundle);
    }

    public static void trackClickCategory(Context context, String categoryId, String categoryName) {
        Bundle bundle = getBundleWithBasicInfo(context);
        bundle.putString("category_id", categoryId);
        bundle.putString("category_name", categoryName);
        trackEvent("Click_Channel_Category", bundle);
    }

    /**
     * cJid is written under celebrity_user_id and stringProperty under celebrity_jid, so callers
     * must pass the values in that order.
     */
    public static void trackFollowEvent(Context context, String cJid, String cName, String stringProperty, String source) {
        Bundle bundle = getBundleWithBasicInfo(context);
        bundle.putString("celebrity_user_id", cJid);
        bundle.putString("celebrity_jid", stringProperty);
        bundle.putString("celebrity_name", cName);
        bundle.putString("source", source);
        trackEvent("Follow", bundle);
    }
}
