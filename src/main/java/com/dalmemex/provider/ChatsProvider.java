/*
 * Serves the chats authority over SQLite tables held by a ChatsDatabase. A static UriMatcher turns
 * each incoming URI into a numeric code, and query, insert, update and delete each switch on that
 * code to pick the table (dictionary, chats, messages, statistics or preferences) and any row
 * filter taken from path segments. onCreate must run first, because it creates the database helper
 * that every other method reads. Changes outside the dictionary table are announced through
 * ContentResolver.notifyChange, and query cursors outside it register notification URIs so
 * observers can requery. Message updates and single-message deletes also notify the chats URI,
 * because the chat-list preview cursor listens there.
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

import com.dalmemex.provider.util.DbUtils2;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.util.List;

/**
 * Content provider for the com.dalmemex.provider.chats authority. Each method dispatches on the code
 * from uriMatcher and throws IllegalArgumentException for a URI it does not handle.
 */
public class ChatsProvider extends BaseContentProvider {

    /**
     * Helper created in onCreate. query reads through getReadableDatabase and the write methods
     * through getWritableDatabase, so none of them may run before onCreate.
     */
    private ChatsDatabase database;

    /**
     * Builds the helper, hands it to the base class through setSQLiteOpenHelper, and dumps the
     * statistics table via DbUtils2.debug. The getReadableDatabase call opens the database at
     * provider start, creating or upgrading it if needed. Returns true so the provider counts as
     * loaded.
     */
    public boolean onCreate() {
        final Context context = getContext();
        this.database = new ChatsDatabase(context);
        setSQLiteOpenHelper(this.database);
        DbUtils2.debug("statistics", database.getReadableDatabase());
        return (true);
    }

    /**
     * No MIME type is reported for any URI; getType returns null.
     */
    @Override
    public String getType(final Uri uri) {
        return (null);
    }

    /**
     * Builds one SQLiteQueryBuilder per case, restricts rows by ids read from path segments, then
     * applies the caller's projection, selection and sort order. Inside merged cases the
     * UriMatcher code is looked up again to tell the cases apart. Unknown codes throw
     * IllegalArgumentException.
     */
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        final ContentResolver contentResolver = this.getContext().getContentResolver();
        final SQLiteDatabase db = this.database.getReadableDatabase();
        Cursor cursor;
        switch (uriMatcher.match(uri)) {
            case 101:
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                // Dictionary cursors get no notification URI, so they do not refresh on their own.
                qb.setTables("dictionary");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            // Chats ................................
            case 111: // All chats
            case 112: // Particular chat
                qb = new SQLiteQueryBuilder();
                qb.setTables("chats");
                // Segment 1 is the numeric id. For chats/42 the segments are [chats, 42], giving
                // the clause _id=42; the # in the matcher pattern means the segment is all digits.
                if(112 == uriMatcher.match(uri)) {
                    qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                }
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) cursor.setNotificationUri(contentResolver, uri);
                break;

            case 113: // Chats joined with their last message (if last_msg_id > 0)
                qb = new SQLiteQueryBuilder();
                // The LEFT JOIN keeps chats whose last_msg_id matches no message, filling the
                // message columns with NULL.
                qb.setTables("chats " +
                                "LEFT JOIN messages ON " +
                                "chats.last_msg_id=messages._id"
                );
                // Keeps a chat when it has no last message yet (last_msg_id below 1) or when the
                // joined row is that message. For example, a chat with last_msg_id 0 comes back
                // once with NULL message columns, and one with last_msg_id 7 comes back joined to
                // message 7.
                qb.appendWhere("( chats.last_msg_id<1 " +
                                "OR chats.last_msg_id=messages._id" +
                                ")"
                );
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                // Registered on Chats.CONTENT_URI rather than the request URI, so the notifyChange
                // calls on that URI made by message updates and deletes below refresh this preview
                // list.
                if (cursor != null) cursor.setNotificationUri(contentResolver, ChatsContract.Chats.CONTENT_URI);
                break;

