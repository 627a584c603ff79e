/*
 * Exposes the media database as a content provider. A static UriMatcher maps each path under
 * MediaContract.AUTHORITY to an int code, and query, insert, update and delete switch on that
 * code. Each case picks a table name and hands it to the table-level helpers inherited from
 * BaseContentProvider. Paths ending in /# go to the helper overloads that also take the parsed row
 * id. onCreate has to run before any request, since it builds MediaDatabase and passes it to
 * setSQLiteOpenHelper. A URI the matcher does not recognise, or a code an operation has no case
 * for, throws IllegalArgumentException.
 */
package com.dalmemex.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalmemex.provider.util.DbUtils2;
import com.dalmemex.service.xmpp.ChatServer;

public class MediaProvider extends BaseContentProvider {
    // used for the UriMatcher
    private static final int URI_PROFILES = 101;
    private static final int URI_PROFILES_ID = 102;
    private static final int URI_MESSAGES = 111;
    private static final int URI_MESSAGES_ID = 112;
    private static final int URI_MESSAGES_NAMES = 121;
    private static final int URI_ACCOUNTS = 131;
    private static final int URI_ACCOUNTS_ID = 132;

    /**
     * match returns NO_MATCH for any unregistered path, which lands in each switch's default case
     * and throws.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Set once in onCreate; the same helper instance is also handed to the base class.
     */
    private MediaDatabase database;

    static {
        // UriMatcher's # wildcard accepts only digits, so in every /# case getLastPathSegment is
        // numeric. A digit string too long for a long still makes Long.parseLong throw
        // NumberFormatException.
        uriMatcher.addURI(MediaContract.AUTHORITY,
                "profiles",
                URI_PROFILES);
        uriMatcher.addURI(MediaContract.AUTHORITY,
                "profiles/#",
                URI_PROFILES_ID);
        uriMatcher.addURI(MediaContract.AUTHORITY,
                "messages",
                URI_MESSAGES);
        uriMatcher.addURI(MediaContract.AUTHORITY,
                "messages/#",
                URI_MESSAGES_ID);
        uriMatcher.addURI(MediaContract.AUTHORITY,
                "messages_names",
                URI_MESSAGES_NAMES);
        uriMatcher.addURI(MediaContract.AUTHORITY,
                "accounts",
                URI_ACCOUNTS);
        uriMatcher.addURI(MediaContract.AUTHORITY,
                "accounts/#",
                URI_ACCOUNTS_ID);
    }

    /* (non-Javadoc)
    * @see android.content.ContentProvider#onCreate()
    */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        database = new MediaDatabase(context);

        // Hands the helper to BaseContentProvider before any request arrives; the inherited
        // helpers below receive only a table name.
        setSQLiteOpenHelper(database);

        if (ChatServer.DEBUG) {
            // Opening the database here also runs MediaDatabase.onCreate on first launch, so the
            // debug dump sees all four tables.
            SQLiteDatabase db = database.getReadableDatabase();
            DbUtils2.debug(MediaDatabase.TABLE_ACCOUNTS, db);
            DbUtils2.debug(MediaDatabase.TABLE_PROFILES, db);
            DbUtils2.debug(MediaDatabase.TABLE_MESSAGES, db);
            DbUtils2.debug(MediaDatabase.TABLE_MESSAGES_NAMES, db);
        }

