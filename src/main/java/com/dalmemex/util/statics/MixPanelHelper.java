/*
 * Sends analytics events and people-profile updates to Mixpanel. Every path first calls
 * getMixPanel, which fetches the MixpanelAPI for the configured token and identifies both the
 * event stream and the people profile with a device token. Event properties are JSONObjects
 * started from getBuilderWithChannel (channel_id only) or getBuilderWithBasicInfo (which adds
 * user_id and jid), extended per event and mostly funneled through the four-argument trackEvent.
 * That method's flag decides whether queued events are flushed at once. The follow and unfollow
 * trackers also share a list of followed celebrity ids kept in encrypted preferences.
 */
package com.dalmemex.util.statics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.service.util.JsonObjectBuilder;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Helper;
import com.dalmemex.util.MyPhoneUtils;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.VersionUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MixPanelHelper {
    /**
     * These constants match the literal keys used in updatePeopleNameAndStatus; $name is
     * Mixpanel's reserved profile-name property.
     */
    public static final String PEOPLE_ATTRIBUTE_KEY_NAME = "$name";
    public static final String PEOPLE_ATTRIBUTE_KEY_STATUS = "status";

    /**
     * Every tracking method calls this, so identify runs before each event with the same device
     * token. Both the distinct id and the people identity are set, and people updates such as set
     * and setOnce rely on the latter.
     */
    public static MixpanelAPI getMixPanel(Context context) {
        MixpanelAPI mixPanel = MixpanelAPI.getInstance(context, ChatServer.MIXPANEL_TOKEN);
        String udid = MyPhoneUtils.getDeviceUniqueTokenForMixPanel();
        mixPanel.identify(udid);

        mixPanel.getPeople().identify(udid);
        return mixPanel;
    }

    /**
     * Sets name, status, jid and user_id on the profile in one people set call. No flush is
     * requested, so the update goes out with Mixpanel's normal batching.
     */
    public static void updatePeopleNameAndStatus(Context context, String name, String status) {
        MixpanelAPI api = MixPanelHelper.getMixPanel(context);
        //update name
        JsonObjectBuilder json = new JsonObjectBuilder();
        json.putString("$name", name)
                .putString("status", status)
                .putString("jid", MainApplication.getInstance().getConfig().username)
                .putString("user_id", AccountManager.getInstance().getAccountInfo().getUserId());

        api.getPeople().set(json.build());
    }

    /**
     * Top Most Builder, contains the channel_id
     */
    public static JsonObjectBuilder getBuilderWithChannel(Context context) {
        JsonObjectBuilder object = JsonObjectBuilder.newBuilder();
        object.putString("channel_id", Helper.getChannelId(context));
        return object;
    }

    /**
     * Top Most Builder contains basic info
     */
    public static JsonObjectBuilder getBuilderWithBasicInfo(Context context) {
        // getAccountInfo() is dereferenced directly, so account info must exist. Each call returns
        // a fresh builder, so callers may keep chaining puts onto it.
        return getBuilderWithChannel(context)
                .putString("user_id", AccountManager.getInstance().getAccountInfo().getUserId())
                .putString("jid", MainApplication.getInstance().getConfig().username);

    }

    public static void trackEvent(Context context, String event, boolean immediateFlush) {
        // Passing null properties makes the four-argument trackEvent call the property-less
        // track(event).
        trackEvent(context, event, null, immediateFlush);
    }

    public static void trackEvent(Context context, String event, JSONObject jsonObject) {
        // No flush is requested, so the event waits for Mixpanel's own batch upload.
        trackEvent(context, event, jsonObject, false);
    }

    public static void trackEventWithBasicInfo(Context context, String event) {
        trackEvent(context, event, getBuilderWithBasicInfo(context).build(), true);
    }

    public static void trackEventWithBasicInfo(Context context, String event, Pair... pairs) {
        // Pairs are added after the basic-info keys; how each pair is stored is up to
        // JsonObjectBuilder.putPairs.
        trackEvent(context, event, getBuilderWithBasicInfo(context).putPairs(pairs).build(), true);
    }

    /**
     * The null branch lets callers send an event with no properties. For example,
     * trackClickEvent(context, "X", true) arrives here with null, calls track("X") and then
     * flush(). flush asks Mixpanel to send everything queued so far, not just this event.
     */
    public static void trackEvent(Context context, String event, JSONObject jsonObject, boolean immediateFlush) {
        MixpanelAPI api = MixPanelHelper.getMixPanel(context);
        if (jsonObject != null) {
            api.track(event, jsonObject);
        } else {
            api.track(event);
        }
        if (immediateFlush) {
            api.flush();
        }
    }

    public static void trackClickOpenDalmemexEvent(Context context) {
        // Unlike FbStaticsHelper, the verified flag is put in as a Boolean object.
        trackEventWithBasicInfo(context, "Click_Open_Dalmemex", new Pair("is_verify_user", AccountManager.getInstance().isValidUser()));
    }

    public static void trackOpenDalmemexEvent(Context context) {
        // Carries only channel_id, the same content getBuilderWithChannel produces, and is flushed
        // immediately.
        JsonObjectBuilder json = new JsonObjectBuilder();
        json.putString("channel_id", Helper.getChannelId(context));
        trackEvent(context, "Open_dalmemex", json.build(), true);
    }

    /**
     * Builds its own property set instead of using getBuilderWithBasicInfo. It adds country from
     * MyPhoneUtils.getDefaultIso and no_of_profiles from AccountManager, and the event is not
     * flushed.
     */
    public static void trackRegisterEvent(Context context, String event) {
        AccountManager am = AccountManager.getInstance();
        int count = am.getNumberOfProfile();
        String jid = MainApplication.getInstance().getConfig().username;
        String country = MyPhoneUtils.getDefaultIso(context);
        JsonObjectBuilder builder = new JsonObjectBuilder();
        builder.putString("jid", jid)
                .putString("country", country)
                .putString("user_id", am.getAccountInfo().getUserId())
                .putInt("no_of_profiles", count)
                .putString("channel_id", Helper.getChannelId(context));
        trackEvent(context, event, builder.build());
    }

    public static void trackCreateGroup(Context context, int size) {
        trackEvent(context, "Create_group", getBuilderWithBasicInfo(context).putInt("size", size).build());
    }

    public static void trackStartChatEvent(Context context, String event) {
        trackEvent(context, event, getBuilderWithBasicInfo(context).build());
    }

    public static void trackStartChatEvent(Context context, String source, String to) {
        // is_celebrity is looked up from the recipient jid instead of being passed in. This
        // overload flushes, while trackStartChatEvent(Context, String) does not.
        trackEvent(context, "Initiate_Chat_Room", getBuilderWithBasicInfo(context)
                .putString("to", to)
                .putString("source", source)
                .putBoolean("is_celebrity", ProfilesUtils.isBroadCastUserByJID(context, to)).build(), true);
    }

    public static void trackScheduledEvent(Context context) {
        // 1 counts sent messages, 2 counts received messages
        int sentMsgCount = MessagesUtils.getMessageCount(context, 1);
        int receivedMsgCount = MessagesUtils.getMessageCount(context, 2);
        // Both counts are queried before the builder is created, then sent together with basic
        // info and flushed at once.
        JsonObjectBuilder builder = getBuilderWithBasicInfo(context);
        builder.putInt("total_msg_sent", sentMsgCount);
        builder.putInt("total_msg_received", receivedMsgCount);
        trackEvent(context, "Scheduled_event", builder.build(), true);
    }

    public static void trackUpgradeFromOldDalmemexEvent(Context context) {
        List<String> visiblePhones = AccountsUtils.getEnabledVisiblePhoneNums(context);
        List<String> facebookAccount = AccountsUtils.getEnabledFacebookAccount(context);

        JsonObjectBuilder builder = new JsonObjectBuilder();
        // Null and empty account lists count as no account. One visible phone and no Facebook
        // account gives phone_number, both kinds present gives both, and neither leaves none. Only
        // register_method is sent, with no basic info.
        String method = "none";
        if ((visiblePhones != null && !visiblePhones.isEmpty())
                || (facebookAccount != null && !facebookAccount.isEmpty())) {
            boolean hasPhones = visiblePhones != null && !visiblePhones.isEmpty();
            boolean hasFacebook = facebookAccount != null && !facebookAccount.isEmpty();
            if (hasPhones && hasFacebook) {
                method = "both";
            } else if (hasPhones){
                method = "phone_number";
            } else if (hasFacebook) {
                method = "facebook";
            }
        }
        builder.putString("register_method", method);

        trackEvent(context, "Upgrade_from_old_dalmemex", builder.build(), true);
    }

    public static void trackUnlinkAccountEvent(Context context, String event, String accountId) {
        // Only the exact event name Profile_Facebook_Delete switches the key to fbid; any other
        // event stores accountId under phone. A null event throws NullPointerException from
        // equals.
        String key = "phone";
        if (event.equals("Profile_Facebook_Delete")) {
            key = "fbid";
        }
        trackEvent(context, event, getBuilderWithBasicInfo(context).putString(key, accountId).build(), true);
    }

    public static void trackClickEventwBasicInfo(Context context, String event, boolean immediateFlush) {
        trackEvent(context, event, getBuilderWithBasicInfo(context).build(), immediateFlush);
    }

    public static void trackClickEvent(Context context, String event) {
        // Sends channel-only properties and does not flush.
        trackEvent(context, event, getBuilderWithChannel(context).build(), false);
    }

    public static void trackClickEvent(Context context, String event, boolean immediateFlush) {
        // Sends the event with no properties at all, not even channel_id, unlike the two-argument
        // overload.
        trackEvent(context, event, immediateFlush);
    }

    public static void startTrackTimeEvent(Context context, String event) {
        // Starts Mixpanel's timer for this event name. The next track of the same name, for
        // example through endTrackTimeEvent or endTrackSessionEvent, has the elapsed duration
        // attached by the library.
        getMixPanel(context).timeEvent(event);
    }

    public static void endTrackSessionEvent(Context context, String event) {
        JsonObjectBuilder builder = getBuilderWithBasicInfo(context)
                .putBoolean("is_verify_user", AccountManager.getInstance().isValidUser());
        trackEvent(context, event, builder.build(), true);
    }

    public static void endTrackTimeEvent(Context context, String event) {
        trackEvent(context, event, getBuilderWithChannel(context).build(), true);
    }

    public static void trackGameEvent(Context context, String gameId, String gameName) {
        trackEvent(context, "Game", getBuilderWithBasicInfo(context).putString("id", gameId).putString("name", gameName).build(), true);
    }

    public static void trackFaceEvent(Context context, int type) {
        // The property set is built before the type check, so it is built even when no event
        // follows. Types 0 and 2 both map to Face_Make_An_Expression and 1 maps to
        // Face_Choose_Existing_Photos. Any other value leaves eventString null, and nothing is
        // tracked.
        JSONObject jsonObject = getBuilderWithBasicInfo(context).build();
        String eventString = null;
        switch(type) {
            case 0:
                eventString = "Face_Make_An_Expression";
                break;

            case 1:
                eventString = "Face_Choose_Existing_Photos";
                break;

            case 2:
                eventString = "Face_Make_An_Expression";
                break;
        }
        if (!TextUtils.isEmpty(eventString)) {
            trackEvent(context, eventString, jsonObject, true);
        }
    }

    public static void trackGroupMemberEvent(Context context, String event, String user) {
        trackEvent(context, event, getBuilderWithBasicInfo(context).putString("jid", user).build(), true);
    }

    public static void trackChangeThemeEvent(Context context, String event, ChatTheme.ThemeId themeId, ChatTheme.ThemeColor themeColor) {
        // color is the enum constant's name in lower case. type is comic only for comic_pro and
        // comic_light and normal for every other theme id. A null themeId throws
        // NullPointerException in the switch.
        String colorStr = themeColor.name().toLowerCase();
        String typeStr = "normal";
        switch(themeId) {
            case comic_pro:
            case comic_light:
                typeStr = "comic";
                break;
        }

        trackEvent(context, event, getBuilderWithBasicInfo(context).putString("type", typeStr).putString("color", colorStr).build(), true);
    }

    public static void trackPreferenceValueChangeEvent(Context context, String event, boolean on, Map<String, String> valueDic) {
        // value records the new on or off state. When valueDic is non-null, its entries are added
        // through putMap after the basic keys.
        JsonObjectBuilder builder = getBuilderWithBasicInfo(context).putBoolean("value", on);
        if (valueDic != null) {
            builder.putMap(valueDic);
        }
        trackEvent(context, event, builder.build(), true);
    }

    public static void trackPostStoryEvent(Context context, StoryModeType mode, boolean on) {
        JsonObjectBuilder builder = getBuilderWithBasicInfo(context).putString("type", mode.name());

        builder.putBoolean("value", on);
        trackEvent(context, "Post_Story", builder.build(), true);
    }

    public static void trackInviteFriendEvent(Context context, int count, String appId) {
        // A null or empty appId returns before anything is built or sent. count is sent as a
        // string, so 3 becomes "3".
        if (TextUtils.isEmpty(appId)) {
            return;
        }
        trackEvent(context, "Invite_Friend", getBuilderWithBasicInfo(context).putString("count", String.valueOf(count)).putString("app_id", appId).build(), true);
    }

    public static void trackAddContactFromFriendListEvent(Context context) {
        trackEvent(context, "Friend_List_Add_Contact", getBuilderWithBasicInfo(context).build(), true);
    }

    public static void trackAddContactFromChatRoomEvent(Context context, String from, String to, String source) {
        trackEvent(context, "Chatroom_Add_Contact", getBuilderWithBasicInfo(context).putString("from", from).putString("to", to).putString("source", source).build(), true);
    }

    public static void trackStartComicStrip(Context context) {
        trackEvent(context, "Click_Start_Comic_Strip", getBuilderWithBasicInfo(context).build(), true);
    }

    public static void trackClickComicStripColor(Context context) {
        trackEvent(context, "Click_Comic_Strip_Color", getBuilderWithBasicInfo(context).build(), true);
    }

    public static void trackFacebookRegisterEvent(Context context, String source, String fbId, String registerCountry, boolean isFirstProfile) {
        JsonObjectBuilder builder = getBuilderWithBasicInfo(context);
        builder.putString("source", source)
                .putString("fbID", fbId)
                .putString("register_country", registerCountry)
                .putBoolean("device_first_profile", isFirstProfile);

        trackEvent(context, "Facebook_Register", builder.build(), true);
    }

    public static void trackPhoneRegisterEvent(Context context, String source, String phone, String registerCountry, boolean isFirstProfile) {
        // Tracks SMS_Verified directly on the API instead of through trackEvent. It then records
        // register_country and register_version on the profile with setOnce, which keeps existing
        // values, so a later registration does not replace the first ones. The single flush at the
        // end sends both.
        String versionName = VersionUtils.getVersionName(context);

        JsonObjectBuilder topBuilder = getBuilderWithBasicInfo(context);
        topBuilder.putString("source", source)
                .putString("phone", phone)
                .putString("register_country", registerCountry)
                .putBoolean("device_first_profile", isFirstProfile)
                .putString("register_version", versionName);

        MixpanelAPI api = getMixPanel(context);
        api.track("SMS_Verified", topBuilder.build());

        JSONObject peopleJson = JsonObjectBuilder.newBuilder()
                .putString("register_country", registerCountry)
                .putString("register_version", versionName)
                .build();
        api.getPeople().setOnce(peopleJson);

        api.flush();
    }

    public static void trackVersionUpdateEvent(Context context, String oldVersionName, String newVersionName) {
        AccountManager am = AccountManager.getInstance();
        // Only a valid user gets a method. Facebook plus a phone number gives both, Facebook alone
        // gives facebook, and every other valid user gives phone, whether or not havePhoneNumber
        // is true. An invalid user keeps none.
        String method = "none";
        if (am.isValidUser()) {
            boolean haveAccount = am.havePhoneNumber();
            if (haveAccount && am.isFacebookUser()) {
                method = "both";
            } else if(am.isFacebookUser()) {
                method = "facebook";
            } else {
                method = "phone";
            }
        }
        trackEvent(context, "Upgrade_OldVersion",
                getBuilderWithBasicInfo(context)
                .putBoolean("is_verify_user", am.isValidUser())
                .putString("register_method", method)
                .putString("new", newVersionName)
                .putString("old", oldVersionName).build(), true);
    }

    public static void trackClickRecommendSeeAll(Context context, String source) {
        trackEvent(context, "Recommended_See_All", getBuilderWithBasicInfo(context).putString("source", source).build(), true);
    }

    public static void trackClickFeaturedChannelSeeAll(Context context) {
        trackEvent(context, "Featured_Channel_See_All", getBuilderWithBasicInfo(context).build(), true);
    }

    public static void trackShareToDalmemexEvent(Context context, int type, int recipientCount) {
        // Type 1 maps to text and type 2 to image; any other value leaves typeStr null, and that
        // null is what gets passed to putString.
        String typeStr = null;
        switch (type) {
            case 1:
                typeStr = "text";
                break;

            case 2:
                typeStr = "image";
                break;
        }
        trackEvent(context, "Share_to_Dalmemex",
                getBuilderWithBasicInfo(context)
                .putString("type", typeStr)
                .putInt("num_of_recipient", recipientCount)
                .build(), true);
    }

    public static void trackClickFriendsInfoBeforeAdd(Context context, String source, String to, boolean isCelebrity) {
        trackEvent(context, "Click_Freind_Info_Before_Add",
                getBuilderWithBasicInfo(context)
                        .putBoolean("is_celebrity", isCelebrity)
                        .putString("to", to)
                        .putString("source", source).build(), true);
    }

    public static void trackClickFriendsInfo(Context context, String source, String to, boolean isCelebrity) {
        trackEvent(context, "Click_Friend_Info",
                getBuilderWithBasicInfo(context)
                        .putBoolean("is_celebrity", isCelebrity)
                        .putString("to", to)
                        .putString("source", source).build(), true);
    }

    public static void trackBlockUserEvent(Context context, String source, String to, boolean isFriend, boolean isCelebrity) {
        trackEvent(context, "Block_User",
                getBuilderWithBasicInfo(context)
                        .putBoolean("is_friend", isFriend)
                        .putBoolean("is_celebrity", isCelebrity)
                        .putString("to", to)
                        .putString("source", source).build(), true);
    }

    public static void trackGameTimeSpent(Context context, String id, String name) {
        trackEvent(context, "Game_Time_Spend",
                getBuilderWithBasicInfo(context)
                    .putString("id", id)
                    .putString("name", name).build(), true);
    }

    public static void trackFollowEvent(Context context, String cId, String cName, String cJid, String source) {
        // Reads, changes and writes back the followed list stored in encrypted preferences under
        // celebrity_user_id, which trackUnFollowEvent also uses. cId is appended without a
        // membership check, so following the same id twice stores it twice. For example, stored
        // ["a"] plus a follow of "b" saves ["a","b"].
        List<String> followList = new ArrayList<String>();
        Prefs config = MainApplication.getInstance().getConfig();
        String jsonStr = config.getEncryptStringPrefs("celebrity_user_id", null);
        if (!TextUtils.isEmpty(jsonStr)) {
            followList = GsonHelper.toStringList(jsonStr);
        }
        followList.add(cId);

        config.putEncryptStringPrefs("celebrity_user_id", GsonHelper.toJson(followList));
        MixpanelAPI mixPanel = getMixPanel(context);
        // The profile property is set to the whole list, not just the new id. The event is then
        // tracked directly and flushed.
        mixPanel.getPeople().set("celebrity_user_id", followList);
        mixPanel.track("Follow", getBuilderWithBasicInfo(context)
                .putString("celebrity_user_id", cId)
                .putString("celebrity_jid", cJid)
                .putString("celebrity_name", cName)
                .putString("source", source)
                .build());
        mixPanel.flush();
    }

    public static void trackUnFollowEvent(Context context, String cId, String cName, String cJid, String source) {
        List<String> followList = new ArrayList<String>();
        Prefs config = MainApplication.getInstance().getConfig();
        String jsonStr = config.getEncryptStringPrefs("celebrity_user_id", null);
        if (!TextUtils.isEmpty(jsonStr)) {
            followList = GsonHelper.toStringList(jsonStr);
        }

        // List.remove(Object) drops only the first matching entry; for example, ["a","b"] becomes
        // ["b"] when "a" is unfollowed. An id that is not in the list leaves it unchanged, but the
        // list is still saved and set on the profile.
        if (followList.contains(cId)) {
            followList.remove(cId);
        }

        config.putEncryptStringPrefs("celebrity_user_id", GsonHelper.toJson(followList));
        MixpanelAPI mixPanel = getMixPanel(context);
        mixPanel.getPeople().set("celebrity_user_id", followList);
        mixPanel.track("UnFollow", getBuilderWithBasicInfo(context)
                .putString("celebrity_user_id", cId)
                .putString("celebrity_jid", cJid)
                .putString("celebrity_name", cName)
                .putString("source", source)
                .build());
        mixPanel.flush();
    }

    public static void trackAddFriendsEvent(Context context, String toUserId, String toJid, String source) {
        trackEvent(context, "Add_Friends", getBuilderWithBasicInfo(context)
                .putString("to_user_id", toUserId)
                .putString("to", toJid)
                .putString("source", source)
                .build(), true);
    }

    public static void trackHotLinkEvent(Context context, String userId, boolean isInstall) {
        trackEvent(context, "Hotlink", getBuilderWithBasicInfo(context)
                .putString("to_user_id", userId)
                .putBoolean("is_install", isInstall)
                .build(), true);
    }

    public static void trackClickCelebrityPeerList(Context context, String cId) {
        // source depends on the Context's runtime type: a ChatActivity gives chat_room, and any
        // other context gives info_page.
        String source = "info_page";
        if (context instanceof ChatActivity) {
            source = "chat_room";
        }
        trackEvent(context, "Click_Celebrity_Peer_List",
                getBuilderWithBasicInfo(context).putString("celebrity_user_id", cId)
                        .putString("source", source)
                        .build(), true);
    }

    public static void trackClickCategory(Context context, String categoryId, String categoryName) {
        trackEvent(context, "Click_Channel_Category",
                getBuilderWithBasicInfo(context).putString("category_id", categoryId).putString("category_name", categoryName).build(), true);
    }

    public static void trackShareChannelEvent(Context context, String cId, String cName, String cJid) {
        trackEvent(context, "Share_Channel",
                getBuilderWithBasicInfo(context).putString("celebrity_user_id", cId)
                        .putString("celebrity_jid", cJid)
                        .putString("celebrity_name", cName)
                        .build(), true);
    }

    /**
     * trackPostStoryEvent sends the constant names, Bubble or Shout, verbatim as its type
     * property.
     */
    public static enum StoryModeType {
        Bubble, Shout
    };
}
