/*
 * Two groups of static helpers. The builders turn an action and a uuid list into a JSON string
 * with "act", an optional "req_by" and a "b_list" array. The database helpers read and write block
 * rows keyed by type, account_uuid and subject_uud. Most of them go through the content resolver
 * at BLOCK_URI. The Replace, Merge and None paths of storeBlockListToDB instead open profiles.db
 * and write the relationship table inside a transaction. getBlockList reads a reply's b_list back
 * into a list, which suits storeBlockListToDB.
 */
package com.dalmemex.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.provider.util.AccountsUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds block-list requests and keeps the local block list in the relationship table.
 * Block records use relationship type 101.
 **/
public class BlockingUtils {

	public enum Action {
		Merge,
		Replace,
		Discard,
		None,
		Add,
		Delete
	}

	public enum Status {
		ok,
		invalid,
		error
	}
	
	public static final Uri BLOCK_URI = ProfilesContract.Relationship.CONTENT_URI;
	/**
	 * The key for the uuid array in both directions: the request builders write it and
	 * getBlockList reads it.
	 */
	public static final String B_LIST = "b_list";
	/**
	 * The m-prefixed action values pair with the two-argument setBlockJsonObject; the plain ones
	 * below pair with the reqBy overload. Each overload attaches b_list only for its own set.
	 */
	public static final String M_ADD = "madd";
	public static final String M_DELETE = "mdel";
	public static final String M_REPLACE = "mreplace";
	public static final String M_FLUSH = "mflush";
	public static final String M_GET = "mget";
	public static final String GET = "get";

	public static final String ADD = "add";
	public static final String DELETE = "del";
	public static final String REPLACE = "replace";
	public static final String FLUSH = "flush";

	public static final String STATUS = "status";
	public static final String RESPONSE_CODE = "resp";
	public static final String NUMS = "nums";
	public static final String NUM = "num";
	/**
	 * Same value as M_ADD.
	 */
	public static final String MADD = "madd";