        // Returns true whether or not DEBUG is set; without DEBUG the database is not opened here
        // at all, because SQLiteOpenHelper opens lazily.
        return true;
    }

    /* (non-Javadoc)
    * @see android.content.ContentProvider#getType(android.net.Uri)
    */
    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, including matched ones.
        return null;
    }

    /* (non-Javadoc)
    * @see android.content.ContentProvider#query(android.net.Uri, java.lang.String[], java.lang.String, java.lang.String[], java.lang.String)
    */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = null;
        switch (uriMatcher.match(uri)) {
            case URI_PROFILES: {
                c = query(MediaDatabase.TABLE_PROFILES, uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case URI_PROFILES_ID: {
                long id = Long.parseLong(uri.getLastPathSegment());
                c = query(MediaDatabase.TABLE_PROFILES, uri, id, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case URI_MESSAGES: {
                c = query(MediaDatabase.TABLE_MESSAGES, uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case URI_MESSAGES_ID: {
                long id = Long.parseLong(uri.getLastPathSegment());
                c = query(MediaDatabase.TABLE_MESSAGES, uri, id, projection, selection, selectionArgs, sortOrder);
                break;
            }
            // messages_names has only the whole-table form; no /# pattern is registered for it.
            case URI_MESSAGES_NAMES: {
                c = query(MediaDatabase.TABLE_MESSAGES_NAMES, uri, projection, selection, selectionArgs, sortOrder);
                break;
            }
            case URI_ACCOUNTS: {
                c = query(MediaDatabase.TABLE_ACCOUNTS, uri, projection, selection, selectionArgs,
                        sortOrder);
                break;
            }
            case URI_ACCOUNTS_ID: {
                c = query(MediaDatabase.TABLE_ACCOUNTS, uri, Long.parseLong(uri.getLastPathSegment
                        ()), projection, selection, selectionArgs, sortOrder);
               break;
            }
            default:

                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return c;
    }

    /* (non-Javadoc)
    * @see android.content.ContentProvider#insert(android.net.Uri, android.content.ContentValues)
    */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri result = null;
        // Only whole-table URIs are accepted; a /# URI matches an _ID code that has no case here
        // and throws.
        switch (uriMatcher.match(uri)) {
            case URI_PROFILES: {
                // Each branch passes the values and that contract class's REQUIRED_COLUMNS to
                // validateOrThrow first. For example, a messages insert is checked against the
                // list [chat_id].
                validateOrThrow(values, MediaDatabase.TABLE_PROFILES, MediaContract.ProfileMedia.REQUIRED_COLUMNS);
                result = insert(MediaDatabase.TABLE_PROFILES, uri, values);
                break;
            }
            case URI_MESSAGES: {
                validateOrThrow(values, MediaDatabase.TABLE_MESSAGES, MediaContract.MessageMedia.REQUIRED_COLUMNS);
                result = insert(MediaDatabase.TABLE_MESSAGES, uri, values);
                break;
            }
            case URI_MESSAGES_NAMES: {
                validateOrThrow(values, MediaDatabase.TABLE_MESSAGES_NAMES, MediaContract.MessageMediaNames.REQUIRED_COLUMNS);
                result = insert(MediaDatabase.TABLE_MESSAGES_NAMES, uri, values);
                break;
            }
            case URI_ACCOUNTS: {
                validateOrThrow(values, MediaDatabase.TABLE_ACCOUNTS, MediaContract.AccountMedia.REQUIRED_COLUMNS);
                result = insert(MediaDatabase.TABLE_ACCOUNTS, uri, values);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return result;
    }

    /* (non-Javadoc)
    * @see android.content.ContentProvider#update(android.net.Uri, android.content.ContentValues, java.lang.String, java.lang.String[])
    */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;
        switch (uriMatcher.match(uri)) {
            case URI_PROFILES: {
                count = update(MediaDatabase.TABLE_PROFILES, uri, values, selection, selectionArgs);
                break;
            }
            case URI_PROFILES_ID: {
                long id = Long.parseLong(uri.getLastPathSegment());
                count = update(MediaDatabase.TABLE_PROFILES, uri, id, values, selection, selectionArgs);
                break;
            }
            case URI_MESSAGES: {
                count = update(MediaDatabase.TABLE_MESSAGES, uri, values, selection, selectionArgs);

                // Chat observers are notified only when the update values carry both chat_id and
                // message_id, and the notice is sent even when no row matched. If chat_id is
                // present with a null value, unboxing the result of getAsLong throws
                // NullPointerException.
                if (values.containsKey(MediaContract.MessageMedia.CHAT_ID) && values.containsKey(MediaContract.MessageMedia.MESSAGE_ID)) {
                    long chatId = values.getAsLong(MediaContract.MessageMedia.CHAT_ID);

                    // Example: chatId 42 gives ChatsContract.Chats.CONTENT_URI with "/42/messages"
                    // appended, and observers registered on that URI receive the change.
                    final Uri chatUri = ContentUris.withAppendedId(ChatsContract.Chats.CONTENT_URI, chatId);
                    Uri messagesUri = Uri.withAppendedPath(chatUri, "messages");
                    getContext().getContentResolver().notifyChange(messagesUri, null);
                }
                break;
            }
            // Updates through a single-message URI send no chat notification, unlike the
            // whole-table case above.
            case URI_MESSAGES_ID: {
                long id = Long.parseLong(uri.getLastPathSegment());
                count = update(MediaDatabase.TABLE_MESSAGES, uri, id, values, selection, selectionArgs);
                break;
            }
            case URI_MESSAGES_NAMES: {
                count = update(MediaDatabase.TABLE_MESSAGES_NAMES, uri, values, selection, selectionArgs);
                break;
            }
            case URI_ACCOUNTS: {
                count = update(MediaDatabase.TABLE_ACCOUNTS, uri, values, selection, selectionArgs);
                break;
            }
            case URI_ACCOUNTS_ID: {
                count = update(MediaDatabase.TABLE_ACCOUNTS, uri, Long.parseLong(uri.getLastPathSegment
                        ()), values, selection, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return count;
    }

    /* (non-Javadoc)
    * @see android.content.ContentProvider#delete(android.net.Uri, java.lang.String, java.lang.String[])
    */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // delete has no case for URI_MESSAGES_NAMES, so those URIs fall to default and throw.
        switch (uriMatcher.match(uri)) {
            case URI_PROFILES: {
                count = delete(MediaDatabase.TABLE_PROFILES, uri, selection, selectionArgs);
                break;
            }
            case URI_PROFILES_ID: {
                long id = Long.parseLong(uri.getLastPathSegment());
                count = delete(MediaDatabase.TABLE_PROFILES, uri, id, selection, selectionArgs);
                break;
            }
            case URI_MESSAGES: {
                count = delete(MediaDatabase.TABLE_MESSAGES, uri, selection, selectionArgs);
                break;
            }
            case URI_MESSAGES_ID: {
                long id = Long.parseLong(uri.getLastPathSegment());
                count = delete(MediaDatabase.TABLE_MESSAGES, uri, id, selection, selectionArgs);
                break;
            }
            case URI_ACCOUNTS: {
                count = delete(MediaDatabase.TABLE_ACCOUNTS, uri, selection, selectionArgs);
                break;
            }
            case URI_ACCOUNTS_ID: {
                count = delete(MediaDatabase.TABLE_ACCOUNTS, uri, Long.parseLong(uri.getLastPathSegment
                        ()), selection, selectionArgs);
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI:" + uri);
        }
        return count;
    }

}
