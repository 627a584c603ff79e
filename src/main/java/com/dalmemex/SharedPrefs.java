/*
 * Names the keys under which the app stores settings and cached data, such as first-run and
 * onboarding flags, pending phone verification values, default chat look, server details and
 * cached explore and channel lists. Each constant is only a key name; the type of the stored value
 * is decided where it is read and written. Several cached lists are paired with a *_TIME_STAMP
 * key, so the age of the saved copy can be checked.
 */
package com.dalmemex;

public class SharedPrefs {
 
    public static final String COMIC_AVATAR_LIST = "comic_avatar_list";

    /**
     * comic avatar last selected position
     */
    public static final String COMIC_AVATAR_SELECTED_POSITION = "comic_avatar_selected_position";

    /**
     * default country's iso country code
     */
    public static final String DEFAULT_COUNTRY = "default_country";

    /**
     * pending account verifying country code
     */
    public static final String PENDING_COUNTRY_CODE = "pending_country_code";

    /**
     * default country's calling code
     */
    public static final String DEFAULT_CCC = "default_ccc";

    /**
     * pending account verifying national number
     */
    public static final String PENDING_NATIONAL_NUMBER = "pending_national_number";

    /**
     * pending invitee phone numbers
     */
    public static final String PENDING_INVITEE_PHONE_NUMBERS = "pending_invitee_phone_numbers";

    /**
     * Status key
     */
    public static final String STATUS_MESSAGE = "status_message";

    public static final String STATUS_MODE = "status_mode";

    /**
     * The value is upper case, unlike most keys here, so reads and writes must use exactly
     * "KEY_LAST_CLOSE".
     */
    public static final String KEY_LAST_CLOSE = "KEY_LAST_CLOSE";

    public static final String GROUP_NAME = "group_name";

    /**
     * Holds the same string as SharedConsts.GROUP_ICON_PATH, but the two are separate constants,
     * so changing one does not change the other.
     */
    public static final String GROUP_ICON_PATH = "group_icon_path";

    /**
     * Keys from here on carry a "com.dalmemex." prefix while most others are bare words. The
     * prefix is part of the stored key, so changing either style would leave values already saved
     * under the old key unreachable.
     */
    public static final String ACCOUNT_INFO = "com.dalmemex.account_info";

    public static final String OPEN_DALMEMEX = "com.dalmemex.first_open";

    /**
     * The key text ends in "update_from1.0", including the dot, and has to be matched character
     * for character.
     */
    public static final String UPDATE_FROM_OLD_CHATZ = "com.dalmemex.update_from1.0";

    public static final String SHOW_ON_BOARDING_UI = "com.dalmemex.onboarding.show";

    /**
     * timestamp of the last stat upload
     */
    public static final String LAST_UPLOAD_STAT_TIMESTAMP = "com.dalmemex.last.stat.timestamp";

    /**
     * the source url string of invite message *
     */
    public static final String SMS_INVITE_DEEP_LINK_URL = "com.dalmemex.invite.sms.url";

    /**
     * which chat bg color is used as default chat bg color
     */
    public static final String DEFAULT_CHAT_BG_COLOR = "default_chat_bg_color";

    /**
     * which chat theme is used as default chat theme id
     */
    public static final String DEFAULT_CHAT_THEME_ID = "default_chat_theme";

    /**
     * skip version flag
     */
    public static final String SKIP_VERSION_UPDATE = "com.dalmemex.version.skip";

    public static final String MIX_PANEL_UNIQUE_TOKEN = "com.dalmemex.mix.token";

    public static final String BLOCK_LIST_SYNCED = "com.dalmemex.blocklist.synced";

    public static final String XMPP_SERVICES = "com.dalmemex.xmpp_services";

    /**
     * Unlike the readable keys, PORT and SERVER use fixed opaque strings as key names; changing
     * either string loses access to values already saved under it.
     */
    public static final String PORT = "2hkpNUarNmLvdR3U";

    public static final String SERVER = "VuNZei9fP8tjpnaV";

    public static final String KEYBOARD_HEIGHT = "keyboard_height";

    public static final String DALMEMEX_VERSION = "dalmemex_version";

    public static final String EXPLORE_INSTRUCTION = "explore_instruction";

    /**
     * Each cached list key has a matching timestamp key, e.g. FEATURED_CHANNEL_LIST with
     * FEATURED_CHANNEL_LIST_TIME_STAMP, and the two are meant to be written together.
     */
    public static final String FEATURED_CHANNEL_LIST = "featured_channel";
    public static final String FEATURED_CHANNEL_LIST_TIME_STAMP = "featured_channel_timestamp";

    public static final String RECOMMENDED_CHANNEL_LIST = "recommended_channel";
    /**
     * Holds a display count, not a list, although it sits among the channel list keys.
     */
    public static final String NUMBER_OF_DISPLAY_FEATURED_CHANNEL = "no_of_featured_channel";

    public static final String EXPLORE_USERS_LIST = "explore_users_list";
    public static final String EXPLORE_USERS_LIST_TIME_STAMP = "explore_users_list_timestamp";

    public static final String CHANNEL = "channel";

    public static final String MAY_KNOW_USERS_LIST = "may_know_users_list";
    public static final String MAY_KNOW_USERS_LIST_TIME_STAMP = "may_know_users_list_timestamp";

    public static final String CHANNEL_CATEGORIES = "channel_categories";
    public static final String CHANNEL_CATEGORIES_LIST_TIME_STAMP = "channel_categories_timestamp";

    /**
     * The key string is upper case like its constant name, so it must be matched exactly.
     */
    public static final String IS_SHOWN_CHANNEL_TIPS = "IS_SHOWN_CHANNEL_TIPS";

    public static final String GAME_LIST_LAST_UPDATE_TIMESTAMP = "game_list_last_update_timestamp";

    public static final String LAST_SELECTED_PROFILE = "last_selected_profile";

    public static final String T_AND_C_ACCEPTED = "t_and_c_accepted";

    public static final String PRIVACY_REMINDER_PRESSED = "privacy_reminder_pressed";

    public static final String SHARE_MOMENT_TOOLTIP = "share_moment_tool_tip";

    public static final String FIRST_CLICK_ON_EXPRESS_STRIP = "first_click_on_express_strip";
}
