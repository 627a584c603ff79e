/*
 * Creates and opens the SQLite file news.db, which holds the single news_channel table whose
 * columns come from NewsContract.NewsChannel. NewsProvider builds one instance and sends all its
 * reads and writes through it.
 */
package com.dalmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NewsDatabase extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "news.db";

    /**
     * SQLiteOpenHelper compares this number with the version stored in the file: a new file
     * triggers onCreate, and an older stored version triggers onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_NEWS_CHANNEL = "news_channel";

    /**
     * exchange_id_index is NOT NULL UNIQUE and name is NOT NULL, so SQLite rejects an insert that
     * repeats an existing exchange_id_index or lacks either value.
     */
    private final String createTableSql =
            "CREATE TABLE " +
                    TABLE_NEWS_CHANNEL +
                    " (" +
                    NewsContract.NewsChannel._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    NewsContract.NewsChannel.SUBSCRIBED + " INTEGER DEFAULT 0," +
                    NewsContract.NewsChannel.EXCHANGE_ID + " TEXT," +
                    NewsContract.NewsChannel.EXCHANGE_ID_INDEX + " TEXT NOT NULL UNIQUE," +
                    NewsContract.NewsChannel.TITLE + " TEXT NOT NULL,"
                    + NewsContract.NewsChannel.IMG_URL + " TEXT," +
                    NewsContract.NewsChannel.AVAIL_COUNTRIES + " TEXT," +
                    NewsContract.NewsChannel.DESCRIPTION + " TEXT," +
                    NewsContract.NewsChannel.HASHCODE + " TEXT" +
                    ");";

    public NewsDatabase(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.execSQL(createTableSql);
            // If execSQL throws, the transaction ends without being marked successful and is
            // rolled back.
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }

}
