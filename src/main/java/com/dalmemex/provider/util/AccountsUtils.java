/*
 * Static helpers that read and write rows of the accounts table and the account media table
 * through the content resolver. List queries pass a SQL selection to queryUuids, which collects
 * the non-empty uuid values. Single-column getters go through the inherited DatabaseUtils
 * getString, getInt and getLong, keyed on the uuid column. Setters build ContentValues and update
 * by "uuid=?" or "_id=", returning true when the resolver reports changed rows. The add methods
 * upsert: getId looks up the row id, then the row is updated in place or a new row is inserted.
 */
package com.dalmemex.provider.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.provider.MediaContract;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public final class AccountsUtils extends DatabaseUtils {

  /**
   * Status codes follow statusToString: 0 disabled, 1 enabled, 2 new, 3 expired, 4 just expired, 5
   * transferred. Type 2 is the type addDalmemexNumber writes, so this matches transferred dalmemex
   * numbers that still have an owner.
   */
  public final static String SELECT_BY_TRANSFERRED_DALMEMEX_NUM = "status=5 and owner_uuid IS NOT NULL  and type=2";
      
  /**
   * Matches every account whose status is 3 (expired in statusToString), whatever its type or uuid
   * prefix.
   */
  public final static String SELECT_ALL_EXPIRED_UUID = "status=3";

  /**
   * In SQL LIKE only % and _ are wildcards, so '*%' matches uuids that literally begin with '*'.
   * That is the same prefix getDalmemexConnect and getNationalNumber use to tell dalmemex ids apart.
   */
  public final static String SELECT_ALL_EXPIRED_DALMEMEX_NUM = "status=3 and uuid LIKE '*%' ";

  /**
   * Status 4 (just expired) counterpart of SELECT_BY_TRANSFERRED_DALMEMEX_NUM: type 2 rows with an
   * owner.
   */
  public final static String SELECT_BY_JUST_EXPIRED_DALMEMEX_NUM = "status=4 and owner_uuid IS NOT NULL  and type=2";

  /**
   * Single-column projection shared by queryUuids and isEnabledAccount; those methods only need
   * the uuid.
   */
  static final String[] UUID_PROJECTION = new String[] { "uuid" };

  /**
   * Only the thumbnail blob is read from the media table, which keeps the cursor small.
   */
  static final String[] THUMBNAIL_PROJECTION = new String[] { "pic_tn_bin" };

  /**
   * Used by getReportString, which needs each uuid and its numeric status.
   */
  static final String[] UUID_STATUS_PROJECTION = new String[] { "uuid", "status" };

  /*****************************************************************************
   * Business logic
   ****************************************************************************/

  /**
   * Returns UUID's of accounts matching the selection
   * 
   * @param context
   * @param where
   * @return List<String> UUID's
   */
  public static List<String> getAccountsUuids(Context context, String where) {
    // The where string is passed through unchanged as the SQL selection. Uuids that are null or
    // empty are dropped, so the list can be shorter than the row count.
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getAccountsUuids(context)");
    return queryUuids(context, where, null);
  }

  public static List<String> getExpiredDalmemexNum(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getExpiredDalmemexNum(context)");
    // Returns status 3 rows whose uuid begins with '*', via the shared
    // SELECT_ALL_EXPIRED_DALMEMEX_NUM selection.
    return queryUuids(context, SELECT_ALL_EXPIRED_DALMEMEX_NUM, null);
  }

  /**
   * Returns list of just expired account UUID's
   * 
   * @param context
   * @return list of just expired account UUID's
   */
  public static List<String> getJustExpiredAccountUuids(Context context) {
    // Matches status 4 for every account type. SELECT_BY_JUST_EXPIRED_DALMEMEX_NUM adds the type
    // and owner filters.
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getTransferredAccountUuids(context)");
    return queryUuids(context, "status=4", null);
  }

  /**
   * Returns visible accounts UUID's
   * 
   * @param context
   * @return List<String> UUID's
   */
  public static List<String> getVisibleAccountUuids(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getVisibleAccountUuids(context)");
    // Visibility 0 is the value setAccountVisibility and updateAccountStatus write when isVisible
    // is true; 1 means hidden.
    return queryUuids(context, "visibility=0", null);
  }
  
  
  
  /**
   * get All visible dalmemex num uuid 
   * 
   * @param context
   * @return List<String> UUID's
   */
  public static List<String> getVisibleDalmemexNumAccountUuids(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getVisibleAccountUuids(context)");
    // Combines the visible flag with the literal '*' uuid prefix. Disabled and expired rows are
    // included because status is not tested.
    return queryUuids(context, "visibility=0 and uuid LIKE '*%' ", null);
  }

  /**
   * Returns enabled and visible accounts UUID's
   * 
   * @param context
   * @return List<String> UUID's
   */
  public static List<String> getEnabledVisibleAccountUuids(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleAccountUuids(context)");
    // Requires both flags, so a hidden enabled account or a visible disabled one is left out.
    return queryUuids(context, "status=1 AND visibility=0", null);
  }
  
  public static List<String> getEnabledVisiblePhoneNums(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleAccountUuids(context)");
    // Same filter as getEnabledVisibleAccountUuids, narrowed to type 0 rows.
    return queryUuids(context, "status=1 AND visibility=0 and type=0", null);
  }
  
  public static List<String> getEnabledVisibleIndiaPhoneNums(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleAccountUuids(context)");
    // Narrows the type 0 filter further with a condition on the ccc column.
    return queryUuids(context, "status=1 AND visibility=0 and type=0 and ccc=+91", null);
  }
  
  public static List<String> getEnabledVisibleDalmemexNum(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleAccountUuids(context)");
    // Type 2 is the type addDalmemexNumber writes, so this lists those rows when they are enabled
    // and visible.
    return queryUuids(context, "status=1 AND visibility=0 and type=2", null);
  }
  
  public static List<String> getEnabledVisibleDalmemexNum(Context context,String startsWith) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleAccountUuids(context)");
    // startsWith is appended right after "type=2" with no separator. It must therefore begin with
    // its own connector and condition, such as " and uuid LIKE '*9%'". An empty string gives the
    // same query as the one-argument overload.
    return queryUuids(context, "status=1 AND visibility=0 and type=2" + startsWith, null);
  }
  
  public static List<String> getEnabledVisibleFaceBookAccount(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleFaceBookAccount(context)");
    // Type 3 is the type addFacebook writes. Its rows are stored hidden, so they only show up here
    // after visibility is changed to 0.
    return queryUuids(context, "status=1 AND visibility=0 and type=3", null);
  }
  
  public static List<String> getEnabledFbAndPhoneNumAccount(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleFaceBookAccount(context)");
    // Visibility is not tested, so enabled type 3 rows stored hidden are included along with type
    // 0 rows.
    return queryUuids(context, "status=1 and (type=3 or type=0)", null);
  }

  public static List<String> getEnabledFacebookAccount(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledVisibleFaceBookAccount(context)");
    // Like getEnabledFbAndPhoneNumAccount but limited to type 3, again without a visibility
    // filter.
    return queryUuids(context, "status=1 and type=3", null);
  }

  /**
   * Returns enabled accounts UUID's
   * 
   * @param context
   * @return List<String> UUID's
   */
  public static List<String> getEnabledAccountUuids(Context context) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getEnabledAccountUuids(context)");
    // Enabled accounts of every type and visibility.
    return queryUuids(context, "status=1", null);
  }

  public static boolean isEnabledAccount(Context context, String uuid) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.isEnabledAccount(context,", uuid, ")");
    boolean rc = false;
    // An empty or null uuid returns false without querying.
    if (!TextUtils.isEmpty(uuid)) {
      String selection = "status=1 AND uuid=?";
      String[] selectionArgs = new String[] { uuid };
      Cursor cursor = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, UUID_PROJECTION,
                                                         selection, selectionArgs, null);
      if (cursor != null) {
        // moveToFirst is true when at least one enabled row has this uuid, so the cursor acts as
        // an existence test.
        rc = cursor.moveToFirst();
        cursor.close();
      }
    }
    return rc;
  }

  // HELPER

  private static List<String> queryUuids(Context context, String selection, String[] selectionArgs) {
    // The list is created before the query, so a null cursor or an empty result gives an empty
    // list, never null.
    List<String> accountUuids = new ArrayList<String>();
    Cursor cursor = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, UUID_PROJECTION,
                                                       selection, null, null);
    if (cursor != null) {
      // getColumnIndexOrThrow throws if the provider leaves out the uuid column, rather than
      // reading index -1.
      int idx = cursor.getColumnIndexOrThrow("uuid");
      if (cursor.moveToFirst()) {
        do {
          String uuid = cursor.getString(idx);
          // Rows with a null or empty uuid are skipped, so callers get only usable uuids.
          if (!TextUtils.isEmpty(uuid)) {
            accountUuids.add(uuid);
          }
        } while (cursor.moveToNext());
      }
      // The cursor is closed only after every row has been copied out.
      cursor.close();
    }
    return accountUuids;
  }

  /*****************************************************************************
   * Database access
   ****************************************************************************/

  // ACCOUNT SPECIFIC

  public static long getId(Context context, String uuid) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getId(context,", uuid, ")");
    // -1 is returned for an empty uuid without a query. The add methods compare against -1L to
    // decide between update and insert.
    long id = -1L;
    if (!TextUtils.isEmpty(uuid)) {
      id = DatabaseUtils.getRowId(context, ProfilesContract.Accounts.CONTENT_URI, "uuid", uuid);
    }
    return id;
  }

  /*****************************************************************************
   * Database access
   ****************************************************************************/

  /**
   * Gets owner UUID of an account
   * 
   * @param context
   * @param uuid
   * @return
   */
  public static String getOwnerUuid(Context context, String uuid) {
    // No empty check here, unlike getProfileName; the uuid goes straight to
    // DatabaseUtils.getString.
    return getString(context, ProfilesContract.Accounts.CONTENT_URI, "owner_uuid", "uuid", uuid);
  }

  public static int getType(Context context, String uuid) {
    // The result depends on getInt and has no empty-uuid guard of its own.
    return getInt(context, ProfilesContract.Accounts.CONTENT_URI, "type", "uuid", uuid);
  }

  public static int getStatus(Context context, String uuid) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getStatus(context,", uuid, ")");
    // The int comes straight from the status column; statusToString maps it to text for logs and
    // reports.
    return getInt(context, ProfilesContract.Accounts.CONTENT_URI, "status", "uuid", uuid);
  }

  public static String getAccountCountry(Context context, String uuid) {
    return getString(context, ProfilesContract.Accounts.CONTENT_URI, "country", "uuid", uuid);
  }

  public static boolean setAccountCountry(Context context, String uuid, String country) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.setAccountCountry(context,", uuid, ")");
    boolean rc = false;
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      // A null country is stored as SQL NULL, which clears the column.
      values.put("country", country);
      long count = context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                                "uuid=?", new String[] { uuid });
      // True when the update touched any row, so a uuid with no row gives false.
      rc = (0 != count);
    }
    return rc;
  }

  /**
   * Checks whether the status is a known account status
   * 
   * @param status
   * @return true if the status is known, false otherwise
   */
  private static boolean isValidStatus(int status) {
    // Accepts exactly the six codes statusToString names, 0 to 5. For example 6 or -1 returns
    // false.
    return (0 == status ||
            1 == status ||
            3 == status ||
            2 == status ||
            4 == status  ||
            5 == status);
  }

  public static boolean setAccountStatus(Context context, String uuid, int status) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.setAccountStatus(context," + uuid + ")");
    boolean rc = false;
    // An invalid status makes this overload return false without writing; the long-id overload
    // throws instead.
    if (!TextUtils.isEmpty(uuid) && isValidStatus(status)) {
      ContentValues values = new ContentValues();
      values.put("status", status);
      rc = 0 != context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                    "uuid=?", new String[] { uuid });
    }
    return rc;
  }

  /**
   * Sets accounts status
   * 
   * @param Context
   * @param id
   * @param status
   * @return true if values was updated, false otherwise
   */
  public static boolean setAccountStatus(Context context, long id, int status) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.setAccountStatus(context," + id + "," + status + ")");
    // An unknown status such as 7 throws IllegalArgumentException before any write.
    if (!isValidStatus(status)) {
      throw new IllegalArgumentException();
    }
    ContentValues values = new ContentValues();
    values.put("status", status);
    // The numeric id is put directly into the selection, so there are no selection args.
    return context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                               "_id=" + id, null) != 0;
  }

  /**
   * Sets account visibility
   * 
   * @param Context
   * @param String
   * @param boolean
   * @return true if values was updated, false otherwise
   */
  public static boolean setAccountVisibility(Context context, String uuid, boolean isVisible) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.setAccountVisibility(context," + uuid + ")");
    boolean rc = false;
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      // true maps to 0 and false to 1, the values the visibility=0 queries and the hidden-account
      // checks test for.
      values.put("visibility", (isVisible) ? 0 : 1);
      rc = 0 != context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                    "uuid=?", new String[] { uuid });
    }
    return rc;
  }

  /**
   * Sets accounts visibilty
   * 
   * @param Context
   * @param id
   * @param visible
   * @return true if values was updated, false otherwise
   */
  public static boolean setAccountVisibility(Context context, long id, boolean isVisible) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.setAccountVisibility(context," + id + "," + isVisible + ")");
    boolean rc = false;
    // Ids below 1 are rejected without an update and return false.
    if (id >= 1) {
      ContentValues values = new ContentValues();
      values.put("visibility", (isVisible) ? 0 : 1);
      rc = 0 != context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                    "_id=" + id, null);
    }
    return rc;
  }

  /**
   * Gets profile name
   * 
   * @param context
   * @param uuid
   * @return
   */
  public static String getProfileName(Context context, String uuid) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getProfileName(context,", uuid, ")");
    String profileName = null;
    // Null comes back for an empty uuid; otherwise it is whatever getString returns for the
    // profile_name column.
    if (!TextUtils.isEmpty(uuid)) {
      profileName = DatabaseUtils.getString(context, ProfilesContract.Accounts.CONTENT_URI,
                                            "profile_name", "uuid", uuid);
    }
    return profileName;
  }

  /**
   * Sets profile name
   * 
   * @param context
   * @param uuid
   * @param profileName
   * @return
   */
  public static boolean setProfileName(Context context, String uuid, String profileName) {
    Log.v("com.dalmemex.provider.util", "ProfilesUtils.getProfileName(context,", uuid, ",", profileName, ")");
    boolean rc = false;
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      // A null profileName clears the column. The result is true only when at least one row
      // changed.
      values.put("profile_name", profileName);
      rc = 0 < context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                   "uuid=?", new String[] { uuid });
    }
    return rc;
  }

  /**
   * Gets profile picture URL
   * 
   * @param context
   * @param uuid
   * @return
   */
  public static String getProfilePicURL(Context context, String uuid) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getProfilePicURL(context,", uuid, ")");
    String profilePicURL = null;
    // Reads the full-size picture URL that setProfilePicURLs stores.
    if (!TextUtils.isEmpty(uuid)) {
      profilePicURL = DatabaseUtils.getString(context, ProfilesContract.Accounts.CONTENT_URI,
                                              "profile_pic_url", "uuid", uuid);
    }
    return profilePicURL;
  }

  /**
   * Gets location URL for cached profile picture preview
   * 
   * @param context
   * @param uuid
   * @return string
   */
  public static String getProfilePicPreviewURL(Context context, String uuid) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getProfilePicPreviewURL(context,", uuid, ")");
    String profilePicPreviewURL = null;
    if (!TextUtils.isEmpty(uuid)) {
      // Reads the preview URL column that setProfilePicURLs fills from its profilePicTnURL
      // argument.
      profilePicPreviewURL = DatabaseUtils.getString(context, ProfilesContract.Accounts.CONTENT_URI,
                                                     "profile_pic_tn_url", "uuid",
                                                     uuid);
    }
    return profilePicPreviewURL;
  }

  /**
   * Sets profile picture and preview URL
   * 
   * @param context
   * @param uuid
   * @param profilePicURL
   * @param profilePicTnURL
   * @param profilePicTimestamp
   * @return true if values was updated, false otherwise
   */
  public static boolean setProfilePicURLs(Context context, String uuid, String profilePicURL, String profilePicTnURL,
                                          long profilePicTimestamp) {
    Log.v("com.dalmemex.provider.util", "ProfileMediaUtils.setProfilePicURL(context,", uuid, ",", profilePicURL, ",", profilePicTimestamp, ")");
    boolean rc = false;
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      // Both URLs pass through Helper.decodeURL before storage, so the getters return the
      // processed form rather than the caller's original string.
      values.put("profile_pic_url", Helper.decodeURL(profilePicURL));
      values.put("profile_pic_tn_url", Helper.decodeURL(profilePicTnURL));
      // The timestamp is written in the same update as the URLs, so getProfileTimestamp stays
      // paired with them.
      values.put("profile_pic_timestamp", profilePicTimestamp);
      rc = 0 < context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                   "uuid=?", new String[] { uuid });
    }
    return rc;
  }

  /**
   * Gets thumbnail
   * 
   * @param context
   * @param uuid
   * @return
   */
  public static Bitmap getThumbnail(Context context, String uuid) {
    Bitmap thumbnail = null;
    if (!TextUtils.isEmpty(uuid)) {
      byte[] profilePicPreview = null;
      // get thumbnail from database
      String where = "uuid=?";
      String[] selectionArgs = new String[] { uuid };
      // Thumbnails live in the account media table, not the accounts table, and are keyed by the
      // same uuid that saveThumbnail writes.
      Cursor cursor = context.getContentResolver().query(MediaContract.AccountMedia.CONTENT_URI, THUMBNAIL_PROJECTION, where,
                                                         selectionArgs, null);
      if (cursor != null) {
        if (cursor.moveToFirst()) {
          int idx = cursor.getColumnIndex("pic_tn_bin");
          // Only the first matching row is read. A null blob leaves profilePicPreview null, and
          // the method then returns null.
          profilePicPreview = cursor.getBlob(idx);
        }
        cursor.close();
      }
      // create bitmap
      if (profilePicPreview != null) {
        // BitmapFactory.decodeByteArray returns null for bytes it cannot decode, so callers must
        // handle a null bitmap even when a blob exists.
        thumbnail = BitmapFactory.decodeByteArray(profilePicPreview, 0, profilePicPreview.length);
      }
    }
    return thumbnail;
  }

  public static void saveThumbnail(Context context, String uuid, byte[] thumbnail) {
    if (!TextUtils.isEmpty(uuid)) {
      // Looks up the row id in the media table, not the accounts table, to choose between insert
      // and update.
      long id = getRowId(context, MediaContract.AccountMedia.CONTENT_URI, "uuid", uuid);

      // Any id below 1, including the -1 for a missing row, is treated as no existing entry.
      if (id < 1) { // new entry
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("pic_tn_bin", thumbnail);
        // The insert stores the uuid with the blob, so later lookups by uuid find this row.
        context.getContentResolver().insert(MediaContract.AccountMedia.CONTENT_URI, values);
      }
      else {// Update existing entry
        ContentValues values = new ContentValues();
        values.put("pic_tn_bin", thumbnail);
        // The update leaves the uuid unchanged and replaces only the blob, in every media row with
        // this uuid.
        context.getContentResolver().update(MediaContract.AccountMedia.CONTENT_URI, values,
                                            "uuid=?", new String[] { uuid });
      }
    }
  }

  public static long getProfileTimestamp(Context context, String uuid) {
    // Defaults to 0 for an empty uuid. Otherwise it reads the timestamp written by
    // setProfilePicURLs.
    long timestamp = 0;
    if (!TextUtils.isEmpty(uuid)) {
      timestamp = DatabaseUtils.getLong(context, ProfilesContract.Accounts.CONTENT_URI,
                                        "profile_pic_timestamp", "uuid", uuid);
    }
    return timestamp;
  }

  
  public static long addPhoneNumber(Context context, String uuid,String ccc,String number){
    ContentValues values = new ContentValues();
    values.put("uuid", uuid);
    values.put("type", ProfilesContract.Accounts.TYPE_PHONE_NUMBER);
    values.put("ccc", ccc);
    values.put("number", number);
    // Status 1 and visible are written on update as well as insert, so adding an existing number
    // re-enables it and makes it visible again.
    values.put("status", 1);
    values.put("visibility", ProfilesContract.Accounts.VISIBLE);
    // check if record exist
    long rowId = getId(context, uuid);
    // getId returns -1 for an empty uuid too, so an empty uuid takes the insert path.
    if (-1L != rowId) { // update existing entry
      context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values, "_id=" + rowId, null);
    }
    else { // insert new entry
      Uri row = context.getContentResolver().insert(ProfilesContract.Accounts.CONTENT_URI, values);
      // ContentUris.parseId reads the row id from the end of the returned Uri; a null Uri from a
      // failed insert gives -1.
      rowId = row != null ? ContentUris.parseId(row) : -1L;
    }
    return rowId;
  }
  
  public static long addDalmemexNumber(Context context, String uuid,String ownerId) {
    ContentValues values = new ContentValues();
    values.put("uuid", uuid);
    values.put("type", ProfilesContract.Accounts.TYPE_DALMEMEX_NUMBER);
    // On update only uuid, type and owner are written, so an existing row keeps its status and
    // visibility.
    values.put("owner_uuid", ownerId);
    // check if record exist
    long rowId = getId(context, uuid);
    if (-1L != rowId) { // update existing entry
      context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values, "_id=" + rowId, null);
    }
    else { // insert new entry
      // New rows start at status 0 (disabled) and visible. Enabling them is left to a status
      // setter.
      values.put("status", 0);
      values.put("visibility", ProfilesContract.Accounts.VISIBLE);
      Uri row = context.getContentResolver().insert(ProfilesContract.Accounts.CONTENT_URI, values);
      rowId = row != null ? ContentUris.parseId(row) : -1L;
    }
    return rowId;
  }

  public static long addFacebook(Context context, String appUserId, String ssoToken) {
    ContentValues values = new ContentValues();
    values.put("uuid", appUserId);
    values.put("type", ProfilesContract.Accounts.TYPE_FACEBOOK);
    values.put("sso_token", ssoToken);
    values.put("status", 1);
    // These status and visibility values apply on the update path: an existing row is enabled and
    // stays hidden.
    values.put("visibility", ProfilesContract.Accounts.INVISIBLE);
    // check if record exist
    long rowId = getId(context, appUserId);
    if (-1L != rowId) { // update existing entry
      context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values, "_id=" + rowId, null);
    }
    else { // insert new entry
      // The insert path overrides the status put earlier, so a new account starts at 0 (disabled),
      // while an existing one is set to 1.
      values.put("status", 0);
      values.put("visibility", ProfilesContract.Accounts.INVISIBLE);
      Uri row = context.getContentResolver().insert(ProfilesContract.Accounts.CONTENT_URI, values);
      rowId = row != null ? ContentUris.parseId(row) : -1L;
    }
    return rowId;
  }
  

  public static boolean updateFacebookToken(Context context, String appUserId, String appSssToken) {
    boolean rc = false;

    // Only the token changes. Status, visibility and type are untouched, and a uuid with no row
    // gives false.
    if (!TextUtils.isEmpty(appUserId)) {
    ContentValues values = new ContentValues();
      values.put("sso_token", appSssToken);
      rc = context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                      "uuid=?", new String[] { appUserId }) != 0;
    }
    return rc;
  }
  
  public static String getTransferCode(Context context, String uuid){
    // Pairs with getTransferExpire; setTransfer writes both columns in one update.
    return getString(context, ProfilesContract.Accounts.CONTENT_URI, "transfer_code",
        "uuid", uuid);
  }
  
  public static long getTransferExpire(Context context, String uuid) {
    return getLong(context, ProfilesContract.Accounts.CONTENT_URI, "transfer_expiry",
        "uuid", uuid);
  }

  public static boolean setTransfer(Context context, String uuid, String transferCode, long transferStampt) {
    Log.v("com.dalmemex.provider.util", "ProfileMediaUtils.setProfilePicURL(context,", uuid, ",", transferCode, ",", transferStampt, ")");
    boolean rc = false;
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      values.put("transfer_code", transferCode);
      // Code and expiry are written together, so a reader never sees the code from one transfer
      // with the expiry from another.
      values.put("transfer_expiry", transferStampt);
      rc = 0 < context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                   "uuid=?", new String[] { uuid });
    }
    return rc;
  }

  public static int getDalmemexConnect(Context context, String uuid) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getDalmemexConnect(context,", uuid, ")");
    int value = -1;
    // -1 marks an empty uuid or one not starting with '*'; the column is not read for those uuids.
    if (!TextUtils.isEmpty(uuid) && uuid.startsWith("*")) { // only dalmemex id
      value = getInt(context, ProfilesContract.Accounts.CONTENT_URI, "dalmemex_connect",
                     "uuid", uuid);
    }
    return value;
  }

  public static String getProfileStatus(Context context,String uuid){
    Log.v("com.dalmemex.provider.util", "AccountsUtils.getDalmemexConnectStatus(context,", uuid, ")");
    String value = null;
    if (!TextUtils.isEmpty(uuid)){ 
      // Reads free-text status from profile_status_text, separate from the numeric status column.
      value = getString(context, ProfilesContract.Accounts.CONTENT_URI, "profile_status_text",
                     "uuid", uuid);
    }
    return value;
  }
  
  public static boolean setProfileStatus(Context context, String uuid, String status) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.setDalmemexConnectStatus(context,", uuid, ")");
    boolean rc = false;
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      // A null status stores SQL NULL in the text column.
      values.put("profile_status_text", status);
      rc = context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                      "uuid=?", new String[] { uuid }) != 0;
    }
    return rc;
  }
  
  public static boolean setDalmemexConnect(Context context, String uuid, int status) {
    Log.v("com.dalmemex.provider.util", "AccountsUtils.setDalmemexConnect(context,", uuid, ")");
    boolean rc = false;
    // Unlike getDalmemexConnect there is no '*' prefix check, so the value is written for any
    // non-empty uuid.
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      values.put("dalmemex_connect", status);
      rc = context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                               "uuid=?", new String[] { uuid }) != 0;
    }
    return rc;
  }

  public static String getReportString(Context context) {
    // Builds a JSON array of "uuid:status" strings over every account. For example uuid "*12" with
    // status 4 becomes "*12:just expired".
    JSONArray report = new JSONArray();
    Cursor c = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, AccountsUtils.UUID_STATUS_PROJECTION,
                                                  null, null, null);
    if (c != null) {
      int idxUuid = c.getColumnIndexOrThrow("uuid");
      int idxStatus = c.getColumnIndexOrThrow("status");
      if (c.moveToFirst()) {
        do {
          String uuid = c.getString(idxUuid);
          int status = c.getInt(idxStatus);
          // Codes outside 0 to 5 are reported as "error" by statusToString rather than being
          // skipped.
          report.put(uuid + ":" + AccountsUtils.statusToString(status));
        } while (c.moveToNext());
      }
      c.close();
    }
    // A null cursor or an empty table gives "[]".
    return report.toString();
  }

  public static String statusToString(int status) {
    // "error" stays as the result for any code without a case, such as 6 or -1.
    String rc = "error";
    switch (status) {
      case 1:
        rc = "enabled";
        break;
      case 0:
        rc = "disabled";
        break;
      case 3:
        rc = "expired";
        break;
      case 4:
        rc = "just expired";
        break;
      case 5:
        rc = "transferred";
        break;
      case 2:
        rc = "new";
        break;
    }
    return rc;
  }

  public static int getDalmemexConnectStatus(String status) {
    // "Y" maps to 2, "N" maps to 1, both ignoring case. Anything else, including null, gives 0,
    // because equalsIgnoreCase returns false for a null argument.
    int rc = 0;
    if ("Y".equalsIgnoreCase(status)) {
      rc = 2;
    }
    else if ("N".equalsIgnoreCase(status)) {
      rc = 1;
    }
    return rc;
  }

  /**
   * Returns null for uuids starting with '*', the dalmemex ids, and for an empty uuid.
   */
  public static String getNationalNumber(Context context, String uuid) {
    String value = null;
    // The number column is read only for non-empty uuids without the '*' prefix.
    if (!TextUtils.isEmpty(uuid) && !uuid.startsWith("*")) { // not for dalmemex ids
      value = getString(context, ProfilesContract.Accounts.CONTENT_URI, "number",
                     "uuid", uuid);
    }
    return value;
  }

  public static boolean updateDalmemexNunOwner(Context context, String dalmemexNum, String newOwner) {
    Log.v("com.dalmemex.provider.util", "ProfileMediaUtils.updateDalmemexNunOwner(context,", dalmemexNum, ",", newOwner, ")");
    boolean rc = false;
    if (!TextUtils.isEmpty(dalmemexNum)) {
      ContentValues values = new ContentValues();
      // Passing null for newOwner clears the owner. The row then no longer matches the transferred
      // and just-expired selections, which require owner_uuid IS NOT NULL.
      values.put("owner_uuid", newOwner);
      rc = 0 < context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                   "uuid=?", new String[] { dalmemexNum });
    }
    return rc;
  }
  
  
  public static Cursor getVisibleAccountCursor(Context context) {
    String selection = "visibility=0";
    // A null projection returns all columns. The caller owns the cursor and must close it.
    Cursor accountCursor = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, null, selection,
                                                              null, null);
    return accountCursor;
  }
  
  
  /*get the phone number cursor for only enabled and visible*/
  public static Cursor getEnableVisiblePhoneCursor(Context context) {
    String selection = "status=1 AND visibility=0 and type=0";
    // Same filter as getEnabledVisiblePhoneNums but returns a full-column cursor, which the caller
    // must close.
    Cursor accountCursor = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, null, selection,
                                                              null, null);
    
    
    return accountCursor;
  }
  
  
  public static Cursor getEnabledPhoneAndFbCursor(Context context){
    String selection = "status=1 and (type=3 or type=0)";
    // Visibility is not filtered, matching getEnabledFbAndPhoneNumAccount; the caller closes the
    // cursor.
    Cursor accountCursor = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, null, selection,
                                                              null, null);
    return accountCursor;
  }
  
  public static List<String> getEnableVisiblePhoneList(Context context) {

    ArrayList<String> list = new ArrayList<String>();
    Cursor cur = getEnableVisiblePhoneCursor(context);
    if (cur != null) {
      // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop never
      // runs and the list is empty.
      cur.moveToFirst();
      while (!cur.isAfterLast()) {
        // Unlike queryUuids this does not skip null or empty uuids; a null uuid value is added to
        // the list.
        list.add(cur.getString(cur.getColumnIndexOrThrow("uuid")));
        cur.moveToNext();
      }
      cur.close();
    }
    return list;
  }
  
  public static Cursor getExpiredDalmemexNumCursor(Context context) {
    // Uses the same selection as getExpiredDalmemexNum but keeps every column; the caller must
    // close the cursor.
    String selection = AccountsUtils.SELECT_ALL_EXPIRED_DALMEMEX_NUM;
    Cursor accountCursor = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, null, selection,
                                                              null, null);
    return accountCursor;
  }

  public static boolean updateAccountStatus(Context context, String uuid, int status, boolean isVisible) {
    boolean rc = false;
    if (!TextUtils.isEmpty(uuid)) {
      ContentValues values = new ContentValues();
      // Status is not checked with isValidStatus here, so any int is written together with the
      // visibility flag.
      values.put("status", status);
      values.put("visibility", isVisible ? 0 : 1);
      rc = 0 < context.getContentResolver().update(ProfilesContract.Accounts.CONTENT_URI, values,
                                                   "uuid=?", new String[] { uuid });
    }
    return rc;
  }
  
  public static boolean haveLoginDalmemexConnect(Context context) {
    boolean result = false;
    // True only when exactly one row is type 2, enabled and visible. With zero or with two or more
    // matches the result is false.
    Cursor cur = context.getContentResolver().query(
        ProfilesContract.Accounts.CONTENT_URI,
        null,
        "type=? and status=? and visibility=?",
        new String[] { String.valueOf(2),
                      String.valueOf(1),
                      String.valueOf(0) }, null);
    if (cur != null) {
      // getCount forces the whole result to be counted, but no row values are read.
      result = cur.getCount() == 1;
      cur.close();
    }
    return result;
  }

  /**
   * Looks for visibility 1, the hidden flag addFacebook always writes. True only when exactly one
   * enabled Facebook account matches.
   */
  public static boolean haveLoginFacebookAccount(Context context) {
    boolean result = false;
    Cursor cur = context.getContentResolver().query(ProfilesContract.Accounts.CONTENT_URI, null,
                                                    "type=? and status=? and visibility=?",
                                                    new String[] { String.valueOf(3),
                                                                  String.valueOf(1),
                                                                  String.valueOf(1) }, null);
    if (cur != null) {
      // More than one matching row also gives false, as in haveLoginDalmemexConnect.
      result = cur.getCount() == 1;
      cur.close();
    }
    return result;
  }

}
