package com.dalmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dalmemex.provider.ProfilesContract.Accounts;
import com.dalmemex.provider.ProfilesContract.Events;
import com.dalmemex.provider.ProfilesContract.Groups;
import com.dalmemex.provider.ProfilesContract.Jids;
import com.dalmemex.provider.ProfilesContract.Profiles;
import com.dalmemex.provider.ProfilesContract.Relationship;

/**
 * Opens profiles.db with the tables behind ProfilesProvider. Relationship rows live in the table
 * "relationship" though their URI path is "blocks".
 */
public class ProfilesDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "profiles.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_PROFILES = "profiles";
    public static final String TABLE_EVENTS = "events";
    public static final String TABLE_JIDS = "jids";
    public static final String TABLE_GROUPS = "groups";
    public static final String TABLE_RELATIONSHIP = "relationship";
    public static final String TABLE_ACCOUNTS = "accounts";

    private final String profilesTableSql = "CREATE TABLE " + TABLE_PROFILES + " ("
            + Profiles._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Profiles.TYPE + " INTEGER NOT NULL,"
            + Profiles.JID + " TEXT NOT NULL UNIQUE,"
            + Profiles.JID_DOMAIN + " TEXT,"
            + Profiles.UUID + " TEXT,"
            + Profiles.NAME + " TEXT,"
            + Profiles.PHONE_NUMBER + " TEXT,"
            + Profiles.DISPLAY_NUMBER + " TEXT,"
            + Profiles.DALMEMEX_ID + " TEXT,"
            + Profiles.IS_MAYKNOW_USER + " INTEGER DEFAULT 0,"
            + Profiles.REGISTER_USER + " INTEGER DEFAULT 0,"
            + Profiles.PIC_TIMESTAMP + " INTEGER DEFAULT 0,"
            + Profiles.PIC_LOCAL_TS + " INTEGER DEFAULT 0,"
            + Profiles.IS_NEW_USER + " INTEGER DEFAULT 0,"
            + Profiles.ABOUT_USER + " TEXT,"
            + Profiles.PIC_URL + " TEXT,"
            + Profiles.PIC_TN_URL + " TEXT,"
            + Profiles.STATUS_TEXT + " TEXT,"
            + Profiles.CANOPY + " TEXT,"
            + Profiles.SYNC_TIME + " INTEGER DEFAULT 0,"
            + Profiles.BOOKMARKED + " INTEGER DEFAULT 0,"
            + Profiles.IS_DALMEMEX_TEAM_USER + " INTEGER DEFAULT 0,"
            + Profiles.STATUS_TIME + " INTEGER,"
            + Profiles.IS_BROADCAST_CHANNEL_USER + " INTEGER DEFAULT 0,"
            + Profiles.IS_LINK_TO_ACCOUNT + " INTEGER DEFAULT 0,"
            + Profiles.COUNTRY + " TEXT"
            + ");";

    private final String eventsTableSql = "CREATE TABLE " + TABLE_EVENTS + " ("
            + Events._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Events.TYPE + " INTEGER NOT NULL,"
            + Events.ACCOUNT_UUID + " TEXT,"
            + Events.FROM_UUID + " TEXT,"
            + Events.TO_UUID + " TEXT,"
            + Events.PACKET_ID + " TEXT,"
            + Events.DATE + " INTEGER,"
            + Events.PRIORITY + " INTEGER NOT NULL,"
            + Events.STATUS + " INTEGER NOT NULL,"
            + Events.SEND_STATUS + " INTEGER DEFAULT 0,"
            + Events.DATA + " TEXT"
            + ");";

    private final String jidsTableSql = "CREATE TABLE " + TABLE_JIDS + " ("
            + Jids._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Jids.UUID + " TEXT NOT NULL UNIQUE,"
            + Jids.JID + " TEXT,"
            + Jids.SYNC_TIME + " INTEGER,"
            + Jids.LAST_CHAT + " INTEGER"
            + ");";

    private final String groupsTableSql = "CREATE TABLE " + TABLE_GROUPS + " ("
            + Groups._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Groups.GROUP_JID + " TEXT NOT NULL UNIQUE,"
            + Groups.ADMIN + " TEXT,"
            + Groups.CREATOR + " TEXT,"
            + Groups.MEMBERS + " TEXT,"
            + Groups.CREATED_AT + " INTEGER,"
            + Groups.SYNC_TIME + " INTEGER DEFAULT 0"
            + ");";

    /**
     * account_uuid and subject_uud are the columns util.BlockingUtils writes block rows with.
     */
    private final String relationshipTableSql = "CREATE TABLE " + TABLE_RELATIONSHIP + " ("
            + Relationship._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Relationship.TYPE + " INTEGER NOT NULL,"
            + Relationship.JID + " TEXT,"
            + Relationship.STATUS + " INTEGER NOT NULL,"
            + "account_uuid TEXT,"
            + "subject_uud TEXT"
            + ");";

    private final String accountsTableSql = "CREATE TABLE " + TABLE_ACCOUNTS + " ("
            + Accounts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + Accounts.UUID + " TEXT NOT NULL UNIQUE,"
            + Accounts.TYPE + " INTEGER NOT NULL,"
            + Accounts.PROFILE_PIC_TN_URL + " TEXT,"
            + Accounts.PROFILE_PIC_URL + " TEXT,"
            + Accounts.PROFILE_NAME + " TEXT,"
            + Accounts.PASSWORD + " TEXT,"
            + Accounts.ACTIVATION_CODE + " TEXT,"
            + Accounts.ACTIVATION_EXPIRY + " INTEGER,"
            + Accounts.SSO_TOKEN + " TEXT,"
            + Accounts.SSO_TOKEN_EXPIRES + " INTEGER,"
            + Accounts.VISIBILITY + " INTEGER DEFAULT " + Accounts.VISIBLE + ","
            + Accounts.STATUS + " INTEGER,"
            + Accounts.PROFILE_STATUS_TEXT + " TEXT,"
            + Accounts.PROFILE_PIC_TIMESTAMP + " INTEGER DEFAULT 0,"
            + Accounts.PROFILE_STATUS_TIMESTAMP + " INTEGER DEFAULT 0,"
            + Accounts.OWNER_UUID + " TEXT,"
            + Accounts.PROFILE_PIC_STATUS + " INTEGER,"
            + Accounts.PROFILE_SYNC_TIME + " INTEGER,"
            + Accounts.DALMEMEX_CONNECT + " INTEGER DEFAULT " + Accounts.DALMEMEX_CONNECT_UNKNOWN + ","
            + Accounts.COUNTRY + " TEXT,"
            + Accounts.PROVINCE + " TEXT,"
            + Accounts.CITY + " TEXT,"
            + Accounts.CCC + " TEXT,"
            + Accounts.AREA_CODE + " TEXT,"
            + Accounts.NUMBER + " TEXT,"
            + Accounts.NICKNAME + " TEXT,"
            + Accounts.PRESET_NICKNAME + " INTEGER,"
            + Accounts.TRANSFER_CODE + " TEXT,"
            + Accounts.TRANSFER_EXPIRY + " INTEGER"
            + ");";

    public ProfilesDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        try {
            db.execSQL(profilesTableSql);
            db.execSQL(eventsTableSql);
            db.execSQL(jidsTableSql);
            db.execSQL(groupsTableSql);
            db.execSQL(relationshipTableSql);
            db.execSQL(accountsTableSql);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
