package com.dalmemex.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;

import java.util.List;

/**
 * Content provider over ProfilesDatabase for ProfilesContract.AUTHORITY. Each collection path maps
 * to one table and its "/#" form to one row; "jids/upsert" updates a jids row or inserts it. An
 * unknown URI throws IllegalArgumentException.
 */
public class ProfilesProvider extends BaseContentProvider {
    private static final int PROFILES = 101;
    private static final int PROFILES_ID = 102;
    private static final int EVENTS = 111;
    private static final int EVENTS_ID = 112;
    private static final int JIDS = 121;
    private static final int JIDS_ID = 122;
    private static final int JIDS_UPSERT = 123;
    private static final int GROUPS = 131;
    private static final int GROUPS_ID = 132;
    private static final int BLOCKS = 141;
    private static final int BLOCKS_ID = 142;
    private static final int ACCOUNTS = 151;
    private static final int ACCOUNTS_ID = 152;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "profiles", PROFILES);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "profiles/#", PROFILES_ID);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "events", EVENTS);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "events/#", EVENTS_ID);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "jids", JIDS);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "jids/upsert", JIDS_UPSERT);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "jids/#", JIDS_ID);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "groups", GROUPS);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "groups/#", GROUPS_ID);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "blocks", BLOCKS);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "blocks/#", BLOCKS_ID);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "accounts", ACCOUNTS);
        uriMatcher.addURI(ProfilesContract.AUTHORITY, "accounts/#", ACCOUNTS_ID);
    }

    private ProfilesDatabase database;

    @Override
    public boolean onCreate() {
        database = new ProfilesDatabase(getContext());
        setSQLiteOpenHelper(database);
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Table of a matched code; codes are grouped by tens, one group per table.
     */
    private static String tableOf(int code, Uri uri) {
        switch (code / 10) {
            case 10: return ProfilesDatabase.TABLE_PROFILES;
            case 11: return ProfilesDatabase.TABLE_EVENTS;
            case 12: return ProfilesDatabase.TABLE_JIDS;
            case 13: return ProfilesDatabase.TABLE_GROUPS;
            case 14: return ProfilesDatabase.TABLE_RELATIONSHIP;
            case 15: return ProfilesDatabase.TABLE_ACCOUNTS;
            default: throw new IllegalArgumentException("ProfilesProvider: Unknown URI " + uri);
        }
    }

    private static boolean isRow(int code) {
        return code % 10 == 2;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = uriMatcher.match(uri);
        String table = tableOf(code, uri);
        if (isRow(code)) {
            return query(table, uri, Long.parseLong(uri.getLastPathSegment()), projection, selection, selectionArgs, sortOrder);
        }
        return query(table, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = uriMatcher.match(uri);
        String table = tableOf(code, uri);
        if (isRow(code) || code == JIDS_UPSERT) {
            throw new IllegalArgumentException("ProfilesProvider.insert(): Unknown URI " + uri);
        }
        validateOrThrow(values, table, requiredColumns(code));
        return insert(table, uri, values);
    }

    private static List<String> requiredColumns(int code) {
        switch (code) {
            case PROFILES: return ProfilesContract.Profiles.REQUIRED_COLUMNS;
            case EVENTS: return ProfilesContract.Events.REQUIRED_COLUMNS;
            case JIDS: return ProfilesContract.Jids.REQUIRED_COLUMNS;
            case GROUPS: return ProfilesContract.Groups.REQUIRED_COLUMNS;
            case BLOCKS: return ProfilesContract.Relationship.REQUIRED_COLUMNS;
            default: return ProfilesContract.Accounts.REQUIRED_COLUMNS;
        }
    }

    /**
     * On "jids/upsert" a row that the selection does not match is inserted from the values, and
     * 1 is returned when that insert succeeds.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        String table = tableOf(code, uri);
        if (isRow(code)) {
            return update(table, uri, Long.parseLong(uri.getLastPathSegment()), values, selection, selectionArgs);
        }
        if (code == JIDS_UPSERT) {
            int count = update(table, ProfilesContract.Jids.CONTENT_URI, values, selection, selectionArgs);
            if (count == 0) {
                validateOrThrow(values, table, ProfilesContract.Jids.REQUIRED_COLUMNS);
                count = insert(table, ProfilesContract.Jids.CONTENT_URI, values) != null ? 1 : 0;
            }
            return count;
        }
        return update(table, uri, values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = uriMatcher.match(uri);
        String table = tableOf(code, uri);
        if (isRow(code)) {
            return delete(table, uri, Long.parseLong(uri.getLastPathSegment()), selection, selectionArgs);
        }
        if (code == JIDS_UPSERT) {
            throw new IllegalArgumentException("ProfilesProvider.delete(): Unknown URI " + uri);
        }
        return delete(table, uri, selection, selectionArgs);
    }
}
