package com.dalmemex.provider.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Single-value lookups over the app's content providers, shared by the *Utils classes.
 */
public class DatabaseUtils {
	public static final String[] PROJECTION_ID = { "_id" };

	/** The column of the first row whose keyColumn equals key; null when there is none. */
	public static String getString(Context context, Uri uri, String column, String keyColumn, Object key) {
		Cursor cursor = context.getContentResolver().query(uri, new String[] { column }, keyColumn + "=?", new String[] { String.valueOf(key) }, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** The _id of the first row whose keyColumn equals key; -1 when there is none. */
	public static long getRowId(Context context, Uri uri, String keyColumn, String key) {
		Cursor cursor = context.getContentResolver().query(uri, PROJECTION_ID, keyColumn + "=?", new String[] { key }, null);
		if (cursor == null) {
			return -1;
		}
		try {
			return cursor.moveToFirst() ? cursor.getLong(0) : -1;
		} finally {
			cursor.close();
		}
	}
}
