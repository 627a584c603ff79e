/*
 * App-wide constants: intent and JSON key names, on-device folder paths, size limits, picture
 * dimensions, timing values and flag strings. Most members are literal strings and numbers. The
 * directory paths and the millisecond durations are computed when the class initializes. Every
 * folder path therefore depends on the single external-storage lookup made at that point.
 */
package com.dalmemex;

import android.os.Environment;

import java.util.concurrent.TimeUnit;

public final class SharedConsts {

    public static final String URL = "url";

    public static final String PACKAGE_PATH = "com.dalmemex";

    public static final String ALL = "ALL";

    public static final String OTHERS = "OTHERS";

    public static final String APP_NAME = "Dalmemex";

    public static final String APP_NAME_LOWER_CASE = "dalmemex";

    public static final String APP_APK_NAME = "dalmemex";

    public static final int MAX_AVATAR_ITEM_COUNT = 15;

    public static final int MASK_DALMEMEX_NUMBER_LENGTH = 6;

    public static final String DALMEMEX_NUMBER_PREFIX = "*";

    public static final String APP_DIRECTORY = "Dalmemex";

    /**
     * Evaluated once when the class is first loaded, and every DEFAULT_*_DIRECTORY below is built
     * from it. If external storage is "/storage/emulated/0", downloads resolve to
     * "/storage/emulated/0/Dalmemex/Downloads".
     */
    public static final String DEFAULT_STORAGE_DIRECTORY = Environment.getExternalStorageDirectory().getPath() +
            "/" + APP_DIRECTORY;

    /**
     * Downloads, images and voice notes all sit under DEFAULT_STORAGE_DIRECTORY, with images and
     * voice notes sharing a Media subfolder. Several folder names contain spaces, so any code that
     * splits, encodes or passes these paths on has to allow for them.
     */
    public static final String DEFAULT_DOWNLOAD_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Downloads";
    public static final String DEFAULT_IMAGE_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Media/Dalmemex Images";
    public static final String DEFAULT_SOUND_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Media/Dalmemex Voice Notes";

    /**
     * Profile data is grouped under a Profiles subfolder, e.g. voice intros resolve to
     * ".../Dalmemex/Profiles/voice_intro".
     */
    public static final String DEFAULT_VOICE_INTRO_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Profiles/voice_intro";

    public static final String DEFAULT_PROFILE_PICTURE_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Profiles/Pictures";

    public static final String DEFAULT_PROFILE_ICON_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Profiles/Profile Icon";

    /**
     * The canopy cache and the general cache both live under Media, next to the image and voice
     * note folders, rather than in a separate top-level folder.
     */
    public static final String DEFAULT_PROFILE_CANOPY_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Media/Canopy/Cached";

    public static final String DEFAULT_CACHE_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/Media/Cache";

    /**
     * Sits directly under the app folder, e.g. ".../Dalmemex/apk", not under Media.
     */
    public static final String DEFAULT_APK_DIRECTORY = DEFAULT_STORAGE_DIRECTORY + "/apk";

    /**
     * DISABLE and ENABLE are one-letter strings, not booleans, so stored flags must be compared by
     * string equality against "N" and "Y".
     */
    public static final String DISABLE = "N";

    public static final String ENABLE = "Y";

    public static final String STILL_SUPPORT = "support";

    public static final String FAQ_URL = "http://www.app.example/faq/android";

    public static final String CHANNEL_ID_PLAY_STORE = "040401";

    public static final int DEFAULT_PORT_INT = 5222;

    public static final String VOICE_NOTE_FORMAT = ".m4a";

    public static final String EMPTY = "";


    public static String UTF_8 = "UTF-8";

    // =========================
    // | sub items              |
    // -------------------------
    public static final String ITEMS = "items";

    /**
     * sub-item common keys
     */

    public static final String TYPE = "type";

    public static final String ID = "id";

    /**
     * The value is upper case, unlike most sibling keys, and lookups are case-sensitive, so
     * readers must use exactly "NAME".
     */
    public static final String NAME = "NAME";

    public static final String MESSAGE = "message";

    public static final String SELECTION_COUNT = "count";

    public static final int GROUP_MAX_PARTICIPANTS = 49;

    public static final String SELECTED_GROUP_MEMBERS = "selected_group_members";

