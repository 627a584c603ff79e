/*
 * Static helpers that build Intents for the app's screens, fill in their extras and task flags,
 * and start them from the caller. Many launches also send a tracking event through StaticTracker,
 * either before or after starting. MainNavigation maps tab indexes to tabs, and its ordinal is
 * what the tab screen receives as "page_num". The URL helpers test a string against
 * inAppUrlPatterns and, for coupon URLs, open the offer detail page. The onboarding launcher reads
 * the team profile from a cursor and falls back to the friends tab when that profile is missing.
 */
package com.dalmemex.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.SearchEveryoneActivity;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.client.app.coupon.CouponStoreActivity;
import com.dalmemex.client.app.coupon.OfferDetailActivity;
import com.dalmemex.client.app.coupon.SearchStoreResultActivity;
import com.dalmemex.client.app.login.CongratulationsActivity;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.client.app.login.RegFbAccountActivity;
import com.dalmemex.client.app.contact.InviteContactActivityNew;
import com.dalmemex.client.app.preferences.UpdateApkActivity;
import com.dalmemex.edge.response.coupon.CouponStoreResponseModel;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.util.statics.StaticTracker;

import java.util.Arrays;
import java.util.List;

/**
 * App navigation wrapper.
 */
public class NavigationUtils {

    /**
     * Tabs of the main screen in declaration order. ordinal() is the value sent as "page_num", so
     * reordering the constants changes which tab opens.
     */
    public enum MainNavigation {
        friends,
        channels_explore,
        chats,
        coupon,
        me;

        /**
         * Maps a tab index to a tab. With couponVisible false there are four tabs and index 3 is
         * me, so fromInt(3, false) gives me while fromInt(3, true) gives coupon. Any other index
         * returns null, including negatives and 4 when coupons are hidden, so callers must handle
         * null. It is not the inverse of ordinal() when coupons are hidden: me has ordinal 4 but
         * index 3.
         */
        public static MainNavigation fromInt(int value, boolean couponVisible) {
            MainNavigation nav = null;
            if (couponVisible) {
                switch (value) {
                    case 0:
                        nav = friends;
                        break;
                    case 1:
                        nav = channels_explore;
                        break;
                    case 2:
                        nav = chats;
                        break;
                    case 3:
                        nav = coupon;
                        break;
                    case 4:
                        nav = me;
                        break;
                }
            } else {
                switch (value) {
                    case 0:
                        nav = friends;
                        break;
                    case 1:
                        nav = channels_explore;
                        break;
                    case 2:
                        nav = chats;
                        break;
                    case 3:
                        nav = me;
                        break;
                }
            }

            return nav;
        }
    }

    /**
     * Substrings that mark a URL as handled inside the app. isInAppUrl accepts a URL that contains
     * any one of them anywhere.
     */
    private static List<String> inAppUrlPatterns = Arrays.asList(
            CouponUtils.COUPONS_URL_IDENTIFIER
    );