            // Messages ..............................
            case 121: // Overall: All messages
            case 122: // Overall: Particular message
            case 123: // All messages of a particular chat
            case 124: // A Particular message of a particular chat
                qb = new SQLiteQueryBuilder();
                qb.setTables("messages");
                // For messages/9 the filter is _id=9; for chats/5/messages it is chat_id=5.
                if(122 == uriMatcher.match(uri))
                    qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                else if(123 == uriMatcher.match(uri))
                    qb.appendWhere("chat_id=" + uri.getPathSegments().get(1));
                else if(124 == uriMatcher.match(uri)) {
                    // appendWhere concatenates, so chats/5/messages/9 (segments [chats, 5,
                    // messages, 9]) yields chat_id=5 AND _id=9. The leading space and AND in the
                    // second call keep the clause valid.
                    qb.appendWhere("chat_id=" + uri.getPathSegments().get(1));
                    qb.appendWhere(" AND _id=" + uri.getPathSegments().get(3));
                }
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) cursor.setNotificationUri(contentResolver, uri);
                break;

            // Statistics ..................................
            case 131: // All statistics
            case 132: // Particular statistics
                qb = new SQLiteQueryBuilder();
                qb.setTables("statistics");
                // statistics/3 becomes _id=3; plain statistics has no row filter.
                if(132 == uriMatcher.match(uri)) qb.appendWhere("_id=" + uri.getPathSegments().get(1));
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) cursor.setNotificationUri(contentResolver, uri);
                break;

            // Preference .................................
            case 141: //Preferences
                qb = new SQLiteQueryBuilder();
                qb.setTables("preferences");
                cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
                if (cursor != null) cursor.setNotificationUri(contentResolver, uri);
                break;

            default:throw new IllegalArgumentException("ChatsProvider.query() : Unknown URI " + uri);
        }
        return (cursor);
    }

    /**
     * Inserts into the table chosen by the URI code and returns a URI ending in the new row id.
     * SQLiteDatabase.insert reports failure as -1, and that value is appended as is.
     */
    public Uri insert(final Uri uri, final ContentValues values) {
        final ContentResolver contentResolver = this.getContext().getContentResolver();
        final SQLiteDatabase db = this.database.getWritableDatabase();
        final Uri uriResult;
        long id;
        switch (uriMatcher.match(uri)) {

            // Dictionary ..................................
            case 101:
                // Column checks against REQUIRED_COLUMNS run only when ChatServer.DEBUG is set.
                // Otherwise only the table's own constraints apply.
                if(ChatServer.DEBUG)
                    validateOrThrow(values, "dictionary", ChatsContract.Dictionary.REQUIRED_COLUMNS);
                id = db.insert("dictionary", null, values);
                uriResult = ContentUris.withAppendedId(uri, id);
                break;

            // Chats ..............................
            case 111: // Chats
                if(ChatServer.DEBUG)
                    validateOrThrow(values, "chats", ChatsContract.Chats.REQUIRED_COLUMNS);
                id = db.insert("chats", null, values);
                contentResolver.notifyChange(ChatsContract.Chats.CONTENT_URI, null);
                // The returned URI is built on Chats.CONTENT_URI, not on the request URI.
                uriResult = ContentUris.withAppendedId(ChatsContract.Chats.CONTENT_URI, id);
                break;

            case 114: // Chat id
                // getChatId resolves the values to a chat row id. Observers are notified only when
                // isNewChatId returns true for that id.
                id = this.database.getChatId(db, values);
                uriResult = ContentUris.withAppendedId(ChatsContract.Chats.CONTENT_URI, id);
                if (this.database.isNewChatId(id))
                    contentResolver.notifyChange(uriResult, null);
                break;

            // Messages .............................
            case 121: // Messages
				if(ChatServer.DEBUG)
					validateOrThrow(values, "messages", ChatsContract.Messages.REQUIRED_COLUMNS);
                // Save message in own database.
                id = db.insert("messages", null, values);
                // Only a successful insert updates the chat's recent-message data and sends
                // notifications.
                if(-1 != id) {
                    // chat_id, origin and status must be present here, because each is unboxed to
                    // a primitive.
                    final long chatId = values.getAsLong("chat_id");
                    // A message counts as incoming only when origin is 2 and status is 1. The flag
                    // goes to updateRecentMessage as 1 or 0, along with the current time in
                    // milliseconds.
                    final boolean isIncoming = (2 == values.getAsInteger("origin")) &&
                            (1 == values.getAsInteger("status"));
                    final long now = System.currentTimeMillis();
                    this.database.updateRecentMessage(db, chatId, id, isIncoming ? 1 : 0, now);
                    // Notify chat that it has a new message.
                    contentResolver.notifyChange(ChatsContract.Messages.getContentUri(chatId, "insert"), null);
                    // Notify list that message was inserted.

                    contentResolver.notifyChange(uri, null);
                }
                // A failed insert still returns a URI, with -1 appended, e.g. messages/-1.
                uriResult = ContentUris.withAppendedId(uri, id);
                break;

            // Statistics ...................................
            case 131: // Statistics
                if(ChatServer.DEBUG)
                    validateOrThrow(values, "statistics", ChatsContract.Statistics.REQUIRED_COLUMNS);
                id = db.insert("statistics", null, values);
                // Notifies unconditionally, even when insert returned -1.
                contentResolver.notifyChange(uri, null);
                uriResult = ContentUris.withAppendedId(uri, id);
                break;

            // Preferences ...................................
            case 141: //Preferences
                if(ChatServer.DEBUG)
                    validateOrThrow(values, "preferences", ChatsContract.Preferences.REQUIRED_COLUMNS);
                id = db.insert("preferences", null, values);
                // Both the notification and the result URI use Preferences.CONTENT_URI rather than
                // the request URI.
                contentResolver.notifyChange(ChatsContract.Preferences.CONTENT_URI, null);
                uriResult = ContentUris.withAppendedId(ChatsContract.Preferences.CONTENT_URI, id);
                break;

            default:throw new IllegalArgumentException("ChatsProvider.insert() : Unknown URI " + uri);
        }
        return (uriResult);
    }

    /**
     * Applies values either to rows picked by the caller's selection or, for single-row URIs, to
     * the row whose _id is the last path segment, in which case the caller's selection and
     * arguments are ignored. Observers are notified only when at least one row changed. Codes 101,
     * 113, 114 and 123 fall to the default and throw.
     */
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        final ContentResolver contentResolver = this.getContext().getContentResolver();
        final SQLiteDatabase db = this.database.getWritableDatabase();
        int affected;

        switch (uriMatcher.match(uri)) {
            case 111: // Chats with conditions
                affected = db.update("chats", values, selection, selectionArgs);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            case 112: // Particular Chat
                // For chats/42 the last segment is 42. A digit string too long for a long would
                // make Long.parseLong throw NumberFormatException.
                affected = db.update("chats", values, "_id=" + Long.parseLong(uri.getLastPathSegment()), null);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            case 121: // Messages
                affected = db.update("messages", values, selection, selectionArgs);
                if(affected > 0) {
                    // Also notifies the chats URI, where the preview cursor from query code 113
                    // listens, so chat rows showing a last message can refresh.
                    contentResolver.notifyChange(ChatsContract.Chats.CONTENT_URI, null);
                    contentResolver.notifyChange(uri, null);
                }
                break;

            case 122:
            case 124: // Particular message
                // For code 124 the last segment is the message id, so chats/5/messages/9 updates
                // _id=9 without checking chat_id.
                affected = db.update("messages", values,
                        "_id=" + Long.parseLong(uri.getLastPathSegment()),
                        null
                );
                if(affected > 0) {
                    contentResolver.notifyChange(ChatsContract.Chats.CONTENT_URI, null);
                    contentResolver.notifyChange(uri, null);
                }
                break;

            case 131: // Statistics
                affected = db.update("statistics", values, selection, selectionArgs);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            case 132: // Particular Statistics
                affected = db.update("statistics", values, "_id=" + Long.parseLong(uri.getLastPathSegment()), null);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            // Preferences ................................
            case 141: //Preferences
                affected = db.update("preferences", values, selection, selectionArgs);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            default:throw new IllegalArgumentException("ChatsProvider.update() : Unknown URI " + uri);
        }
        return (affected);
    }

    /**
     * Deletes either by the caller's selection or by the id in the last path segment. Returns the
     * row count and notifies only when it is above zero.
     */
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final ContentResolver contentResolver = this.getContext().getContentResolver();
        final SQLiteDatabase db = this.database.getWritableDatabase();
        int affected;

        switch (uriMatcher.match(uri)) {
            // Chats ...................................
            case 111: // All chats
                affected = db.delete("chats", selection, selectionArgs);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            case 112: // Particular chat
                affected = db.delete("chats", "_id=" + Long.parseLong(uri.getLastPathSegment()), null);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            // Messages ...................................
            case 121: // All messages of all chats
                affected = db.delete("messages", selection, selectionArgs);
                // Unlike the single-message deletes, this one notifies only the request URI, not
                // the chats URI.
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            case 122: // Particular message of all chats
                affected = db.delete("messages", "_id=" + Long.parseLong(uri.getLastPathSegment()), null);
                if(affected > 0) {
                    contentResolver.notifyChange(ChatsContract.Chats.CONTENT_URI, null);
                    contentResolver.notifyChange(uri, null);
                }
                break;

            case 124: // Particular message of a particular chat
                // Logs the path and each segment before deleting.
                Log.d("ChatsProvider", uri.getPath());
                List<String> segments = uri.getPathSegments();
                for(String segment : segments){
                    Log.e("ChatsProvider", "segments:",  segment);
                }

                // The message id is the last segment and the chat id is segment 1. For
                // chats/5/messages/9, the row _id=9 is deleted and chat 5 is passed to
                // updateRecentMessage.
                affected = db.delete("messages", "_id=" + Long.parseLong(uri.getLastPathSegment()), null);
                if(affected > 0) {
                    final long chatId = Long.parseLong(segments.get(1));
                    // Runs only after a row was actually removed. It passes -1, -1 and 0 where
                    // insert passes the message id, the incoming flag and the time.
                    this.database.updateRecentMessage(db, chatId, -1, -1, 0);
                    contentResolver.notifyChange(ChatsContract.Chats.CONTENT_URI, null);
                    contentResolver.notifyChange(uri, null);
                }
                break;

            // Statistics ................................
            case 131:
                affected = db.delete("statistics", selection, selectionArgs);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            case 132:
                affected = db.delete("statistics", "_id=" + Long.parseLong(uri.getLastPathSegment()), null);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            // Prefences ...................................
            case 141:
                affected = db.delete("preferences", selection, selectionArgs);
                if(affected > 0) contentResolver.notifyChange(uri, null);
                break;

            default:throw new IllegalArgumentException("ChatsProvider.delete() : Unknown URI " + uri);
        }
        return (affected);
    }

    /**
     * Shared by every instance and filled once in the static block. Codes group by table in tens:
     * 101 dictionary, 111 to 114 chats, 121 to 124 messages, 131 and 132 statistics, 141
     * preferences.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(ChatsContract.AUTHORITY, "dictionary", 101);

        uriMatcher.addURI(ChatsContract.AUTHORITY, "chats", 111); // All chats
        uriMatcher.addURI(ChatsContract.AUTHORITY, "chats/#", 112); // Particular chat
        // The literal paths preview and uuid do not clash with chats/#, because # matches only
        // digits.
        uriMatcher.addURI(ChatsContract.AUTHORITY, "chats/preview", 113); // For chats list...
        uriMatcher.addURI(ChatsContract.AUTHORITY, "chats/uuid", 114); // For particular chat identified by it's uuid

        // Two paths share code 121, so both reach the same messages cases; insert and update
        // notify whichever URI was used.
        uriMatcher.addURI(ChatsContract.AUTHORITY, "chats.history", 121); // All Messages of all chats
        uriMatcher.addURI(ChatsContract.AUTHORITY, "messages", 121); // All Messages of all chats
        uriMatcher.addURI(ChatsContract.AUTHORITY, "messages/#", 122); // Particular message
        uriMatcher.addURI(ChatsContract.AUTHORITY, "chats/#/messages", 123); // All Messages of a particular chat
        uriMatcher.addURI(ChatsContract.AUTHORITY, "chats/#/messages/#", 124); // Particular messages of a particular chat

        uriMatcher.addURI(ChatsContract.AUTHORITY, "preferences", 141); //preferences

        uriMatcher.addURI(ChatsContract.AUTHORITY, "statistics", 131); //statistics
        uriMatcher.addURI(ChatsContract.AUTHORITY, "statistics/#", 132); //particular statistics
    }
}
