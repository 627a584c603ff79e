package com.dalmemex.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.List;

/**
 * Shared helpers for table-backed providers. A subclass must call setSQLiteOpenHelper before any
 * query, insert, update or delete, or those calls throw NullPointerException.
 */
public abstract class BaseContentProvider extends ContentProvider {
	private SQLiteOpenHelper databaseHelper;
	
	protected void setSQLiteOpenHelper(SQLiteOpenHelper helper) {
		databaseHelper = helper;
	}
	
	protected Cursor query(String tableName, Uri contentUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);
		
		SQLiteDatabase db = databaseHelper.getReadableDatabase(); // TODO: figure out what kind of error handling would be nice to have here. Nested? How?
		Cursor result = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		if (result != null) {
			// Registering the notification URI lets the notifyChange calls in the write helpers
			// refresh cursors opened here.
			result.setNotificationUri(getContext().getContentResolver(), contentUri);
		}
		
		return result;
	}
	
	protected Cursor query(String tableName, Uri contentUri, long id, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(tableName);
		// The id is a long, so it is concatenated as digits; appendWhere is ANDed with the
		// caller's selection.
		queryBuilder.appendWhere(BaseColumns._ID + "=" + id);
		
		SQLiteDatabase db = databaseHelper.getReadableDatabase(); // TODO: figure out what kind of error handling would be nice to have here. Nested? How?
		Cursor result = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		if (result != null) {
			result.setNotificationUri(getContext().getContentResolver(), contentUri);
		}
		
		return result;
	}
	
	protected Uri insert(String tableName, Uri contentUri, ContentValues values) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); // TODO: figure out what kind of error handling would be nice to have here. Nested? How?
		
		long id = db.insert(tableName, null, values);
		if (id == -1) {
			return null;
		}
		getContext().getContentResolver().notifyChange(contentUri, null);

		return ContentUris.withAppendedId(contentUri, id);
	}
	
	protected int update(String tableName, Uri contentUri, ContentValues values, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); // TODO: figure out what kind of error handling would be nice to have here. Nested? How?

		int updateCount = db.update(tableName, values, where, whereArgs);
		if (updateCount > 0) {
			getContext().getContentResolver().notifyChange(contentUri, null);
		}

		return updateCount;
	}
	
	/**
	 * The caller's where is wrapped in parentheses, so an OR inside it cannot widen the match past
	 * this id; for id 5 and "a=1 OR b=2" the clause is "_id=5 AND (a=1 OR b=2)". whereArgs bind
	 * only to placeholders in the caller's part.
	 */
	protected int update(String tableName, Uri contentUri, long id, ContentValues values, String where, String[] whereArgs) {
		where = BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); // TODO: figure out what kind of error handling would be nice to have here. Nested? How?

		int updateCount = db.update(tableName, values, where, whereArgs);
		if (updateCount > 0) {
			// Both the collection URI (last segment dropped) and the row URI are notified, so list
			// cursors and single-row cursors both refresh. Nothing is notified when no row
			// matched.
			getContext().getContentResolver().notifyChange(getUriWithoutLastPathSegment(contentUri), null);
			getContext().getContentResolver().notifyChange(contentUri, null);
		}

		return updateCount;
	}
	
	protected int delete(String tableName, Uri contentUri, String where, String[] whereArgs) {
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); // TODO: figure out what kind of error handling would be nice to have here. Nested? How?
		
		int affectedRows = db.delete(tableName, where, whereArgs);
		if (affectedRows > 0) {
			getContext().getContentResolver().notifyChange(contentUri, null);
		}
		
		return affectedRows;
	}
	
	/**
	 * Same where wrapping as the id update; only the collection URI is notified.
	 */
	protected int delete(String tableName, Uri contentUri, long id, String where, String[] whereArgs) {
		where = BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
		SQLiteDatabase db = databaseHelper.getWritableDatabase(); // TODO: figure out what kind of error handling would be nice to have here. Nested? How?

		int affectedRows = db.delete(tableName, where, whereArgs);
		if (affectedRows > 0) {
			getContext().getContentResolver().notifyChange(getUriWithoutLastPathSegment(contentUri), null);
		}

		return affectedRows;
	}
	
	/**
	 * Drops the last path segment; path segments "chats", "5" become "chats". A URI with no path
	 * segments makes the array size -1 and throws NegativeArraySizeException.
	 */
	protected static Uri getUriWithoutLastPathSegment(Uri original) {
		List<String> segments = original.getPathSegments();
		String[] results = new String[segments.size() - 1];
		Uri.Builder builder = new Uri.Builder();
		builder.encodedAuthority(original.getAuthority());
		builder.encodedPath(original.getPath());
		builder.encodedQuery(original.getQuery());
	
		for (int i = 0; i < results.length; i++) {
			results[i] = segments.get(i);
		}
		
		builder.encodedPath(TextUtils.join("/", results));
		return builder.build();
	}

	/**
	 * Checks only that each required key is present; a key mapped to null still passes. Null
	 * values throw IllegalArgumentException; tableName appears only in the messages.
	 */
	protected static final void validateOrThrow(ContentValues values, String tableName, List<String> requiredColumns) {
		if (values == null) {
			throw new IllegalArgumentException("Cannot insert NULL values into table '" + tableName + "'.");
		}

		for (String requiredColumn : requiredColumns) {
			if (!values.containsKey(requiredColumn)) {
				throw new IllegalArgumentException("Missing column '" + requiredColumn + "' when inserting into table '" + tableName + "'.");
			}
		}
	}
}
