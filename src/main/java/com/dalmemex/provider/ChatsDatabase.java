/*
 * Manages an SQLite chat store through SQLiteOpenHelper. On creation it builds five tables in one
 * transaction, and on upgrade it rebuilds or extends older schemas. getChatId looks up a chat row
 * by jid, or inserts one with zeroed counters plus a system start message. Each start message goes
 * through updateRecentMessage, which recomputes the chat's message count and last message id from
 * the messages table. The lastCreatedChatId field keeps the id created by the latest getChatId
 * call, so isNewChatId can report it afterwards. deleteChat removes a chat's messages and its row
 * together.
 */
package com.dalmemex.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.text.TextUtils;

import com.dalmemex.provider.util.DatabaseUtils;
import com.dalmemex.provider.util.DictionaryUtils;
import com.dalmemex.util.Log;

public class ChatsDatabase
    extends SQLiteOpenHelper {

    private static final String TAG = "ChatsDatabase";

    public static final String DATABASE_NAME = "chats.db";
    /**
     * onUpgrade handles old versions 1 through 6; any other old version falls to the default
     * branch and changes nothing.
     */
    private static final int DATABASE_VERSION = 7;
	
	public static final String TABLE_CHATS = "chats";
    public static final String TABLE_MESSAGES = "messages";
    public static final String TABLE_DICTIONARY = "dictionary";
    public static final String TABLE_PREFERENCES = "preferences";
    public static final String TABLE_STATISTICS = "statistics";

    private final String dictionaryTableSql;
    private final String chatsTableSql;
    private final String messagesTableSql;
    private final String preferencesTableSql;
    private final String statisticsTableSql;

    /**
     * Holds -1 when the latest getChatId call with a usable jid and type found an existing chat.
     * Otherwise it holds the result of that call's insert.
     */
    private long lastCreatedChatId;

    
    public ChatsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        
        dictionaryTableSql = "CREATE TABLE " + TABLE_DICTIONARY + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "word TEXT NOT NULL UNIQUE"
                + ");";
        
        chatsTableSql = "CREATE TABLE " + TABLE_CHATS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "jid TEXT NOT NULL UNIQUE,"
                + "type INTEGER NOT NULL,"
                + "message_count INTEGER NOT NULL,"
                + "unread_count INTEGER NOT NULL,"
                + "last_msg_id INTEGER,"
                + "last_update INTEGER,"
                + "unsent_text TEXT,"
                + "chat_config TEXT" 
                + ");";
        
        messagesTableSql = "CREATE TABLE " + TABLE_MESSAGES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "chat_id INTEGER NOT NULL,"
                + "origin INTEGER NOT NULL,"
                + "from_jid_id INTEGER NOT NULL,"
                + "from_jid_domain_id INTEGER NOT NULL,"
                + "to_jid_id INTEGER NOT NULL,"
                + "to_jid_domain_id INTEGER NOT NULL,"
                + "group_uuid_id INTEGER NOT NULL,"
                + "status INTEGER NOT NULL,"
                + "sent_time INTEGER,"
                + "received_time INTEGER,"
                + "receipt_server_time INTEGER,"
                + "receipt_device_time INTEGER,"
                + "stanza_id TEXT,"
                + "packet_id TEXT,"
                + "body_type INTEGER,"
                + "body_text TEXT,"
                + "body_media_id INTEGER,"
                + "body_res_id INTEGER,"
                + "description TEXT, "
                + "remaining_time INTEGER, "
                + "start_reading_time INTEGER, "
                + "additional_info TEXT, "
                + "recycled INTEGER DEFAULT 0,"
                + "comic_bubble_color INTEGER,"
                + "comic_avatar TEXT,"
                + "layout_type INTEGER" 
                + ");";
        
        preferencesTableSql = "CREATE TABLE " + TABLE_PREFERENCES + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_uuid TEXT NOT NULL,"
                + "subject_uuid TEXT NOT NULL,"
                + "last_update INTEGER,"
                + "last_join_date INTEGER"
                + ");";
        
        statisticsTableSql = "CREATE TABLE " + TABLE_STATISTICS + " ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + "account_uuid TEXT NOT NULL,"
                + "type INTEGER NOT NULL,"
                + "sent_count INTEGER,"
                + "sent_size INTEGER,"
                + "received_count INTEGER,"
                + "received_size INTEGER"
                + ");";
        
        lastCreatedChatId = -1;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Wrapping all five CREATE statements in one transaction means a failure part way leaves
        // no tables behind, because endTransaction rolls back when setTransactionSuccessful was
        // not reached.
        db.beginTransaction();
		try {
			// Only the chats table statement is logged, although all five run.
			Log.d(TAG, "--> " + chatsTableSql);
			db.execSQL(dictionaryTableSql);
			db.execSQL(chatsTableSql);
			db.execSQL(messagesTableSql);
			db.execSQL(preferencesTableSql);
			db.execSQL(statisticsTableSql);
			db.setTransactionSuccessful();

		} finally {
			db.endTransaction();
		}
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        switch (oldVersion) {
        
        case 1:
        case 2:
        case 3:
        case 4:
            // Old versions 1 to 4 drop chats, messages and dictionary and recreate them from the
            // current SQL, so their rows are lost; preferences and statistics are not touched
            // here.
            db.execSQL("DROP TABLE IF EXISTS " + ChatsDatabase.TABLE_CHATS);
            db.execSQL("DROP TABLE IF EXISTS " + ChatsDatabase.TABLE_MESSAGES);
            db.execSQL("DROP TABLE IF EXISTS " + ChatsDatabase.TABLE_DICTIONARY);
            db.execSQL(chatsTableSql);
            db.execSQL(messagesTableSql);
            db.execSQL(dictionaryTableSql);
            break;
        case 5:
            // upgrade from v5: adds chat_config to chats, comic_bubble_color & comic_avatar to messages
            db.execSQL("ALTER TABLE " + ChatsDatabase.TABLE_CHATS + " ADD 'chat_config' TEXT");
            db.execSQL("ALTER TABLE " + ChatsDatabase.TABLE_MESSAGES + " ADD 'comic_bubble_color' INTEGER");
            // Gives every existing message a bubble color. In SQLite the sign of % follows the
            // dividend, so RANDOM()%11 is in -10..10, +1 gives -9..11 and abs gives 0..11; for
            // example -4 becomes -3, then 3.
            db.execSQL("UPDATE " + ChatsDatabase.TABLE_MESSAGES + " SET " +
                       "comic_bubble_color = " + "abs(RANDOM()%(11-0)+1)");
            db.execSQL("ALTER TABLE " + ChatsDatabase.TABLE_MESSAGES + " ADD 'comic_avatar' TEXT");
            // falls through to the v6 upgrade
        case 6:
            // upgrade from v6: adds layout_type to messages
            db.execSQL("ALTER TABLE " + ChatsDatabase.TABLE_MESSAGES + " ADD 'layout_type' INTEGER");
            break;
        default:
            break;
        }
    }
    
    public boolean isNewChatId(long chat_id) {
        // The chat_id > 0 test keeps -1 from matching the reset value of lastCreatedChatId. The
        // answer reflects only the latest getChatId call.
        return ((chat_id > 0) && (lastCreatedChatId == chat_id));
    }
    
    /**
     * Returns the existing chat id for the jid, the newly inserted id, or -1. It returns -1
     * without touching lastCreatedChatId when jid is empty or type is absent. The caller's values
     * are changed: counters and last_update are added before the insert.
     */
    public long getChatId(SQLiteDatabase db, ContentValues values) {
        long chat_id = -1;

        String jid = values.getAsString("jid");
        Integer chat_type = values.getAsInteger("type");
        if (!TextUtils.isEmpty(jid) && chat_type != null) {
            lastCreatedChatId = -1;
            
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_CHATS);
            final Cursor cursor = qb.query(db, DatabaseUtils.PROJECTION_ID,
                    "jid=?", new String[] { jid }, null,
                    null, null);
            if (cursor != null) {
                // An empty cursor yields -1, which sends the code into the insert branch below.
                chat_id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
                cursor.close();
            }
            if (chat_id < 1) {
                long now = System.currentTimeMillis();
                
                values.put("message_count", 0);
                values.put("unread_count", 0);
                values.put("last_msg_id", 0);
                values.put("last_update", now);
                 
                // SQLiteDatabase.insert returns -1 on failure. In that case no start message is
                // written and lastCreatedChatId ends as -1, so isNewChatId stays false.
                chat_id = db.insert(TABLE_CHATS, null, values);
                if ((chat_id > 0) && values.containsKey("type")) {
                        
                    // before exiting, insert initial message (if any) in parent chat
                    switch (values.getAsInteger("type")) {
                    // Single user and subscription chats record the jid as sender. Group chats use
                    // insertChatStartMessage, which records the name as recipient and group.
                    case ChatsContract.Chats.TYPE_SINGLE_USER_CHAT:
                        insertJidMessage(db, chat_id, jid, ChatsContract.Messages.TYPE_START_SINGLE_CHAT, now);
                        break;
                    case ChatsContract.Chats.TYPE_MULTIPLE_USERS_CHAT:
                        insertChatStartMessage(db, chat_id, values.getAsString("jid"), now);
                        break;
                    case ChatsContract.Chats.TYPE_SUBSCRIPTION_CHAT:
                        insertJidMessage(db, chat_id, jid, ChatsContract.Messages.TYPE_START_SUBSCRIPTION_CHAT, now);
                        break;
                    default:
                        break;
                    }
                }
                lastCreatedChatId = chat_id;
            }
        }
        
        return chat_id;
    }
    
    /**
     * Writes the system message that marks group creation. The chat name's dictionary id, found or
     * created by DictionaryUtils, fills to_jid_id, to_jid_domain_id and group_uuid_id, while the
     * sender fields are -1. The message is stored as already read.
     */
    private void insertChatStartMessage(SQLiteDatabase db, long chat_id, String chat_name, long now) {
        long chat_name_id = DictionaryUtils.getIdOrCreate(db, chat_name);
        ContentValues msg_values = new ContentValues();
        msg_values.put("chat_id", chat_id);
        msg_values.put("origin", ChatsContract.Messages.ORIGIN_SYSTEM);
        msg_values.put("from_jid_id", -1);
        msg_values.put("from_jid_domain_id", -1);
        msg_values.put("to_jid_id", chat_name_id);
        msg_values.put("to_jid_domain_id", chat_name_id);
        msg_values.put("group_uuid_id", chat_name_id);
        msg_values.put("status", ChatsContract.Messages.STATUS_READ);
        msg_values.put("sent_time", now);
        msg_values.put("received_time", now);
        msg_values.put("body_type", ChatsContract.Messages.TYPE_GROUP_CREATED);
        msg_values.put("body_text", (String)null);
        msg_values.put("body_media_id", -1);
        msg_values.put("body_res_id", -1);
        db.insert(TABLE_MESSAGES, null, msg_values);
        // An unread delta of 0 keeps the chat's unread counter as it was. The call still makes
        // last_msg_id point at the message just inserted and sets message_count to 1 for a new
        // chat.
        updateRecentMessage(db, chat_id, -1L, 0, now);
    }
    
    /**
     * Writes a read system message whose body_type is the given command and whose sender is the
     * jid's dictionary id. The recipient and group fields are left at -1.
     */
    private void insertJidMessage(SQLiteDatabase db, long chat_id, String jid, int command, long now) {
        long jid_id = DictionaryUtils.getIdOrCreate(db, jid);
        ContentValues msg_values = new ContentValues();
        msg_values.put("chat_id", chat_id);
        msg_values.put("origin", ChatsContract.Messages.ORIGIN_SYSTEM);
        msg_values.put("from_jid_id", jid_id);
        msg_values.put("from_jid_domain_id", -1);
        msg_values.put("to_jid_id", -1);
        msg_values.put("to_jid_domain_id", -1);
        msg_values.put("group_uuid_id", -1);
        msg_values.put("status", ChatsContract.Messages.STATUS_READ);
        msg_values.put("sent_time", now);
        msg_values.put("received_time", now);
        msg_values.put("body_type", command);
        msg_values.put("body_text", (String)null);
        msg_values.put("body_media_id", -1);
        msg_values.put("body_res_id", -1);
        db.insert(TABLE_MESSAGES, null, msg_values);
        updateRecentMessage(db, chat_id, -1L, 0, now);
    }
    
    /**
     * Opens its own writable database instead of taking one from the caller. Messages are deleted
     * before the chat row in the same transaction. On SQLException the rollback keeps both tables
     * intact and the method returns false.
     */
    public boolean deleteChat(long chat_id) {
        boolean result = true;
        String args[] = new String[] { Long.toString(chat_id) };
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLE_MESSAGES, "chat_id=?", args);
            db.delete(TABLE_CHATS, "_id=?", args);
            db.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.e(TAG, "Error deleteing chat", e.toString());
            Log.e(TAG, "Error: unable to delete chat with ID=", chat_id);
            result = false;
        } finally {
            db.endTransaction();
        }

        return result;
    }
	
	 /**
	  * Recomputes a chat's summary columns from the messages table rather than adjusting them step
	  * by step. message_count becomes the number of that chat's message rows and last_msg_id the
	  * highest _id among them, or -1 when there are none. unread_count adds the delta to the
	  * stored value; for example 3 with delta 2 becomes 5, and any negative delta gives 0. A
	  * newDate of 0 or less leaves last_update unchanged. It returns chat_id, or -1 when chat_id
	  * is below 1 or no chat row was updated.
	  */
	 public long updateRecentMessage(SQLiteDatabase db, long chat_id, long msg_id, int unread_delta_msg, long newDate) {
        if (chat_id < 1) {
            chat_id = -1;
        }
        else {
            long recent_msg_id = -1;
            int msg_count = 0;
            int unread_count = 0;
            
            String selection = "chat_id=" + chat_id;
            // Ordering by _id descending puts the newest message first, so moveToFirst reads the
            // last id while getCount still counts every row.
            Cursor msg_cursor = db.query(TABLE_MESSAGES, DatabaseUtils.PROJECTION_ID, selection, null, null, null, "_id DESC", null);
            if (msg_cursor != null) {
                recent_msg_id = msg_cursor.moveToFirst() ? msg_cursor.getLong(0) : -1;
                msg_count = msg_cursor.getCount();
                msg_cursor.close();
            }
            
            String query = "select unread_count from "+TABLE_CHATS+" where _id ="+chat_id;
            Cursor cursor = db.rawQuery(query, null);
            if (cursor != null) {
            	// A missing chat row reads as 0 unread. The update below then matches nothing, and
            	// the method returns -1.
            	unread_count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
                cursor.close();
            }
            
            ContentValues chat_values = new ContentValues();
            chat_values.put("message_count", msg_count);
            // a negative delta resets the unread counter
            unread_count = unread_delta_msg < 0 ? 0 : unread_count + unread_delta_msg; 
            chat_values.put("unread_count", unread_count);
            chat_values.put("last_msg_id", recent_msg_id);
            if (newDate > 0) {
                chat_values.put("last_update", newDate);
            }
            selection = "_id =" + chat_id;
            if (db.update(TABLE_CHATS, chat_values, selection, null) <= 0) {
                chat_id = -1;
            }
        }
        
        return chat_id;
    }

}
