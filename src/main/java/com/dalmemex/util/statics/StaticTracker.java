/*
 * A static analytics facade: it defines the event names and property keys the app reports, and one
 * method per tracked action. Most methods start from MixPanelHelper.getBuilderWithBasicInfo, add
 * their own properties, and pass the JSON to MixPanelHelper; several also call the matching
 * FbStaticsHelper method so the action reaches both backends. trackPhoneRegisterEvent and
 * trackUnFollowEvent instead drive MixpanelAPI directly and flush it. The only state kept here is
 * in Prefs: a first-open flag and an encrypted JSON list of followed celebrity ids, shared with
 * whatever code writes that list when following.
 */
package com.dalmemex.util.statics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.TabFragmentActivity;
import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.chat.ChatTheme;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.service.util.JsonObjectBuilder;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.VersionUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class StaticTracker {
	/**
	 * Property keys sent with events. Keys are not unique by value: ATTRIBUTE_KEY_FB_REG_SOURCE
	 * and ATTRIBUTE_KEY_SOURCE are both "source", so either constant names the same property in
	 * the payload.
	 */
	public static final String ATTRIBUTE_KEY_IS_CELEBRITY = "is_celebrity";
	public static final String ATTRIBUTE_KEY_CELEBRITY_JID = "celebrity_jid";
	public static final String ATTRIBUTE_KEY_CELEBRITY_ID = "celebrity_user_id";
	public static final String ATTRIBUTE_KEY_CELEBRITY_NAME = "celebrity_name";
	public static final String ATTRIBUTE_KEY_TO_USER_ID = "to_user_id";
	public static final String ATTRIBUTE_KEY_IS_FRIEND = "is_friend";
	public static final String ATTRIBUTE_KEY_JID = "jid";
	public static final String ATTRIBUTE_KEY_USER_ID = "user_id";
	public static final String ATTRIBUTE_KEY_REGISTER_METHOD = "register_method";
	public static final String ATTRIBUTE_KEY_NEW = "new";
	public static final String ATTRIBUTE_KEY_OLD = "old";
	public static final String ATTRIBUTE_KEY_IS_VERIFY_USER = "is_verify_user";
	public static final String ATTRIBUTE_KEY_ID = "id";
	public static final String ATTRIBUTE_KEY_NAME = "name";
	public static final String ATTRIBUTE_KEY_IS_PHOTO = "isPhoto";
	public static final String ATTRIBUTE_KEY_CATEGORY_ID = "category_id";
	public static final String ATTRIBUTE_KEY_CATEGORY_NAME = "category_name";
	/**
	 * The key string differs from the constant name; both register methods write their isNewUser
	 * flag under "device_first_profile".
	 */
	public static final String ATTRIBUTE_KEY_IS_NEW_USER = "device_first_profile";
	public static final String ATTRIBUTE_KEY_FB_REG_SOURCE = "source";
	/**
	 * trackPhoneRegisterEvent also puts a country code under this key, both in the event and as a
	 * people property, so it is not specific to Facebook.
	 */
	public static final String ATTRIBUTE_KEY_FB_REG_COUNTRY = "register_country";
	public static final String ATTRIBUTE_KEY_REG_VERSION = "register_version";
	public static final String ATTRIBUTE_KEY_PHONE = "phone";
	public static final String ATTRIBUTE_KEY_SOURCE = "source";
	public static final String ATTRIBUTE_KEY_FB_ID = "fbID";
	public static final String ATTRIBUTE_KEY_VALUE = "value";
	public static final String ATTRIBUTE_KEY_TYPE = "type";
	public static final String ATTRIBUTE_KEY_COUNT = "count";
	public static final String ATTRIBUTE_KEY_COLOR = "color";
	public static final String ATTRIBUTE_KEY_CHANNEL_ID = "channel_id";
	public static final String ATTRIBUTE_KEY_NUM_OF_RECIPENT = "num_of_recipient";
	public static final String ATTRIBUTE_KEY_APP_ID = "app_id";
	public static final String ATTRIBUTE_KEY_SENDER_JID = "from";
	public static final String ATTRIBUTE_KEY_RECIPENT_JID = "to";
	public static final String ATTRIBUTE_KEY_INSTALL = "is_install";
	public static final String ATTRIBUTE_KEY_SIZE = "size";
	public static final String ATTRIBUTE_KEY_COUNTRY = "country";
	public static final String ATTRIBUTE_KEY_PACKAGE_NAME = "package_name";
	public static final String ATTRIBUTE_KEY_APP_NAME = "app_name";
	public static final String ATTRIBUTE_KEY_IS_COUPON = "is_coupon";
	public static final String ATTRIBUTE_KEY_STORE_NAME = "store_name";
	public static final String ATTRIBUTE_KEY_OFFER_ID = "offer_id";
	public static final String ATTRIBUTE_KEY_TOTAL_MSG_SENT = "total_msg_sent";
	public static final String ATTRIBUTE_KEY_TOTAL_MSG_RECEIVED = "total_msg_received";
	public static final String ATTRIBUTE_KEY_NO_OF_PROFILES = "no_of_profiles";

	/**
	 * The enum constant's name() ("Bubble" or "Shout") is sent verbatim as the type property by
	 * trackPostStoryEvent.
	 */
	public enum StoryModeType{
		Bubble,Shout
	}
	
	/**
	 * Event-name constants, held in a non-static inner class and only ever read through the class
	 * name, so no instance is needed.
	 */
	public class Event{
		public static final String REG_W_PHONE = "Register_with_number";
		public static final String REG_W_FACEBOOK = "Facebook_Register";
		public static final String OPEN_DALMEMEX = "Open_dalmemex";
		public static final String GROUP_KICK = "Group_Kick";
		public static final String GROUP_LEAVE = "Group_Leave";
		public static final String CREATE_GROUP = "Create_group";
		public static final String OPEN_CHAT_ROOM = "Initiate_Chat_Room";
		public static final String GAME_UNSUPPORT = "Game_Unsupport";
		public static final String SMS_VERIFYED = "SMS_Verified";
		public static final String REPORT_COUPON = "Report_Coupon";
		
		/**
		 * Same string as REG_W_FACEBOOK, so events sent under either constant arrive under one
		 * event name.
		 */
		public static final String FACEBOOK_VERIFYED = "Facebook_Register";
		public static final String VERSION_UPDATE = "Upgrade_OldVersion";
		public static final String ADD_FRIENDS = "Add_Friends";
		public static final String VIEW_STORE = "View_Store";
		public static final String VIEW_OFFER = "View_Offer";
		
		public static final String FACE_MAKE_AN_EXPRESSION = "Face_Make_An_Expression";
		public static final String FACE_CHOOSE_EXISTING_PHOTO = "Face_Choose_Existing_Photos";
		public static final String FACE_EXPRESSION_REACH_MAX = "Expression_Reach_Max";
		
		public static final String BLOCK_USER = "Block_User";
		
		public static final String CHAT_FROM_DALMEMEX_CONNECT = "Chat_from_dalmemex_connect";
		public static final String CHAT_FROM_PHONE_BOOK = "Chat_from_phone_book";
		public static final String ADD_CONTACT_FROM_CHATROOM = "Chatroom_Add_Contact";
		public static final String FRIEND_LIST_ADD_CONTACT = "Friend_List_Add_Contact";
		public static final String PROFILE_DELETE_FACEBOOK = "Profile_Facebook_Delete";
		public static final String PROFILE_DELETE_PHONE_NUM = "Profile_SMS_Delete";
		
		
		public static final String SETTINGS_POPUP = "Settings_Popup";
		public static final String SETTINGS_SOUND = "Settings_Sound";
		public static final String SETTINGS_VIBRATE = "Settings_Vibrate";
		public static final String SETTINGS_PREVIEW = "Settings_Preview";
		public static final String SETTINGS_CHANGE_DEFAULT_THEME = "Settings_Change_Default_Theme";
		public static final String SETTINGS_CHANGE_CHATROOM_THEME = "Settings_Change_Chatroom_Theme";
		
		public static final String SETTINGS_NOTIFICATION_PRIVATE = "Settings_Notification_Private";
		public static final String SETTINGS_NOTIFICATION_GROUP = "Settings_Notification_Group";

		public static final String GAME = "Game";
		public static final String WINK = "wink";
		public static final String DOODLE = "Doodle";

		public static final String POST_STORY = "Post_Story";
		public static final String INVITE_FRIEND = "Invite_Friend";
		public static final String REPORT = "Report";

		public static final String RECOMMEND_LIST_ADD = "Recommend_add";
		public static final String FOLLOW = "Follow";
		public static final String SCHEDULED_EVENT = "Scheduled_event";
		public static final String UPGRADE_FROM_OLD_DALMEMEX = "Upgrade_from_old_dalmemex";

		public static final String HOTLINK = "Hotlink";
		public static final String UNFOLLOW = "UnFollow";
		public static final String GET_OFFER = "Get_Offer";

		public static final String SETTING_EXPLORE = "Settings_Explore";
		public static final String SETTING_SEARCH ="Settings_Search";
		public static final String SETTING_RECOMMENDATION = "Settings_Recommendation";

		public static final String SHARE_TO_DALMEMEX = "Share_to_Dalmemex";

	}
	
		/**
		 * Click-event names; most carry a "Click_" prefix, but FEATURED_CHANNEL_SEE_ALL,
		 * CLICK_SEE_ALL, SHARE_CHANNEL and SEARCH do not, so the prefix cannot be used to tell
		 * click events apart.
		 */
		public class ClickEvent{
			public static final String OPEN_DALMEMEX = "Click_Open_Dalmemex";
			public static final String FACE_MAKE_AN_EXPRESS_NOW = "Click_Make_An_Express_Now";
			public static final String FACE_CHOOSE_EXISTING_PHOTO = "Click_Choose_Existing_Photo";
			
			public static final String EDIT_PublicProfile = "Click_Edit_PublicProfile_Me";
			public static final String OK_PublicProfile = "Click_Ok_PublicProfile_Me";
			
			public static final String ENTER_PHONE_NUM = "Click_Mobile_No";
			public static final String WINK = "Click_Wink";	
			
			public static final String FACEBOOK_LOGIN = "Click_Facebook";
			@Deprecated
			public static final String PLAY_BUTTON = "Click_Play_Button";
			public static final String CALL_EVENT = "Click_Call_Me";
			public static final String SMS_LOGIN = "Click_SMS_Verified";
			public static final String CHANGE_COUNTRY_CODE = "Click_Country_Code";
			public static final String BLOCK_LIST = "Click_Block_List"; 
			
			public static final String FRIEND_LIST = "Click_Friend_List";
			public static final String FRIEND_INFO_BEFORE_ADD = "Click_Freind_Info_Before_Add";
			public static final String CONTACT_INFO = "Click_Friend_Info";
			public static final String VERSION_UPDATE_OK = "Click_Version_Update_OK";
			public static final String VERSION_UPDATE_LATER = "Click_Version_Update_Later";
			public static final String VERSION_UPDATE_DENY = "Click_Version_Update_Deny";
			public static final String CHAT_LIST = "Click_Chat_List";
			public static final String GROUP_INFO = "Click_Group_Info";
			public static final String GROUP_ICON = "Click_Group_Icon";
			public static final String LINK_FACEBOOK = "Click_LinkFacebook_Friends";
			
			public static final String RECOMMEND_LIST = "Click_Friend_Recommend";
			public static final String RESEND_INVITEIVATION = "Click_ResendInvitation_Friends";
			public static final String INVITE_FRIENDS = "Click_InviteContact_Friends";
			public static final String INVITE_SUGGESTED_FRIENDS = "Click_InviteSuggestedContact_Friends";
			
			public static final String STORE_LIST = "Click_StoreList";
			public static final String COUPON_LIST = "Click_Coupon";
			public static final String OFFER_LIST = "Click_Offer";
			public static final String MORE_LIST = "Click_More_List";
			public static final String SHARE_COUPON = "Click_Share_Coupon";
			
			public static final String CELEBRITY_PEER_LIST = "Click_Celebrity_Peer_List";
			public static final String CHANNEL_CATEGORY = "Click_Channel_Category";
			public static final String FEATURED_CHANNEL_SEE_ALL = "Featured_Channel_See_All";
			public static final String CLICK_SEE_ALL = "Recommended_See_All";
			public static final String SHARE_CHANNEL = "Share_Channel";

			//       Comic Strip. 
			public static final String CLICK_START_COMIC_STRIP = "Click_Start_Comic_Strip";
			public static final String CLICK_COMIC_STRIP_COLOR = "Click_Comic_Strip_Color";

			public static final String APP_INVITATION ="Click_appname_invitation";
			public static final String SHARE_DALMEMEX = "Click_Share_Dalmemex_Friends";
			
			public static final String SEARCH = "Search";

	}
		/**
		 * Names of timed events; only GAME_TIME_SPEND is referenced here, and trackGameTimeSpent
		 * sends it as an ordinary event rather than through the start/end timing methods.
		 */
		public class DurationEvent{
			public static final String SMS_WAITING_TIME = "SMS_Waiting_Time";
			public static final String CALL_ME_WAITING_TIME = "Call_Me_Waiting_Time";
			public static final String GAME_TIME_SPEND = "Game_Time_Spend";
			public static final String TIME_SPEND = "Time_Spend";
		}

		public class UnlinkSource{
			public static final String CHANNEL_LIST = "channel_list";
			public static final String CONTACT_INFO = "contact_info";
		}
	
	 /**
	  * Values passed by callers as the source property of registration events.
	  */
	 public class RegistrationSource{
         public static final String SIGN_UP = "sign-up";
         public static final String COMPLETE_PROFILE_PAGE = "complete-profile";
         public static final String FIND_FRIEND ="find-friend";
         public static final String COMIC_STRIP = "comic-strip";
         public static final String PROFILE_PAGE = "profile-page";

 }
	 
	 /**
	  * Values callers pass as the source of a start-chat event.
	  */
	 public class OpenChatSource{
		public static final String RECOMMENDED_FRIENDS = "recommended_list";
		public static final String CHAT_LIST = "chat_list";
		public static final String FRIENDS_LIST = "friends_list";
		public static final String CONTACT_INFO = "contact_info";
		public static final String GROUP_INFO = "group_info_member_list";
		public static final String SEARCH_BY_NAME = "global_search";
		public static final String CELEBRITY_LIST = "celebrity_peer_list";
		public static final String DIRECT = "direct_message";
		public static final String FEATURED_CHANNEL = "featured_channel";
		public static final String EXPLORE_LOCAL = "explore_local";

		
	}

	/**
	 * trackViewStore chooses STORE or SEARCH from the calling context; OFFER and CHAT_ROOM are for
	 * callers of trackViewOffer.
	 */
	public class ViewOfferSource{
		public static final String STORE = "store";
		public static final String OFFER = "offer";
		public static final String CHAT_ROOM ="chat_room";
		public static final String SEARCH ="search";
	}
	

	/**
	 * Sends the event with no properties, leaving the basic-info and user handling to
	 * MixPanelHelper through isValidUser.
	 */
	public static void trackEvent(Context context, String eventName,
			boolean isValidUser) {
		MixPanelHelper.trackEvent(context, eventName, null, isValidUser);
	}

	/**
	 * This overload always passes false for isValidUser; use the four-argument form when the flag
	 * must be true.
	 */
	public static void trackEvent(Context context, String eventName,
			JSONObject props) {
		MixPanelHelper.trackEvent(context, eventName, props,false);
	}

	/**
	 * Sends only the basic-info properties, with isValidUser forced to true.
	 */
	public static void trackEventWithBasicInfo(Context context, String eventName) {
		trackEvent(context, eventName, MixPanelHelper.getBuilderWithBasicInfo(
				context).build(), true);
	}
	
	/**
	 * Each Pair is handed on unchanged for MixPanelHelper to add next to the basic info; callers
	 * build them as raw key/value pairs.
	 */
	public static void trackEventWithBasicInfo(Context context, String eventName, Pair... pair) {
		MixPanelHelper.trackEventWithBasicInfo(context, eventName, pair);
	}
	
	
	public static void trackEvent(Context context, String eventName,
			JSONObject props, boolean isValidUser) {
		MixPanelHelper.trackEvent(context, eventName, props, isValidUser);
	}

	/**
	 * Reports the click to both Mixpanel and the Facebook helper.
	 */
	public static void trackClickOpenDalmemexEvent(Context context) {
		MixPanelHelper.trackClickOpenDalmemexEvent(context);
		FbStaticsHelper.trackClickOpenDalmemexEvent(context);
	}

	public static void trackOpenDalmemexEvent(Context context, Prefs prefs) {

		// The flag is read before tracking and set only afterwards, so the open event is sent once
		// per install as long as these prefs survive; later calls do nothing.
		if (!prefs.getBooleanPrefs("com.dalmemex.first_open", false)) {
			MixPanelHelper.trackOpenDalmemexEvent(context);
			prefs.putBooleanPrefs("com.dalmemex.first_open", true);
		}

	}

	public static void trackRegisterEvent(Context context, String countryCode) {
		MixPanelHelper.trackRegisterEvent(context, countryCode);
	}


	public static void trackCreateGroup(Context context, int size) {
		MixPanelHelper.trackCreateGroup(context, size);
	}

	/**
	 * Unlike the three-argument overload, this one reports to Mixpanel only.
	 */
	public static void trackStartChatEvent(Context context, String eventName) {
		MixPanelHelper.trackEventWithBasicInfo(context, eventName);
	}
	
	public static void trackStartChatEvent(Context context, String source, String fbID) {

		MixPanelHelper.trackStartChatEvent(context, source, fbID);
		FbStaticsHelper.trackStartChatEvent(context, source, fbID);
	}

	public static void trackScheduledEvent(Context context) {
		// The message counts for argument 1 and argument 2 are reported as the sent and received
		// totals respectively.
		int numOfSent = MessagesUtils.getMessageCount(context, 1);
		int numOfReceived = MessagesUtils.getMessageCount(context, 2);

		JsonObjectBuilder builder = MixPanelHelper
				.getBuilderWithBasicInfo(context);
		builder.putInt(ATTRIBUTE_KEY_TOTAL_MSG_SENT, numOfSent);
		builder.putInt(ATTRIBUTE_KEY_TOTAL_MSG_RECEIVED, numOfReceived);

		StaticTracker.trackEvent(context, Event.SCHEDULED_EVENT,
				builder.build(), true);

	}

	public static void trackUpgradeFromOldDalmemexEvent(Context context) {
		// Either list may be null; both null checks below treat null the same as empty.
		List<String> visiblePhoneNums = AccountsUtils
				.getEnabledVisiblePhoneNums(context);
		List<String> facebookAccounts = AccountsUtils
				.getEnabledFacebookAccount(context);

		// Starts from an empty builder, so this event carries only register_method and none of the
		// basic-info properties.
		JsonObjectBuilder builder = new JsonObjectBuilder();
		// Result by case: phone numbers and Facebook accounts both present give "both", only
		// phones give "phone_number", only Facebook gives "facebook", and neither leaves "none".
		// For example, one visible phone number and an empty Facebook list give "phone_number".
		String method = "none";
		if ((visiblePhoneNums != null && !visiblePhoneNums.isEmpty())
				|| (facebookAccounts != null && !facebookAccounts.isEmpty())) {
			boolean hasPhone = visiblePhoneNums != null && !visiblePhoneNums.isEmpty();
			boolean hasFacebook = facebookAccounts != null && !facebookAccounts.isEmpty();
			if (hasPhone && hasFacebook) {
				method = "both";
			} else if (hasPhone) {
				method = "phone_number";
			} else if (hasFacebook) {
				method = "facebook";
			}
		}

		builder.putString(ATTRIBUTE_KEY_REGISTER_METHOD, method);

		StaticTracker.trackEvent(context, Event.UPGRADE_FROM_OLD_DALMEMEX,
				builder.build(), true);

	}

	public static void trackUnlinkAccountEvent(Context context,
			String eventName, String accountNum) {
		JsonObjectBuilder builder = MixPanelHelper
				.getBuilderWithBasicInfo(context);
		String key;
		// eventName must not be null. Only PROFILE_DELETE_FACEBOOK stores the account under
		// "fbid"; any other event name stores it under "phone".
		if (eventName.equals(Event.PROFILE_DELETE_FACEBOOK))
			key = "fbid";
		else
			key = "phone";
		builder.putString(key, accountNum);

		StaticTracker.trackEvent(context, eventName, builder.build(), true);
	}
	
	public static void trackClickEventwBasicInfo(Context context, String clickEvent) {
		MixPanelHelper.trackEventWithBasicInfo(context, clickEvent);

		// Mixpanel always gets the click; the Facebook helper gets it only when the name is in its
		// APPROVED_CLICK_EVENT collection.
		if (FbStaticsHelper.APPROVED_CLICK_EVENT.contains(clickEvent))
			FbStaticsHelper.trackEventWithBasicInfo(context, clickEvent);

	}
	
	public static void trackClickEvent(Context context, String clickEvent) {
		MixPanelHelper.trackClickEvent(context, clickEvent);
	}
	
	/**
	 * Sends the click with no properties, not even the basic info.
	 */
	public static void trackClickEvent(Context context, String clickEvent, boolean isValidUser) {
		trackEvent(context, clickEvent, isValidUser);
	}


	/**
	 * Thin pass-through; pairing a start with endTrackTimeEvent or endTrackSessionEvent for the
	 * same name is left to MixPanelHelper.
	 */
	public static void startTrackTimeEvent(Context context, String eventName) {
		MixPanelHelper.startTrackTimeEvent(context, eventName);
	}
	
	public static void endTrackSessionEvent(Context context, String eventName) {
		MixPanelHelper.endTrackSessionEvent(context, eventName);
	}
	public static void endTrackTimeEvent(Context context, String eventName) {
		MixPanelHelper.endTrackTimeEvent(context, eventName);
	}
	
	public static void trackGameEvent(Context context, String gameId, String gameName ) {
		MixPanelHelper.trackGameEvent(context, gameId, gameName);
	}
	public static void trackFaceEvent(Context context, int method) {
		MixPanelHelper.trackFaceEvent(context, method);
	}

	public static void trackGroupMemberEvent(Context context, String eventName,
			String count) {
		MixPanelHelper.trackGroupMemberEvent(context, eventName, count);
	}

	public static void trackChangeThemeEvent(Context context, String from,
			ChatTheme.ThemeId themeId, ChatTheme.ThemeColor themeColor) {
		
		// Lower-casing the enum name gives the color value, so a constant named like BLUE would be
		// sent as "blue"; a null themeColor or themeId throws here or at the switch.
		String color = themeColor.name().toLowerCase();
		String type ="normal";
        // Only comic_pro and comic_light map to "comic"; every other theme id falls through as
        // "normal".
        switch (themeId) {
        case comic_pro:
        case comic_light:
        	type="comic";
            break;
        }
        
        // The from argument is used as the event name, so callers choose between the default-theme
        // and chatroom-theme settings events.
        trackEvent(context, from, MixPanelHelper.getBuilderWithBasicInfo(context).putString(ATTRIBUTE_KEY_TYPE, type).putString(ATTRIBUTE_KEY_COLOR, color).build(), true);
		
	}

	public static void trackPreferenceValueChangeEvent(Context context,
			String key, boolean value, Map<String, String> map) {
		// The preference key itself becomes the event name, and the new value is always sent under
		// "value".
		JsonObjectBuilder objectBuilder = MixPanelHelper.getBuilderWithBasicInfo(context).putBoolean(ATTRIBUTE_KEY_VALUE, value);
		// A null map is allowed and just adds nothing; otherwise its entries go in after "value".
		if(map != null){
			objectBuilder.putMap(map);
		}
		
		trackEvent(context, key,objectBuilder.build(),true);
	}
	
	public static void trackPostStoryEvent(Context context ,StoryModeType type,boolean isValidUser ){
		JsonObjectBuilder objectBuilder = MixPanelHelper.getBuilderWithBasicInfo(context).putString(ATTRIBUTE_KEY_TYPE, type.name());
		// The isValidUser argument is only recorded as the "value" property; the call below always
		// passes true.
		objectBuilder.putBoolean(ATTRIBUTE_KEY_VALUE, isValidUser);
		
		trackEvent(context, Event.POST_STORY,objectBuilder.build(),true);
	}

	public static void trackInviteFriendEvent(Context context, int count,String appID) {
		// Nothing is sent when appID is null or empty; count is sent as a string, for example 3
		// becomes "3".
		if(!TextUtils.isEmpty(appID))
		trackEvent(context, Event.INVITE_FRIEND,MixPanelHelper.getBuilderWithBasicInfo(context).putString(ATTRIBUTE_KEY_COUNT, String.valueOf(count)).putString(ATTRIBUTE_KEY_APP_ID, appID).build(),true);
	}

	public static void trackAddContactFromFriendListEvent(Context context) {
		MixPanelHelper.trackAddContactFromFriendListEvent(context);
	}

	public static void trackAddContactFromChatRoomEvent(Context context,
			String fromJid, String toJid, String source) {
		JsonObjectBuilder objectBuilder = MixPanelHelper.getBuilderWithBasicInfo(context);
		// Sender and recipient jids go under "from" and "to".
		objectBuilder.putString(ATTRIBUTE_KEY_SENDER_JID, fromJid).putString(ATTRIBUTE_KEY_RECIPENT_JID, toJid).putString(ATTRIBUTE_KEY_SOURCE, source);
		
		trackEvent(context, Event.ADD_CONTACT_FROM_CHATROOM, objectBuilder.build(), true);
	}

	
	public static void trackStartComicStrip(Context context){
		trackEvent(context, ClickEvent.CLICK_START_COMIC_STRIP, MixPanelHelper.getBuilderWithBasicInfo(context).build(), true);
	}
	
	public static void trackClickComicStripColor(Context context){
		trackEvent(context, ClickEvent.CLICK_COMIC_STRIP_COLOR, MixPanelHelper.getBuilderWithBasicInfo(context).build(), true);
	}
	
	/**
	 * Reports the SMS login click to both Mixpanel and the Facebook helper.
	 */
	public static void trackClickSMSEvent(Context context) {
		MixPanelHelper.trackClickEvent(context,ClickEvent.SMS_LOGIN);
		FbStaticsHelper.trackClickEvent(context, ClickEvent.SMS_LOGIN);
	}

	public static void trackFacebookRegisterEvent(Context context,
			String source, String fbid, String countryDialCode, boolean isNewUser) {
		JsonObjectBuilder builder = MixPanelHelper.getBuilderWithBasicInfo(context);
		
		builder.putString(ATTRIBUTE_KEY_FB_REG_SOURCE	, source).putString(ATTRIBUTE_KEY_FB_ID, fbid).putString(ATTRIBUTE_KEY_FB_REG_COUNTRY, countryDialCode).putBoolean(ATTRIBUTE_KEY_IS_NEW_USER, isNewUser);

		trackEvent(context, Event.REG_W_FACEBOOK, builder.build(), true);
	}

	public static void trackPhoneRegisterEvent(Context context, String source,
			String phoneNum, String countryCode, boolean isNewUser) {
		
		// The app's version name is sent both with the event and as a set-once people property.
		String ver = VersionUtils.getVersionName(context);
		JsonObjectBuilder builder = MixPanelHelper.getBuilderWithBasicInfo(context);

		builder.putString(ATTRIBUTE_KEY_SOURCE, source)
				.putString(ATTRIBUTE_KEY_PHONE, phoneNum)
				.putString(ATTRIBUTE_KEY_FB_REG_COUNTRY, countryCode)
				.putBoolean(ATTRIBUTE_KEY_IS_NEW_USER, isNewUser)
				.putString(ATTRIBUTE_KEY_REG_VERSION, ver);

		// This method bypasses trackEvent and works on the Mixpanel instance directly, so the
		// isValidUser handling in MixPanelHelper does not apply.
		MixpanelAPI mixpanelAPI = MixPanelHelper.getMixPanel(context);

		mixpanelAPI.track(Event.SMS_VERIFYED, builder.build());

		JsonObjectBuilder propBuilder = JsonObjectBuilder.newBuilder()
				.putString(ATTRIBUTE_KEY_FB_REG_COUNTRY, countryCode)
				.putString(ATTRIBUTE_KEY_REG_VERSION, ver);

		// With setOnce, Mixpanel keeps the first stored country and version and ignores later
		// values, so they stay tied to the first registration.
		mixpanelAPI.getPeople().setOnce(propBuilder.build());

		// Flushing sends the queued event and people update immediately instead of waiting for the
		// library's batch upload.
		mixpanelAPI.flush();
	}

	
	public static void trackVersionUpdateEvent(Context context,String old,String newVersion ){
		AccountManager am = AccountManager.getInstance();

		
		// Result by case: an invalid user gives "none"; a valid user with a phone and Facebook
		// gives "both"; Facebook only gives "facebook"; any other valid user gives "phone". For
		// example, a valid user with no phone and no Facebook still gets "phone". Note that this
		// is "phone", whereas the upgrade event uses "phone_number".
		String registerMethodVal = "none";
		if(am.isValidUser()){
			if (am.havePhoneNumber() && am.isFacebookUser()) {
				registerMethodVal = "both";
			} else if (am.isFacebookUser()) {
				registerMethodVal = "facebook";
			}else{
				registerMethodVal = "phone";
			}
		}
			
			
		JsonObjectBuilder builder = MixPanelHelper.getBuilderWithBasicInfo(context);
		builder.putBoolean(ATTRIBUTE_KEY_IS_VERIFY_USER, am.isValidUser()).putString(ATTRIBUTE_KEY_REGISTER_METHOD, registerMethodVal).putString(ATTRIBUTE_KEY_NEW, newVersion).putString(ATTRIBUTE_KEY_OLD, old);
		
		trackEvent(context, Event.VERSION_UPDATE, builder.build(), true);
	}
	
	public static void trackClickRecommendSeeAll(Context context,String source){
		trackEvent(context, ClickEvent.CLICK_SEE_ALL, MixPanelHelper.getBuilderWithBasicInfo(context).putString(ATTRIBUTE_KEY_SOURCE, source).build(), true);
	
	}
	
	public static void trackClickFeaturedChannelSeeAll(Context context){
		MixPanelHelper.trackEventWithBasicInfo(context, ClickEvent.FEATURED_CHANNEL_SEE_ALL);
	
	}
	
	public static void trackShareToDalmemexEvent(Context context, int shareType,
			int recipientCount) {
		String shareTypeVal = null;
		// Only 1 ("text") and 2 ("image") are mapped; any other shareType leaves shareTypeVal
		// null, and that null is passed to putString as is.
		switch (shareType) {
		case 1:
			shareTypeVal = "text";
			break;

		case 2:
			shareTypeVal = "image";
			break;

		default:
			break;
		}

		trackEvent(
				context,
				Event.SHARE_TO_DALMEMEX,
				MixPanelHelper.getBuilderWithBasicInfo(context)
						.putString(ATTRIBUTE_KEY_TYPE, shareTypeVal)
						.putInt(ATTRIBUTE_KEY_NUM_OF_RECIPENT, recipientCount)
						.build(), true);

	}

	public static void trackClickFriendsInfoBeforeAdd(Context context,
			String source, String fbID, boolean isFriend) {
		// Mixpanel only; trackClickFriendsInfo below also reports to the Facebook helper.
		MixPanelHelper.trackClickFriendsInfoBeforeAdd(context, source, fbID, isFriend);
	}

	public static void trackClickFriendsInfo(Context context,
			String source, String fbID, boolean isFriend) {
		
		 MixPanelHelper.trackClickFriendsInfo(context, source, fbID,isFriend);
		 FbStaticsHelper.trackClickFriendsInfo(context, source, fbID,isFriend);
		
		
	}

	public static void trackBlockUserEvent(Context context, String source,
			String toJid, boolean isFriend,boolean isCelebrity) {
		JsonObjectBuilder builder = MixPanelHelper.getBuilderWithBasicInfo(context);
		
		builder.putBoolean(ATTRIBUTE_KEY_IS_FRIEND, isFriend).putBoolean(ATTRIBUTE_KEY_IS_CELEBRITY, isCelebrity).putString(ATTRIBUTE_KEY_RECIPENT_JID, toJid).putString(ATTRIBUTE_KEY_SOURCE, source);
		
		trackEvent(context, Event.BLOCK_USER, builder.build(), true);
	}

	public static void trackGameTimeSpent(Context context, String gameId, String gameName) {
		// Sent as a plain event with the game id and name; any duration must come from
		// MixPanelHelper or the properties, since no timer is started here.
		trackEvent(context, DurationEvent.GAME_TIME_SPEND, MixPanelHelper.getBuilderWithBasicInfo(context).putString(ATTRIBUTE_KEY_ID, gameId).putString(ATTRIBUTE_KEY_NAME, gameName).build(), true);
	}
	
	public static void trackFollowEvent(Context context,String celebrityUserId,String celebrityName,String celebrityJid,String source){
		// Reports to both backends; the followed-id list that trackUnFollowEvent edits is not
		// touched here.
		MixPanelHelper.trackFollowEvent(context, celebrityUserId, celebrityName, celebrityJid, source);
		FbStaticsHelper.trackFollowEvent(context, celebrityUserId, celebrityName, celebrityJid, source);
	}
	
	
	public static void trackUnFollowEvent(Context context, String celebrityUserId, String celebrityName, String celebrityJid, String source){
		List<String> followingCelebrities = new ArrayList<String>();
		
		// The encrypted pref key is the same string as ATTRIBUTE_KEY_CELEBRITY_ID; an empty or
		// missing value starts from an empty list.
		Prefs prefs = MainApplication.getInstance().getConfig();
		String followuserserivce = prefs.getEncryptStringPrefs("celebrity_user_id", null);
		if(!TextUtils.isEmpty(followuserserivce)){
			followingCelebrities = GsonHelper.toStringList(followuserserivce);
		}
		
		// List.remove(Object) drops only the first matching id, so a duplicated id would stay
		// once. For example, ["a","b"] unfollowing "a" becomes ["b"].
		if(followingCelebrities.contains(celebrityUserId))
			followingCelebrities.remove(celebrityUserId);
		
		
		// The list is written back even when the id was absent, so the stored JSON is rewritten on
		// every call.
		prefs.putEncryptStringPrefs("celebrity_user_id", GsonHelper.toJson(followingCelebrities));
		
		MixpanelAPI mixpanelAPI = MixPanelHelper.getMixPanel(context);
		// The people property is replaced with the whole remaining list, keeping Mixpanel's
		// profile in step with the stored list.
		mixpanelAPI.getPeople().set(ATTRIBUTE_KEY_CELEBRITY_ID, followingCelebrities);
		mixpanelAPI.track(Event.UNFOLLOW, MixPanelHelper.getBuilderWithBasicInfo(context).putString(ATTRIBUTE_KEY_CELEBRITY_ID, celebrityUserId).putString(ATTRIBUTE_KEY_CELEBRITY_JID, celebrityJid).putString(ATTRIBUTE_KEY_CELEBRITY_NAME, celebrityName).putString(ATTRIBUTE_KEY_SOURCE, source).build());
		
		// Flushes so the property update and the unfollow event are sent immediately.
		mixpanelAPI.flush();
	}


	public static void trackAddFriendsEvent(Context context,
			String toUserId, String toJid, String source) {
		JsonObjectBuilder builder = MixPanelHelper.getBuilderWithBasicInfo(context);
		
		trackEvent(
				context,
				Event.ADD_FRIENDS,
				builder.putString(ATTRIBUTE_KEY_TO_USER_ID, toUserId).putString(ATTRIBUTE_KEY_RECIPENT_JID, toJid).putString(ATTRIBUTE_KEY_SOURCE, source).build(), true);
	}

	public static void trackHotLinkEvent(Context context, String celebrityUserId, boolean isAppInstalled) {
		JsonObjectBuilder builder = MixPanelHelper.getBuilderWithBasicInfo(context);
		
		trackEvent(
				context,
				Event.HOTLINK,
				builder.putString(ATTRIBUTE_KEY_TO_USER_ID, celebrityUserId).putBoolean(ATTRIBUTE_KEY_INSTALL, isAppInstalled).build(), true);
	}

	public static void trackClickCelebrityPeerList(Context context,
			String celebrityUserId) {
	
		JsonObjectBuilder builder = MixPanelHelper
				.getBuilderWithBasicInfo(context);
		
		String from = null;
		// The source is taken from the calling context: ChatActivity gives "chat_room", and any
		// other context, including a non-Activity one, gives "info_page".
		if(context instanceof ChatActivity)
			from = "chat_room";
		else
			from = "info_page";
		
		trackEvent(
				context,
				ClickEvent.CELEBRITY_PEER_LIST,
				builder.putString(ATTRIBUTE_KEY_CELEBRITY_ID, celebrityUserId).putString(ATTRIBUTE_KEY_SOURCE, from).build(), true);
		
		
	}

	public static void trackClickCategory(Context context, String categoryId,String categoryName) {
		MixPanelHelper.trackClickCategory(context, categoryId, categoryName);
		FbStaticsHelper.trackClickCategory(context, categoryId, categoryName);
		
	}

	public static void trackShareChannelEvent(Context context,
			String celebrityUserId, String celebrityName, String celebrityJid) {
		JsonObjectBuilder builder = MixPanelHelper
				.getBuilderWithBasicInfo(context);
		
		
		trackEvent(
				context,
				ClickEvent.SHARE_CHANNEL,
				builder.putString(ATTRIBUTE_KEY_CELEBRITY_ID, celebrityUserId).putString(ATTRIBUTE_KEY_CELEBRITY_JID, celebrityJid).putString(ATTRIBUTE_KEY_CELEBRITY_NAME, celebrityName).build(), true);
		
	}

	public static void trackInvitation(Context context, String appName, String packageName,boolean hasCoupon){
		// hasCoupon is autoboxed into the raw Pair, so the property value is a Boolean rather than
		// a string.
		trackEventWithBasicInfo(context, ClickEvent.APP_INVITATION, new Pair(ATTRIBUTE_KEY_APP_NAME, appName),new Pair(ATTRIBUTE_KEY_PACKAGE_NAME, packageName),new Pair(ATTRIBUTE_KEY_IS_COUPON,hasCoupon));
	}

	public static void trackGetCouponOffer(Context context,String offerId,boolean isDeal) {
		String type = null;
		// isDeal true gives "deal", otherwise "coupon".
		if(isDeal)
			type = "deal";
		else 
			type = "coupon";
		
		trackEventWithBasicInfo(context, Event.GET_OFFER,new Pair(ATTRIBUTE_KEY_TYPE, type), new Pair(ATTRIBUTE_KEY_OFFER_ID,offerId));
		
		
	}
	
	public static void trackViewStore(Context context,String storeId) {
		String source = null;
		
		// Calls from a TabFragmentActivity count as browsing the store list, and any other context
		// counts as search; the storeId is sent under store_name.
		if(context instanceof TabFragmentActivity){
			source = ViewOfferSource.STORE;
		}else{
			source = ViewOfferSource.SEARCH;
		}
		
		trackEventWithBasicInfo(context, Event.VIEW_STORE, new Pair(ATTRIBUTE_KEY_SOURCE, source),new Pair(ATTRIBUTE_KEY_STORE_NAME, storeId));
		
		
	}
	
	public static void trackViewOffer(Context context,String offerId,String source) {
		trackEventWithBasicInfo(context, Event.VIEW_OFFER, new Pair(ATTRIBUTE_KEY_SOURCE, source),new Pair(ATTRIBUTE_KEY_OFFER_ID,offerId));
	}

}
