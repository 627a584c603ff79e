package com.dalmemex.provider.util;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalmemex.util.Log;

/**
 * Debug dump of a table to the log, one line per row.
 */
public final class DbUtils2 {
    private static final String TAG = "DbUtils2";

    private DbUtils2() {
    }

    /**
     * Logs the row count and every row of the table. A missing table is logged, not thrown.
     */
    public static void debug(String table, SQLiteDatabase db) {
        Cursor cursor;
        try {
            cursor = db.query(table, null, null, null, null, null, null);
        } catch (RuntimeException e) {
            Log.w(TAG, "table ", table, ": ", e.getMessage());
            return;
        }
        Log.d(TAG, "table ", table, ": ", cursor.getCount(), " rows");
        while (cursor.moveToNext()) {
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.append(i == 0 ? "" : ", ").append(cursor.getColumnName(i)).append('=')
                        .append(cursor.getType(i) == Cursor.FIELD_TYPE_BLOB ? "<blob>" : cursor.getString(i));
            }
            Log.d(TAG, table, " ", row);
        }
        cursor.close();
    }
}
