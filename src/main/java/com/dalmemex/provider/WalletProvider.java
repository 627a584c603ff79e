/*
 * Exposes the sim_cards table through ContentResolver. Each operation matches the URI against the
 * single sim_cards path, works on the table from WalletDataBase and, for writes, notifies
 * observers of SimCards.CONTENT_URI. The helper is built in onCreate and given to the base class,
 * so onCreate has to run before any other method. Query cursors watch the request URI, which has
 * the same authority and path as CONTENT_URI, so they receive those notifications.
 */
package com.dalmemex.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class WalletProvider extends BaseContentProvider {

    /**
     * Code for the exact sim_cards path; sim_cards/7 or any other path gets NO_MATCH and then an
     * IllegalArgumentException.
     */
    private static final int SIM_TABLE = 102;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(WalletContract.AUTHORITY, "sim_cards", SIM_TABLE);
    }

    private WalletDataBase database;

    @Override
    public boolean onCreate() {
        Context context = getContext();

        database = new WalletDataBase(context);
        setSQLiteOpenHelper(database);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        // This may create wallet.db and run WalletDataBase.onCreate on the first open.
        final SQLiteDatabase sdb = database.getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            case SIM_TABLE:
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(WalletDataBase.TABLE_SIM);

                // The caller's selection, arguments and sort order pass through unchanged;
                // grouping and having are null.
                Cursor cursor = builder.query(sdb, projection, selection, selectionArgs, null,
                        null, sortOrder);

                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, uri);
                }

                return cursor;

            default:
                throw new IllegalArgumentException("WalletProvider.query() : Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is given for any URI.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        final SQLiteDatabase sdb = database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case SIM_TABLE:
                // SQLite returns -1 here when the row breaks a constraint, such as a repeated or
                // missing sim_number.
                long rowId = sdb.insert(WalletDataBase.TABLE_SIM, null, contentValues);
                // Notifies only when the row was inserted.
                if (rowId != -1) {
                    contentResolver.notifyChange(WalletContract.SimCards.CONTENT_URI, null);
                }
                // For a failed insert the returned URI ends in /-1, since rowId is appended
                // whatever its value.
                return ContentUris.withAppendedId(WalletContract.SimCards.CONTENT_URI, rowId);

            default:
                throw new IllegalArgumentException("WalletProvider.insert() : Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        final SQLiteDatabase sdb = database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case SIM_TABLE:

                // A null selection removes all rows.
                int count = sdb.delete(WalletDataBase.TABLE_SIM, selection, selectionArgs);
                // The notification is sent even when count is 0.
                contentResolver.notifyChange(WalletContract.SimCards.CONTENT_URI, null);
                return count;

            default:
                throw new IllegalArgumentException("WalletProvider.delete() : Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
                      String[] selectionArgs) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        final SQLiteDatabase sdb = database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case SIM_TABLE:
                int count = sdb.update(WalletDataBase.TABLE_SIM, contentValues, selection,
                        selectionArgs);
                // Sent whatever the count, as in delete.
                contentResolver.notifyChange(WalletContract.SimCards.CONTENT_URI, null);
                return count;

            default:
                throw new IllegalArgumentException("WalletProvider.update() : Unknown URI " + uri);
        }
    }

}
