/*
 * Creates and opens wallet.db, whose one sim_cards table takes its column names from
 * WalletContract.SimCards. WalletProvider builds one instance and runs every query and write
 * through it.
 */
package com.dalmemex.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class WalletDataBase extends SQLiteOpenHelper {

    public static final String TABLE_SIM = "sim_cards";

    /**
     * SQLiteOpenHelper compares this with the version stored in wallet.db: a missing file runs
     * onCreate, and a lower stored version runs onUpgrade.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * sim_number is NOT NULL UNIQUE, so SQLite refuses a second card with the same number or a
     * card with no number; the date and redeem-time columns are INTEGER.
     */
    private final String createTableSql =
            "CREATE TABLE " + TABLE_SIM + "(" +
                    WalletContract.SimCards._ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    WalletContract.SimCards.COUNTRY_CODE + " TEXT ," +
                    WalletContract.SimCards.SIM_NUMBER + " TEXT NOT NULL UNIQUE," +
                    WalletContract.SimCards.CREATE_DATE + " INTEGER," +
                    WalletContract.SimCards.MODIFY_DATE + " INTEGER," +
                    WalletContract.SimCards.REMARK + " TEXT," +
                    WalletContract.SimCards.OPERATOR + " TEXT," +
                    WalletContract.SimCards.SIM_CARD_NAME + " TEXT," +
                    WalletContract.SimCards.PAYMENT_PLAN + " TEXT," +
                    WalletContract.SimCards.LAST_REDEEM_TIME + " INTEGER" +
                    ");";

    public WalletDataBase(Context context) {
        super(context, "wallet.db", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The CREATE runs in a transaction that is rolled back if execSQL throws, because it is
        // then never marked successful.
        sqLiteDatabase.beginTransaction();
        try {
            sqLiteDatabase.execSQL(createTableSql);
            sqLiteDatabase.setTransactionSuccessful();
        } finally {
            sqLiteDatabase.endTransaction();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}
