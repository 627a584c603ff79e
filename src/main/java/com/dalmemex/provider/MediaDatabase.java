/*
 * Creates the SQLite file behind the media provider and adds one lookup helper for message media
 * rows. onCreate builds four tables inside one transaction. getMessageMediaId finds or creates a
 * messages row by message_id and records in lastMessageMediaId whether it had to insert.
 * isNewMessageMediaId reads that field, so it only reflects the most recent getMessageMediaId call
 * on the same instance.
 */
package com.dalmemex.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.dalmemex.provider.MediaContract.AccountMedia;
import com.dalmemex.provider.MediaContract.MessageMedia;
import com.dalmemex.provider.MediaContract.MessageMediaNames;
import com.dalmemex.provider.MediaContract.ProfileMedia;
import com.dalmemex.provider.util.DatabaseUtils;

public class MediaDatabase extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "media.db";
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_ACCOUNTS = "accounts";
    public static final String TABLE_PROFILES = "profiles";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_MESSAGES_NAMES = "messages_names";

    /**
     * uuid is NOT NULL here, while the profiles table below leaves it nullable.
     */
    private final String accountsTableSql = "CREATE TABLE "+ TABLE_ACCOUNTS +" ("
            + AccountMedia._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + AccountMedia.UUID+" TEXT NOT NULL,"
            + AccountMedia.PIC_TN_BIN+" BLOB,"
            + AccountMedia.PIC_FILE_BIN+" BLOB"
            +");";

    private final String profilesTableSql = "CREATE TABLE "+ TABLE_PROFILES +" ("
            + ProfileMedia._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + ProfileMedia.UUID+" TEXT,"
            + ProfileMedia.PIC_TN_BIN+" BLOB"
            +");";

    private final String messagesTableSql = "CREATE TABLE "+ TABLE_MESSAGES +" ("
            + MessageMedia._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            + MessageMedia.CHAT_ID+" INTEGER NOT NULL,"
            + MessageMedia.MESSAGE_ID+" INTEGER,"
            + MessageMedia.MIME_TYPE+" TEXT,"
            + MessageMedia.FILE_SIZE+" INTEGER,"
            + MessageMedia.DURATION+" INTEGER,"
            + MessageMedia.REMOTE_URL+" TEXT,"
            + MessageMedia.LOCAL_FILE_DIR+" TEXT,"
            + MessageMedia.LOCAL_FILE_NAME+" TEXT,"
            + MessageMedia.LOCAL_PREVIEW_BIN+" BLOB"
            + ");";

    /**
     * Holds -1 when the last getMessageMediaId call found an existing row, and otherwise the value
     * returned by that call's insert.
     */
    private long lastMessageMediaId = -1;

    public MediaDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /* (non-Javadoc)
    * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
    */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Running all four CREATE statements in one transaction means a failure leaves no partial
        // schema; without setTransactionSuccessful the endTransaction in finally rolls every table
        // back.
        db.beginTransaction();
        try {
            db.execSQL(accountsTableSql);
            db.execSQL(profilesTableSql);
            db.execSQL(messagesTableSql);
            db.execSQL("CREATE TABLE "+TABLE_MESSAGES_NAMES+" ("
                    + MessageMediaNames._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MessageMediaNames.PREFIX + " TEXT NOT NULL UNIQUE,"+
                    MessageMediaNames.SERIAL + " INTEGER NOT NULL" +
                    " );");
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /* (non-Javadoc)
    * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
    */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every oldVersion falls to default, so an upgrade leaves the schema unchanged.
        switch (oldVersion) {
            default:
                break;
        }
    }

    protected long getMessageMediaId(long messageId) {
        // Cleared first so that a lookup which finds a row leaves -1, not the id from an earlier
        // call.
        lastMessageMediaId = -1;

        long key = -1;
        SQLiteDatabase db = this.getWritableDatabase();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(TABLE_MESSAGES);

        // messageId is a long, so concatenating it into the where clause yields a plain numeric
        // comparison such as "message_id=42". Only the first matching row is read, since the
        // column has no UNIQUE constraint.
        Cursor c = qb.query(db, DatabaseUtils.PROJECTION_ID, MessageMedia.MESSAGE_ID + "=" + messageId, null, null, null, null);
        if (c != null) {
            if (c.moveToFirst()) key = c.getLong(c.getColumnIndex(MessageMedia._ID));
            c.close();
        }
        // AUTOINCREMENT ids start at 1, so a key below 1 means no row was found. db.insert reports
        // a rejected row as -1, and that value is then both returned and stored.
        if (key<1) {
            ContentValues cv = new ContentValues();
            cv.put(MessageMedia.MESSAGE_ID, messageId);
            key = db.insert(TABLE_MESSAGES, null, cv);
            lastMessageMediaId = key;
        }
        return key;
    }

    protected boolean isNewMessageMediaId(long messageId) {
        // Example: if getMessageMediaId just inserted and returned 7, an argument of 7 gives true;
        // after a lookup hit the field is -1, so every argument gives false.
        return messageId > 0 && lastMessageMediaId == messageId;
    }

}