    /**
     * CLEAR_TOP removes the screens above an existing tab screen in the task. The caller is then
     * finished so it does not stay behind.
     */
    public static void finishAllAndStartTabFragmentActivity(Activity activity) {
        Intent intent = new Intent(activity, TabFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The older invitation page. */
    public static void startInviteContactActivity(Activity activity) {
        activity.startActivity(new Intent(activity, InviteContactActivityNew.class));
    }

    /** Opens the older add-phone-number page over a cleared task. */
    public static void finishAllstartAddPhoneNumberActivity(Activity activity) {
        Intent intent = new Intent(activity, AddPhoneNumberActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the caller's task before the page starts,
        // which also removes the caller without an explicit finish.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static void startUpdateActivity(final Activity context, String apkUrl) {
        Intent intent = new Intent(context, UpdateApkActivity.class);
        // UpdateApkActivity reads the download location under the "apk_url" key.
        intent.putExtra("apk_url", apkUrl);
        context.startActivity(intent);
    }

    /**
     * Same flags and finish as finishAllAndStartTabFragmentActivity, plus "page_num" set to nav's
     * ordinal; for example, chats sends 2 and me sends 4. nav must be non-null because ordinal()
     * is called on it.
     */
    public static void finishAllNStartTabFragmentActivityWPageNum(Activity activity, MainNavigation nav) {
        Intent intent = new Intent(activity, TabFragmentActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("page_num", nav.ordinal());
        activity.startActivity(intent);
        activity.finish();
    }

    public static void backToTabFragmentActivityWPageNum(Activity activity, MainNavigation nav) {
        Intent intent = new Intent(activity, TabFragmentActivity.class);
        // REORDER_TO_FRONT is added to the flags; the extras and the finish match
        // finishAllNStartTabFragmentActivityWPageNum.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("page_num", nav.ordinal());
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Tracks the chat start with its source and key, then opens the chat. The key goes in as
     * "jid", jidType as "domain", chatType as "type", action as "additional_action" and src as
     * "source".
     */
    public static void startChatActivity(Activity activity, String key, String jidType, int chatType, int action, String src) {
        StaticTracker.trackStartChatEvent(activity, src, key);
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("type", chatType);
        intent.putExtra("jid", key);
        intent.putExtra("domain", jidType);
        intent.putExtra("additional_action", action);
        intent.putExtra("source", src);
        activity.startActivity(intent);
    }

    /**
     * Same tracking and extras as startChatActivity, but the chat is started for a result, so the
     * caller's onActivityResult receives requestCode back.
     */
    public static void startChatActivityForResult(Activity activity, String key, String jidType, int chatType, int action, String src, int requestCode) {
        StaticTracker.trackStartChatEvent(activity, src, key);
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("type", chatType);
        intent.putExtra("jid", key);
        intent.putExtra("domain", jidType);
        intent.putExtra("additional_action", action);
        intent.putExtra("source", src);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses ChatActivity.ACTION_DEFAULT as the additional_action when none is given.
     */
    public static void startChatActivity(Activity activity, String key, String jidType, int chatType, String src) {
        startChatActivity(activity, key, jidType, chatType, ChatActivity.ACTION_DEFAULT, src);
    }

    /**
     * Result-returning variant that passes ChatActivity.ACTION_DEFAULT as the additional_action.
     */
    public static void startChatActivityForResult(Activity activity, String key, String jidType, int chatType, String src, int requestCode) {
        startChatActivityForResult(activity, key, jidType, chatType, ChatActivity.ACTION_DEFAULT, src, requestCode);
    }



    /**
     * Opens the onboarding chat with the team profile when its jid and domain are both present.
     * Otherwise it turns the onboarding preference off and goes to the friends tab.
     */
    public static void startOnboardingPage(Activity activity) {

        String dalmemexTeamName = null;
        String dalmemexTeamDomain = null;
        // The cursor may be null. Only its first row is read, and the cursor is closed whether or
        // not a row existed.
        Cursor cursor = ProfilesUtils.getDalmemexTeamUserCursor(activity);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                dalmemexTeamName =
                        cursor.getString(cursor.getColumnIndexOrThrow("jid"));
                dalmemexTeamDomain =
                        cursor.getString(cursor.getColumnIndexOrThrow("domain"));
            }
            cursor.close();
        }
        // A missing row, null values or empty strings all end up here. The preference
        // "com.dalmemex.onboarding.show" is set to false, and the tab launch finishes the caller.
        if (TextUtils.isEmpty(dalmemexTeamName) || TextUtils.isEmpty(dalmemexTeamDomain)) {
            MainApplication.getInstance().getConfig().putBooleanPrefs("com.dalmemex.onboarding.show", false);
            NavigationUtils.finishAllNStartTabFragmentActivityWPageNum(activity, MainNavigation.friends);
        } else {
            // In this branch the caller is not finished, unlike the fallback branch. The chat type
            // is fixed at 0 and the action at ACTION_ONBOARDING.
            Intent intent = new Intent(activity, ChatActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("type", 0);
            intent.putExtra("jid", dalmemexTeamName);
            intent.putExtra("domain", dalmemexTeamDomain);
            intent.putExtra("additional_action", ChatActivity.ACTION_ONBOARDING);
            activity.startActivity(intent);
        }
    }

    public static void startSearchPage(Activity activity) {
        Intent intent = new Intent(activity, SearchEveryoneActivity.class);
        activity.startActivity(intent);
        // The tracking event is sent after the start, under the same "Search" label that the
        // coupon search uses.
        StaticTracker.trackClickEventwBasicInfo(activity, "Search");
    }

    public static void startCouponSearchPage(Activity activity) {
        Intent intent = new Intent(activity, SearchStoreResultActivity.class);
        activity.startActivity(intent);
        StaticTracker.trackClickEventwBasicInfo(activity, "Search");
    }

    public static void startOfferDetailPage(Context context, String offerID, String src) {
        // Tracks the offer view before starting. A context that is not an Activity, such as the
        // application context, needs FLAG_ACTIVITY_NEW_TASK to start an activity, so the flag is
        // added only in that case.
        StaticTracker.trackViewOffer(context, offerID, src);
        Intent intent = new Intent(context, OfferDetailActivity.class);
        intent.putExtra("offer_id", offerID);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void startStorePage(Context context, String searchKey, CouponStoreResponseModel holder) {
        // CouponStoreActivity builds the intent from the search key and the store model; no
        // tracking event is sent here, unlike startStoreOfferPage.
        context.startActivity(CouponStoreActivity.getSearchKeyIntent(context, searchKey, holder));
    }

    public static void startStoreOfferPage(Context context, CouponStoreResponseModel holder) {
        // holder must be non-null, because its store name is read for tracking before the intent
        // is built.
        StaticTracker.trackViewStore(context, holder.getStoreName());
        context.startActivity(CouponStoreActivity.getStoreKeyIntent(context, holder));
    }

    /**
     * Returns false for a null or empty URL; otherwise returns true when any pattern occurs as a
     * substring. The loop ORs every result, so it checks all patterns even after a match.
     */
    public static boolean isInAppUrl(String url) {
        boolean result = false;
        if (!TextUtils.isEmpty(url)) {
            for (String inAppUrlPattern : inAppUrlPatterns) {
                result |= url.contains(inAppUrlPattern);
            }
        }
        return result;
    }

    public static void handleInAppUrl(Activity activity, String url) {
        // Only coupon URLs lead anywhere; any other URL is ignored without notice. The offer id is
        // taken from the URL, and the source is recorded as "chat_room".
        if (CouponUtils.isCouponUrl(url)) {
            startOfferDetailPage(activity, CouponUtils.getOfferID(url), "chat_room");
        }
    }

    /** The older screens' way back: the main router on a cleared task; the caller is finished. */
    public static void finishAllAndstartMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // CLEAR_TOP drops the screens above an existing MainActivity, and the explicit finish
        // removes the caller even when it sits below.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The older sign-in page; "action" is its launch command. */
    public static void startLoginPageActivity(Context context, int action) {
        Intent intent = new Intent(context, LoginPageActivity.class);
        intent.putExtra("action", action);
        // NEW_TASK is added every time so that a context which is not an Activity can also start
        // the page.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The older sign-up's last page. */
    public static void startCongratulationsActivity(Activity activity) {
        activity.startActivity(new Intent(activity, CongratulationsActivity.class));
    }

    /** Facebook sign-up with the Facebook user's id, name, picture and token. */
    public static void startRegFbAccountActivity(Activity activity, String fbUserId, String fbUserName, String fbIconUrl, String fbAccessToken) {
        Intent intent = new Intent(activity, RegFbAccountActivity.class);
        // The extra keys mix case ("uuid", "NAME", "THUMBNAIL", "token"), and RegFbAccountActivity
        // must read these exact strings.
        intent.putExtra("uuid", fbUserId);
        intent.putExtra("NAME", fbUserName);
        intent.putExtra("THUMBNAIL", fbIconUrl);
        intent.putExtra("token", fbAccessToken);
        activity.startActivity(intent);
    }

    /** Back to the main router over the screens above it; the caller is finished. */
    public static void backToMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        // Without NEW_TASK this works within the caller's task: CLEAR_TOP removes the screens
        // above MainActivity there, and REORDER_TO_FRONT asks for an existing instance to be
        // brought forward.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
        activity.finish();
    }

    /** The older add-phone-number page, filled with the number of an account to activate again. */
    public static void startAddPhoneNumberActivityReactivate(Activity activity, String nationalNumber) {
        Intent intent = new Intent(activity, AddPhoneNumberActivity.class);
        // The reactivation page reads the number under "national_number"; no task flags are set,
        // so it stacks on the caller.
        intent.putExtra("national_number", nationalNumber);
        activity.startActivity(intent);
    }
}
