package com.dalmemex.provider.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Single-value reads and change-only writes through a ContentResolver, shared by the *Utils
 * classes. A missing row reads as null or -1.
 */
public class DatabaseUtils {
    public static final String[] PROJECTION_ID = { BaseColumns._ID };

    /**
     * Called by the list form of setTextIfNotEquals with the names of the changed columns, before
     * the update; it may add values and returns the ones to write.
     */
    public interface DBUpdateOptionalCallBack {
        ContentValues onDBColumnUpdate(List<String> columnNames, ContentValues cv);
    }

    protected DatabaseUtils() {
    }

    /**
     * _id of the first row whose column equals value, or -1.
     */
    public static long getRowId(Context context, Uri uri, String column, String value) {
        long id = -1;
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION_ID, column + "=?", new String[] { value }, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        return id;
    }

    public static String getString(Context context, Uri uri, String column, String whereColumn, Object whereValue) {
        Cursor cursor = queryValue(context, uri, column, whereColumn, whereValue);
        String value = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            }
            cursor.close();
        }
        return value;
    }

    public static long getLong(Context context, Uri uri, String column, String whereColumn, Object whereValue) {
        Cursor cursor = queryValue(context, uri, column, whereColumn, whereValue);
        long value = -1;
        if (cursor != null) {
            if (cursor.moveToFirst() && !cursor.isNull(0)) {
                value = cursor.getLong(0);
            }
            cursor.close();
        }
        return value;
    }

    public static int getInt(Context context, Uri uri, String column, String whereColumn, Object whereValue) {
        return (int) getLong(context, uri, column, whereColumn, whereValue);
    }

    /**
     * Reads the column of the row with this _id.
     */
    public static long getLong(Context context, Uri uri, String column, long id) {
        return getLong(context, uri, column, BaseColumns._ID, id);
    }

    public static int getInt(Context context, Uri uri, String column, long id) {
        return getInt(context, uri, column, BaseColumns._ID, id);
    }

    private static Cursor queryValue(Context context, Uri uri, String column, String whereColumn, Object whereValue) {
        if (whereValue == null) {
            return null;
        }
        return context.getContentResolver().query(uri, new String[] { column }, whereColumn + "=?",
                new String[] { String.valueOf(whereValue) }, null);
    }

    /**
     * True when the new text differs from the stored one; null and "" differ.
     */
    public static boolean needUpdateText(String oldValue, String newValue) {
        return !TextUtils.equals(oldValue, newValue);
    }

    /**
     * Writes value into the column of row _id only when it differs; true when a row was changed.
     */
    public static boolean setTextIfNotEquals(Context context, Uri uri, long id, String column, String value) {
        if (id < 1 || !needUpdateText(getString(context, uri, column, BaseColumns._ID, id), value)) {
            return false;
        }
        ContentValues cv = new ContentValues();
        cv.put(column, value);
        return context.getContentResolver().update(uri, cv, BaseColumns._ID + "=" + id, null) > 0;
    }

    /**
     * columns and values are paired by position. Only the columns whose text differs are written,
     * with what the callback adds; returns their names, or an empty list when nothing was written.
     */
    public static List<String> setTextIfNotEquals(Context context, Uri uri, long id, List<String> columns,
            List<?> values, DBUpdateOptionalCallBack callBack) {
        List<String> changed = new ArrayList<String>();
        if (id < 1) {
            return changed;
        }
        Cursor cursor = context.getContentResolver().query(uri, columns.toArray(new String[columns.size()]),
                BaseColumns._ID + "=" + id, null, null);
        if (cursor == null) {
            return changed;
        }
        ContentValues cv = new ContentValues();
        if (cursor.moveToFirst()) {
            for (int i = 0; i < columns.size(); i++) {
                Object value = values.get(i);
                String text = value == null ? null : value.toString();
                if (needUpdateText(cursor.getString(i), text)) {
                    changed.add(columns.get(i));
                    cv.put(columns.get(i), text);
                }
            }
        }
        cursor.close();
        if (!changed.isEmpty()) {
            if (callBack != null) {
                cv = callBack.onDBColumnUpdate(changed, cv);
            }
            if (context.getContentResolver().update(uri, cv, BaseColumns._ID + "=" + id, null) <= 0) {
                changed.clear();
            }
        }
        return changed;
    }

    /**
     * Deletes every row of the named tables in one transaction and closes the helper.
     */
    public static void clearTablet(SQLiteOpenHelper helper, String[] tables) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (String table : tables) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            helper.close();
        }
    }
}