	/**
	 * reqBy is not written, and act is always madd. b_list appears only for a non-null list; an
	 * empty list gives an empty array.
	 */
	public static String setBlockMultiAddJsonObject(String reqBy, List<String> addList) {
		JSONObject json = new JSONObject();
		try {
			json.put("act", M_ADD);
			if (addList != null) {
				JSONArray array = new JSONArray();
				for (String str : addList) {
					array.put(str);
				}
				json.put(B_LIST, array);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * b_list is attached only for add, del and replace. With "flush" or "get", the object holds
	 * just req_by and act.
	 */
	public static String setBlockJsonObject(String reqBy, String action, List<String> list) {
		JSONObject json = new JSONObject();
		try {
			json.put("req_by", reqBy);
			json.put("act",action);
			if ("add".equals(action) || "del".equals(action) || "replace".equals(action)) {
				if (list != null) {
					json.put(B_LIST, new JSONArray(list));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * b_list is attached only for madd, mdel and mreplace; mflush and mget produce an object with
	 * act alone.
	 */
	public static String setBlockJsonObject(String action, List<String> list) {
		JSONObject json = new JSONObject();
		try {
			json.put("act",action);
			if ("madd".equals(action) || "mdel".equals(action) || "mreplace".equals(action)) {
				if (list != null) {
					json.put(B_LIST, new JSONArray(list));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Holds only req_by, with no act key.
	 */
	public static String getBlockJsonObject(String reqBy) {
		JSONObject json = new JSONObject();
		try {
			json.put("req_by", reqBy);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * Holds only act set to mget, with no req_by.
	 */
	public static String getBlockJsonObject() {
		JSONObject json = new JSONObject();
		try {
			json.put("act", M_GET);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

    /**
     * accountUuid must not be null. When it is empty, every row for the subject is removed across
     * all accounts, and since neither query filters on type, non-block rows for that subject go
     * too.
     */
    public static boolean removeFromLocalBlockList(Context context, String accountUuid, String profileUuid) {
        int ret = 0;
        if (accountUuid.isEmpty()) {
            ret = context.getContentResolver().delete(
                    BLOCK_URI,
                    "subject_uud =? ",
                    new String[] { profileUuid });
        } else {
            ret = context.getContentResolver().delete(
                    BLOCK_URI,
                    "account_uuid=? and subject_uud =? ",
                    new String[] { accountUuid, profileUuid });
        }
        // True when at least one row was deleted.
        return ret > 0;
    }

	@Deprecated
	public static boolean clearlocalBlockList(Context context) {
		// Clears block rows for every account, unlike the overload below.
		int ret = context.getContentResolver().delete(BLOCK_URI, "type =? ", new String[] {String.valueOf(ProfilesContract.Relationship.TYPE_BLOCK)});
		return ret > 0;
	}

    public static boolean clearlocalBlockList(Context context, String account) {
        int ret = context.getContentResolver().delete(BLOCK_URI, "type =? and account_uuid=?", new String[]{
                String.valueOf(ProfilesContract.Relationship.TYPE_BLOCK), account});
        return ret > 0;
    }

	/**
	 * Replace clears only the account's block rows (type 101) before inserting. Discard
	 * clears only block rows. Merge and None insert without removing anything. Add and Delete have
	 * no branch here, so they do nothing.
	 */
	public static void storeBlockListToDB(Context context, String account, List<String> bList,
			Action action) {
		switch (action) {
		case Replace:
			// The delete and the inserts share one transaction, so they commit together.
			SQLiteDatabase db = context.openOrCreateDatabase("profiles.db",
					SQLiteDatabase.OPEN_READWRITE, null);
			db.beginTransaction();
            db.delete("relationship", "type=? and account_uuid=?", new String[]{String.valueOf(ProfilesContract.Relationship.TYPE_BLOCK), account});
            insertBlockRecords(db, account, bList);
			// Marked successful only after all inserts, so endTransaction commits the delete and
			// the inserts as one unit.
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			break;
		case Discard:
            // bList is ignored here; the rows go through the content resolver.
            clearlocalBlockList(context, account);
			break;
		// None falls through to Merge.
		case None:
		case Merge:
			db = context.openOrCreateDatabase("profiles.db",
					SQLiteDatabase.OPEN_READWRITE, null);
			db.beginTransaction();
			// Rows are inserted without checking for ones already stored.
			insertBlockRecords(db, account, bList);
			db.setTransactionSuccessful();
			db.endTransaction();
			db.close();
			break;
		}
	}

    /**
     * blockedUserList must not be null. Each uuid becomes one row with status 0 and no jid, unlike
     * storeBlockedUser.
     */
    private static void insertBlockRecords(SQLiteDatabase db, String accountUuid, List<String> blockedUserList) {
        for (String item : blockedUserList) {
            ContentValues cv = new ContentValues();
            cv.put("type", ProfilesContract.Relationship.TYPE_BLOCK);
            cv.put("account_uuid", accountUuid);
            cv.put("subject_uud", item);
            cv.put("status", 0);
            db.insert("relationship", null, cv);
        }
    }
	
	public static Uri storeBlockedUser(Context context, String accountUuid, String sUuid) {

        // An empty account means all enabled visible accounts. The column then receives the JSON
        // array text, such as ["a","b"], so the row matches an account_uuid lookup only when that
        // same text is passed.
        if ("".equals(accountUuid)) {
            List<String> accountUuids = AccountsUtils.getEnabledVisibleAccountUuids(context);
            accountUuid = new JSONArray(accountUuids).toString();
        }

		ContentValues cv = new ContentValues();
		cv.put("type", ProfilesContract.Relationship.TYPE_BLOCK);
		cv.put("account_uuid", accountUuid);
		cv.put("subject_uud", sUuid);
		// jid is filled with the same uuid as subject_uud.
		cv.put("jid", sUuid);
		cv.put("status", 0);
		return context.getContentResolver().insert(BLOCK_URI, cv);
	}

	/**
	 * Returns block rows of every account; the caller must close the cursor.
	 */
	public static Cursor getBlockRecordFromDB(Context context) {
		return context.getContentResolver().query(BLOCK_URI, null,
				"type=?",
				new String[] { String.valueOf(ProfilesContract.Relationship.TYPE_BLOCK) },
				null);
	}

    public static Cursor getBlockRecordByAccount(Context context, String accountUuid) {
        // A null projection returns all columns.
        return getBlockRecordByAccount(context, accountUuid, null);
    }

    public static Cursor getBlockRecordByAccount(Context context, String accountUuid, String[] columns) {
        return context.getContentResolver().query(BLOCK_URI, columns,
                "type=? and account_uuid=?",
                new String[] { String.valueOf(ProfilesContract.Relationship.TYPE_BLOCK), accountUuid },
                null);
    }

    /**
     * A null cursor counts as no block list; the cursor is closed here.
     */
    public static boolean haveBlockList(Context context, String accountUuid) {
        boolean isBlocked = false;
        Cursor cursor = getBlockRecordByAccount(context, accountUuid, null);
        if (cursor != null) {
            isBlocked = cursor.getCount() > 0;
            cursor.close();
        }
        return isBlocked;
    }

    /**
     * All three conditions must match. A row stored with an account array string does not match a
     * single account uuid.
     */
    public static boolean isBlockedUser(Context context, String accountUuid, String sUuid) {
        boolean isBlocked = false;
        Cursor cursor = context.getContentResolver().query(BLOCK_URI, null,
                "account_uuid =? and subject_uud =? and type=?",
                new String[] { accountUuid, sUuid, String.valueOf(ProfilesContract.Relationship.TYPE_BLOCK) }, null);
        if (cursor != null) {
            isBlocked = cursor.getCount() > 0;
            cursor.close();
        }
        return isBlocked;
    }
	
	/**
	 * json must not be null. A missing key or null array gives an empty list, never null.
	 */
	public static List<String> getBlockList(JSONObject json) {
		List<String> bList = new ArrayList<String>();
		if (json.has(BlockingUtils.B_LIST)) {
			JSONArray array = JsonHelper.getJSONArrayFromJson(json, BlockingUtils.B_LIST);
			if (array != null) {
				for (int i = 0, size = array.length(); i < size; ++i) {
					try {
						String item = (String) array.get(i);
						bList.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return bList;
	}

}
