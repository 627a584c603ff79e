/*
 * Names the tables, columns and numeric codes that clients of the profiles provider use: profiles,
 * events, jids, groups, blocks and accounts, each with a CONTENT_URI built on AUTHORITY_URI.
 * Integer codes for type, status and similar columns are declared next to the column name they sit
 * with. Each class names its mandatory columns in REQUIRED_COLUMNS, which its static block fills
 * at class load. Unlike in MediaContract, AUTHORITY and AUTHORITY_URI are public, so code outside
 * the package can build these URIs.
 */
package com.dalmemex.provider;

import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Column names, type codes and content URIs for the provider under com.dalmemex.provider.profiles.
 * The nested classes hold constants only, and their private constructors stop instances from being
 * created.
 */
public final class ProfilesContract {
    public static final String AUTHORITY = "com.dalmemex.provider.profiles";
    public static final Uri AUTHORITY_URI = Uri.parse("content://" + AUTHORITY);

    /* =========== Profiles Contract Begins ===========*/

    public static final class Profiles implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "profiles");

        /**
         * Profile kinds are numbered 0 to 3, with TYPE_GROUP_ID as 1; Accounts reuses 0, 2 and 3
         * for the same names but defines no 1.
         */
        public static final int TYPE_PHONE_NUMBER = 0;
        public static final int TYPE_GROUP_ID = 1;
        public static final int TYPE_DALMEMEX_NUMBER = 2;
        public static final int TYPE_FACEBOOK = 3;

        public static final String TYPE = "type";
        public static final String UUID = "uuid";
        public static final String NAME = "name";
        public static final String JID = "jid";
        public static final String JID_DOMAIN = "domain";
        public static final String PHONE_NUMBER = "phone_number";
        public static final String DISPLAY_NUMBER = "display_number";
        public static final String DALMEMEX_ID = "dalmemex_id";
        public static final String IS_MAYKNOW_USER = "have_contact";
        @Deprecated
        public static final String REGISTER_USER = "register_user";
        public static final String PIC_TIMESTAMP = "pic_ts";
        public static final String PIC_LOCAL_TS = "pic_local_ts";
        public static final String IS_NEW_USER = "new_user";
        public static final String ABOUT_USER = "about";
        public static final String PIC_URL = "pic_url";
        public static final String PIC_TN_URL = "pic_tn_url";
        public static final String STATUS_TEXT = "status_text";
        public static final String CANOPY = "canopy";
        public static final String SYNC_TIME = "sync_time";
        public static final String BOOKMARKED = "bookmarked";
        public static final String IS_DALMEMEX_TEAM_USER = "is_dalmemex_team_user";
        public static final String STATUS_TIME = "status_time";
        public static final String IS_BROADCAST_CHANNEL_USER = "is_channel_user";
        public static final String IS_LINK_TO_ACCOUNT = "is_link_to_account";
        public static final String COUNTRY = "country";

        /**
         * Public and mutable, so any caller can add or remove entries; jid and type are the two
         * columns listed.
         */
        public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            REQUIRED_COLUMNS.add(JID);
            REQUIRED_COLUMNS.add(TYPE);
        }

        private Profiles() {

        }
    }

    /* =========== Profiles Contract Ends ===========*/

    /* =========== Events Contract Begins ===========*/

    public final static class Events implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "events");

        /**
         * Dalmemex request event types
         */
        public static final int TYPE_NONE = 0;

        /**
         * Event type codes are grouped by hundreds: 1xx for account status, 2xx for dalmemex
         * number requests and transfer, 3xx for connect requests, with TYPE_NONE as 0.
         */
        public static final int TYPE_DALMEMEX_NUMBER_REQUEST_SENT = 201;
        public static final int TYPE_DALMEMEX_NUMBER_REQUEST_RECEIVED = 202;
        public static final int TYPE_DALMEMEX_NUMBER_REQUEST_REPLIED = 203;
        public static final int TYPE_DALMEMEX_NUMBER_TRANSFERRED = 204;

        public static final int TYPE_DALMEMEX_CONNECT_REQUEST_SENT = 301;
        public static final int TYPE_DALMEMEX_CONNECT_REQUEST_RECEIVED = 302;
        public static final int TYPE_DALMEMEX_CONNECT_REQUEST_REPLIED = 303;

        // Account status
        public static final int TYPE_ACCOUNT_CREATED = 101;
        public static final int TYPE_ACCOUNT_EXPIRED = 102;
        public static final int TYPE_ACCOUNT_REMOVED = 103;

        public static final String TYPE = "type";
        public static final String ACCOUNT_UUID = "account_uuid";
        public static final String FROM_UUID = "from_uuid";
        public static final String TO_UUID = "to_uuid";
        public static final String PACKET_ID = "packet_id";
        public static final String DATE = "date";
        public static final String PRIORITY = "priority";
        /**
         * Ordered by value: PRIORITY_HEIGHT 1000 above PRIORITY_NORMAL 500 above PRIORITY_LOW 200,
         * so a descending sort on priority puts PRIORITY_HEIGHT first.
         */
        public final static int PRIORITY_HEIGHT = 1000;
        public final static int PRIORITY_NORMAL = 500;
        public final static int PRIORITY_LOW = 200;

        public static final String STATUS = "status";
        /**
         * STATUS codes run from 0 to 4, and the TRANSFER_STATUS codes continue from 5 to 9, so no
         * value is shared between the two sets.
         */
        public static final int STATUS_NONE = 0;
        public static final int STATUS_NEW = 1;
        public static final int STATUS_UNREAD = 2;
        public static final int STATUS_READ = 3;
        public static final int STATUS_REPLIED = 4;

        public static final int TRANSFER_STATUS_ACCEPT = 5;
        public static final int TRANSFER_STATUS_REJECT = 6;
        public static final int TRANSFER_STATUS_REQUEST_FAIL = 7;
        public static final int TRANSFER_STATUS_SUCCESS = 8;
        public static final int TRANSFER_STATUS_SENT = 9;

        public static final String SEND_STATUS = "send_status";
        /**
         * SEND_STATUS codes jump from 0 to 10 through 13, keeping them apart from both the STATUS
         * and the TRANSFER_STATUS values.
         */
        public static final int SEND_STATUS_NONE = 0;
        public static final int SEND_STATUS_PENDING = 10;
        public static final int SEND_STATUS_SENDING = 11;
        public static final int SEND_STATUS_SENT = 12;
        public static final int SEND_STATUS_FAILED = 13;

        public static final String DATA = "data";

        public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            // type, priority and status are listed; account_uuid, from_uuid, to_uuid, packet_id,
            // date and data are not in the list.
            REQUIRED_COLUMNS.add(TYPE);
            REQUIRED_COLUMNS.add(PRIORITY);
            REQUIRED_COLUMNS.add(STATUS);
        }

        private Events() {
        }

    }

    /* =========== Events Contract Ends ===========*/

    /* =========== Jids Contract Begins ===========*/

    public static class Jids implements BaseColumns {
        /**
         * Unlike the other nested classes, Jids is not declared final, though its private
         * constructor means only code inside ProfilesContract could extend it.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "jids");

        /**
         * Adds an "upsert" segment to CONTENT_URI, giving AUTHORITY_URI followed by
         * "/jids/upsert".
         */
        public static final Uri UPSERT_URI = Uri.withAppendedPath(CONTENT_URI, "upsert");

        public static final String UUID = "uuid";
        /**
         * This column name is upper case, "JID", unlike the lower-case "jid" that Profiles and
         * Relationship use.
         */
        public static final String JID = "JID";
        public static final String SYNC_TIME = "sync_time";
        public static final String LAST_CHAT = "last_chat";

        public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            REQUIRED_COLUMNS.add(UUID);
            REQUIRED_COLUMNS.add(JID);
            // uuid, JID and sync_time are listed, while last_chat is left out.
            REQUIRED_COLUMNS.add(SYNC_TIME);
        }

        private Jids() {
        }
    }

    /* =========== Jids Contract Ends ===========*/

    /* =========== Groups Contract Begins ===========*/

    public final static class Groups implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "groups");

        public static final String GROUP_JID = "group_jid";
        public static final String ADMIN = "admin";
        public static final String CREATOR = "creator";
        public static final String MEMBERS = "members";
        public static final String CREATED_AT = "created_at";

        public static final String SYNC_TIME = "sync_time";

        public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            // group_jid is the only listed column; admin, creator, members, created_at and
            // sync_time are not.
            REQUIRED_COLUMNS.add(GROUP_JID);
        }

        private Groups() {

        }

    }

    /* =========== Groups Contract Ends ===========*/

    /* =========== Relationship Contract Begins ===========*/

    public final static class Relationship implements BaseColumns {
        private Relationship() {
        }

        /**
         * The path segment is "blocks" even though the class is Relationship; clients reach this
         * table through that segment.
         */
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "blocks");

        /**
         * TYPE_NONE 0 and TYPE_BLOCK 101 are the only type codes, and STATUS_NONE 0 is the only
         * status code defined here.
         */
        public static final int TYPE_NONE = 0;
        /**
         * Dalmemex block event types
         */
        public static final int TYPE_BLOCK = 101;

        public static final String TYPE = "type";

        public static final String JID = "jid";

        public static final String STATUS = "status";

        public static final int STATUS_NONE = 0;


        public static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            // Every column this class declares besides _ID (type, jid and status) is listed.
            REQUIRED_COLUMNS.add(TYPE);
            REQUIRED_COLUMNS.add(JID);
            REQUIRED_COLUMNS.add(STATUS);
        }
    }

    /* =========== Relationship Contract Ends ===========*/

    /* =========== Accounts Contract Begins ===========*/

    public static final class Accounts implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "accounts");

        /**
         * These codes match the Profiles values for the same names (0 phone number, 2 dalmemex
         * number, 3 facebook); there is no code 1 here.
         */
        public static final int TYPE_PHONE_NUMBER = 0;
        public static final int TYPE_DALMEMEX_NUMBER = 2;
        public static final int TYPE_FACEBOOK = 3;

        public static final int VISIBLE = 0;
        public static final int INVISIBLE = 1;

        /**
         * Account status codes run from STATUS_ERROR at -1 to STATUS_TRANSFERRED at 5, and only
         * the error code is negative.
         */
        public static final int STATUS_ERROR = -1;
        public static final int STATUS_DISABLED = 0;
        public static final int STATUS_ENABLED = 1;
        public static final int STATUS_NEW = 2;
        public static final int STATUS_EXPIRED = 3;
        public static final int STATUS_JUST_EXPIRED = 4;
        public static final int STATUS_TRANSFERRED = 5;

        /**
         * These codes are not in enabling order: DISABLED is 1 and ENABLED is 2, with -1 for not
         * supported and 0 for unknown, so compare against the named constants rather than a
         * numeric range.
         */
        public static final int DALMEMEX_CONNECT_NOT_SUPPORTED = -1;
        public static final int DALMEMEX_CONNECT_UNKNOWN = 0;
        public static final int DALMEMEX_CONNECT_ENABLED = 2;
        public static final int DALMEMEX_CONNECT_DISABLED = 1;

        /**
         * Nickname presets are numbered 0 to 8, with NICKNAME_CUSTOM as 0.
         */
        public static final int NICKNAME_CUSTOM = 0;
        public static final int NICKNAME_MOBILE = 1;
        public static final int NICKNAME_HOME = 2;
        public static final int NICKNAME_WORK = 3;
        public static final int NICKNAME_PERSONAL = 4;
        public static final int NICKNAME_OFFICE = 5;
        public static final int NICKNAME_PAGER = 6;
        public static final int NICKNAME_IPHONE = 7;
        public static final int NICKNAME_ANDROID = 8;

        public static final String UUID = "uuid";
        public static final String TYPE = "type";
        public static final String PROFILE_PIC_TN_URL = "profile_pic_tn_url";
        public static final String PROFILE_PIC_URL = "profile_pic_url";
        public static final String PROFILE_NAME = "profile_name";
        public static final String PASSWORD = "password";
        public static final String ACTIVATION_CODE = "activation_code";
        public static final String ACTIVATION_EXPIRY = "activation_expiry";
        public static final String SSO_TOKEN = "sso_token";
        public static final String SSO_TOKEN_EXPIRES = "sso_token_expires";
        public static final String VISIBILITY = "visibility";
        public static final String STATUS = "status";
        public static final String PROFILE_STATUS_TEXT = "profile_status_text";
        public static final String PROFILE_PIC_TIMESTAMP = "profile_pic_timestamp";
        public static final String PROFILE_STATUS_TIMESTAMP = "profile_status_ts";
        public static final String OWNER_UUID = "owner_uuid";
        public static final String PROFILE_PIC_STATUS = "profile_pic_status";
        public static final String PROFILE_SYNC_TIME = "profile_sync_time";
        public static final String DALMEMEX_CONNECT = "dalmemex_connect";
        public static final String COUNTRY = "country";
        public static final String PROVINCE = "province";
        public static final String CITY = "city";
        public static final String CCC = "ccc";
        public static final String AREA_CODE = "area_code";
        public static final String NUMBER = "number";
        public static final String NICKNAME = "nickname";
        public static final String PRESET_NICKNAME = "preset_nickname";

        public static final String TRANSFER_CODE = "transfer_code";
        public static final String TRANSFER_EXPIRY = "transfer_expiry";

        /**
         * Protected, unlike the public lists in Profiles, Events, Jids, Groups and Relationship,
         * so only code in this package can reach it; uuid and type are listed.
         */
        protected static final List<String> REQUIRED_COLUMNS = new ArrayList<String>();

        static {
            REQUIRED_COLUMNS.add(UUID);
            REQUIRED_COLUMNS.add(TYPE);
        }

        private Accounts() {

        }
    }

    /* =========== Accounts Contract Ends ===========*/

}