    public static final String GROUP_ICON_PATH = "group_icon_path";

    public static final String FIRST_TIME_REGISTER = "first_time_register";

    /**
     * tab fragment open page number
     */
    public static final String TABFRAGMENT_OPEN_PAGE_NUM = "page_num";

    public static final String UUID = "uuid";

    public static final String SUBJECT_UUID = "subject_uuid";

    public static final String NEW_USER = "new_user";

    public static final String SING_UP_FAKE_JID = "sing_up_fake_jid";

    /**
     * key for chat bg color
     */
    public static final String BG_COLOR = "bghash";

    public static final String SMS_BODY = "sms_body";

    /**
     * Marked deprecated, so every use produces a compiler warning; the key string itself is still
     * "number".
     */
    @Deprecated
    public static final String NUMBER = "number";

    public static final String NATIONAL_NUMBER = "national_number";

    public static final String COUNTRY_CODE = "country_code";

    /**
     * Includes the leading plus sign, so it only matches numbers written in international form,
     * such as ones starting "+91".
     */
    public static final String INDIA_COUNTRY_CODE_PREFIX = "+91";

    public static final String JID = "jid";

    public static final String ACCESS_TOKEN = "access_token";

    public static final String PUSH_TOKEN = "push_token";

    public static final String PROFILE_ITEMS = "profile_items";

    public static final String PROFILE_PIC = "profile_pic";

    /**
     * LAST_VERSION and LASTEST_VERSION are distinct keys, "last_version" and "latest_version"; the
     * second constant's spelling differs from its value.
     */
    public static final String LAST_VERSION = "last_version";

    public static final String LASTEST_VERSION = "latest_version";

    /**
     * The quoted 'Z' is written as a literal letter and is not derived from the time zone, so a
     * formatter using this pattern has to be set to UTC for its output to be accurate.
     */
    public static final String ISO8601_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

    public static final String STATUS = "status";

    public static final String MSG_TYPE = "msg_type";

    public static final String CHAT_ID = "chat_id";

    public static final String ACTION = "action";

    public static final String RESPONSE = "response";

    public static final String RESULT = "result";

    public static final String RESULT_CODE = "result_code";

    public static final String SUCCESS = "success";

    public static final String SOURCE = "source";

    public static final String OS_VERSION = "os_version";

    public static final String FORCE_UPDATE = "force_update";

    public static final int SNAP_CHAT_SERECT_TIME = 10;

    public static final String COUNT_DOWN = "count_down";

    public static final String SIZE = "size";

    /**
     * Like NAME, the value is upper case, so lookups must use exactly "THUMBNAIL".
     */
    public static final String THUMBNAIL = "THUMBNAIL";

    public static final String VERSION = "version";

    /**
     * canopy picture sizes
     */
    public static final int DEFAULT_CANOPY_PIC_WIDTH = 800, DEFAULT_CANOPY_PIC_HEIGHT = 600;

    /**
     * Profile pictures are square at 800 by 800, unlike the 800 by 600 canopy size above; wink
     * pictures are square at 600 by 600.
     */
    public static final int DEFAULT_PROFILE_PIC_WIDTH = 800, DEFAULT_PROFILE_PIC_HEIGHT = 800;

    public static final int DEFAULT_WINK_PIC_WIDTH = 600, DEFAULT_WINK_PIC_HEIGHT = 600;

    /**
     * default canopy viewer duration, in milliseconds
     */
    public static final int DEFAULT_CANOPY_VIEWER_DURATION = (int) TimeUnit.MILLISECONDS.convert(10, TimeUnit.SECONDS);

    /**
     * seconds to transit two status gradients *
     */
    public static final int DEFAULT_CANOPY_VIEWER_TRANSITION_FACTOR = 3;

    /**
     * Converts the transition factor from seconds to milliseconds: 3 seconds becomes 3000. The int
     * cast keeps the value unchanged, since 3000 fits easily.
     */
    public static final int DEFAULT_GRADIENT_TRANSITION_SPEED = (int) TimeUnit.MILLISECONDS.convert(
            DEFAULT_CANOPY_VIEWER_TRANSITION_FACTOR, TimeUnit.SECONDS);

    /**
     * Wallet credits for each invited contact who joins, when the app config names none.
     */
    public static final int DEFAULT_CREDIT_PER_USER = 5;
}
