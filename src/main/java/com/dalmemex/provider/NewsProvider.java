/*
 * Serves the news_channel table through ContentResolver. Each operation matches the URI against
 * the one registered path, runs against the table from NewsDatabase and, for writes, notifies
 * observers of NewsChannel.CONTENT_URI. onCreate builds the helper and hands it to the base class,
 * so it must run before the other methods. Query cursors watch the request URI, which has the same
 * authority and path as CONTENT_URI, so they receive those notifications.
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

public class NewsProvider extends BaseContentProvider {

    /**
     * Only the exact path news_channel under the news authority maps to this code; a path such as
     * news_channel/5 returns NO_MATCH, and every method throws for it.
     */
    private static final int NEWS_CHANNEL = 101;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(NewsContract.AUTHORITY, "news_channel", NEWS_CHANNEL);
    }

    private NewsDatabase database;

    @Override
    public boolean onCreate() {
        Context context = getContext();

        database = new NewsDatabase(context);
        setSQLiteOpenHelper(database);

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        // Opening the database here may create the file and run NewsDatabase.onCreate on first
        // use.
        final SQLiteDatabase sdb = this.database.getReadableDatabase();

        switch (uriMatcher.match(uri)) {
            case NEWS_CHANNEL:
                SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
                builder.setTables(NewsDatabase.TABLE_NEWS_CHANNEL);

                // Selection, arguments and sort order go into the SQL as given; a null projection
                // returns all columns.
                Cursor cursor = builder.query(sdb, projection, selection, selectionArgs, null,
                        null, sortOrder);
                if (cursor != null) {
                    cursor.setNotificationUri(contentResolver, uri);
                }
                return cursor;

            default:
                throw new IllegalArgumentException("NewsProvider.query() : Unknown URI " + uri);
        }
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, including unmatched ones, so no MIME type is reported.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        final SQLiteDatabase sdb = this.database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case NEWS_CHANNEL:
                // insert returns -1 when SQLite rejects the row, for example because of a
                // duplicate exchange_id_index.
                long rowId = sdb.insert(NewsDatabase.TABLE_NEWS_CHANNEL, null, contentValues);
                // Observers are notified only when the insert succeeded.
                if (rowId != -1) {
                    contentResolver.notifyChange(NewsContract.NewsChannel.CONTENT_URI, null);
                }
                // The returned URI is CONTENT_URI with the row id appended, so a failed insert
                // yields one ending in /-1.
                return ContentUris.withAppendedId(NewsContract.NewsChannel.CONTENT_URI, rowId);

            default:
                throw new IllegalArgumentException("NewsProvider.insert() : Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        final SQLiteDatabase sdb = this.database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case NEWS_CHANNEL:
                // A null selection deletes every row in the table.
                int count = sdb.delete(NewsDatabase.TABLE_NEWS_CHANNEL, selection, selectionArgs);
                // Observers are notified even when nothing matched and count is 0.
                contentResolver.notifyChange(NewsContract.NewsChannel.CONTENT_URI, null);
                return count;

            default:
                throw new IllegalArgumentException("NewsProvider.delete() : Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection,
            String[] selectionArgs) {
        final ContentResolver contentResolver = getContext().getContentResolver();
        final SQLiteDatabase sdb = this.database.getWritableDatabase();

        switch (uriMatcher.match(uri)) {
            case NEWS_CHANNEL:
                int count = sdb.update(NewsDatabase.TABLE_NEWS_CHANNEL, contentValues, selection,
                        selectionArgs);
                // As in delete, the notification is sent whatever the count.
                contentResolver.notifyChange(NewsContract.NewsChannel.CONTENT_URI, null);
                return count;

            default:
                throw new IllegalArgumentException("NewsProvider.update() : Unknown URI " + uri);
        }
    }

}
