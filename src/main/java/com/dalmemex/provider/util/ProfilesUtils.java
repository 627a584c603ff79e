/*
 * Reads and writes rows of the profiles table through the ContentResolver, and for groups also the
 * groups table. Rows are keyed mostly by the jid column, and sometimes by _id, uuid or
 * dalmemex_id. getIdOrCreate finds or inserts a row through createIdIfAbsent and returns its _id.
 * The update methods take that _id, compare incoming values with the stored ones, and write only
 * what differs; they report either the changed column names or whether any row changed. Search
 * helpers build LIKE selections over the name column and return cursors that the caller must
 * close, and a per-account voice URL is kept in the default shared preferences instead of the
 * table.
 */
package com.dalmemex.provider.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.client.controller.ProfileItem;
import com.dalmemex.client.model.group.GroupInfo;
import com.dalmemex.edge.response.ChatResponse;
import com.dalmemex.edge.response.UserProfileResponse;
import com.dalmemex.provider.ProfilesContract.Groups;
import com.dalmemex.provider.ProfilesContract.Profiles;
import com.dalmemex.util.CollectionUtils;
import com.dalmemex.util.ContactComparator;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Static helpers over the profiles provider; getRowId, getString, getLong, getInt, needUpdateText
 * and setTextIfNotEquals come from DatabaseUtils.
 */
public final class ProfilesUtils extends DatabaseUtils
{
    /**
     * Projection for setProfilePicURLs, which reads only _id and pic_ts from it.
     */
    static final String [] profileColumns =  { "_id", "pic_url", "pic_tn_url", "pic_ts" };

    /**
     * Returns -1 for a null or empty jid without querying; otherwise the _id that getRowId finds
     * in the jid column.
     */
    public static long getId(Context context, final String jid) {
        Log.v("com.dalmemex.provider.util", "ProfilesUtils.getId(context,", jid, ")");
        return TextUtils.isEmpty(jid) ? -1 : getRowId(context, Profiles.CONTENT_URI, "jid", jid);
    }

    /** The row of the older code's uuid (kept in the jid column), made when absent. */
    public static long getIdOrCreate(Context context, final String uuid) {
        // The three-argument overload finds or inserts by the jid column with a null domain; the
        // uuid column is then set to the same string on every call, even when the row already
        // existed.
        long id = getIdOrCreate(context, uuid, null);
        ContentValues cv = new ContentValues();
        cv.put("uuid", uuid);
        context.getContentResolver().update(ContentUris.withAppendedId(Profiles.CONTENT_URI, id), cv, null, null);
        return id;
    }

    /** Contacts known by their number (uuid "*" + number), by name. */
    public static Cursor getAllDalmemexNumberContact(Context context) {
        // In SQL LIKE, * is an ordinary character and % matches any tail, so *% selects uuids
        // whose first character is an asterisk. The caller owns the returned cursor.
        return context.getContentResolver().query(Profiles.CONTENT_URI, null, "uuid LIKE ? AND have_contact=1", new String[] { "*%" }, "name");
    }

    /** Stores what differs of a looked-up profile; returns the columns that changed. */
    public static List<String> updateProfile(Context context, long id, String name, String picTnUrl, String picUrl, String country, String voiceUrl) {
        // columns and values are parallel arrays; index i of one must describe index i of the
        // other.
        String[] columns = { "name", "pic_tn_url", "pic_url", "country" };
        String[] values = { name, picTnUrl, picUrl, country };
        List<String> changed = new ArrayList<String>();
        ContentValues cv = new ContentValues();
        // Each column is read back with its own query by _id, so up to four reads come before at
        // most one write. TextUtils.equals treats two nulls as equal but null and empty as
        // different. Example: stored name Ann and country null, called with Ann and FR, gives cv
        // {country=FR} and returns [country].
        for (int i = 0; i < columns.length; i++) {
            if (!TextUtils.equals(values[i], getString(context, Profiles.CONTENT_URI, columns[i], "_id", id))) {
                cv.put(columns[i], values[i]);
                changed.add(columns[i]);
            }
        }
        // When nothing differs, no provider update is made and an empty list is returned.
        if (cv.size() > 0) {
            context.getContentResolver().update(ContentUris.withAppendedId(Profiles.CONTENT_URI, id), cv, null, null);
        }
        return changed;
    }

    /** Keeps the name of the user of that uuid, making the profile when absent. */
    public static void setProfileName(Context context, String uuid, String name) {
        ContentValues cv = new ContentValues();
        cv.put("name", name);
        // The name is written even when it equals the stored one; the row comes from
        // getIdOrCreate(context, uuid), which also stamps the uuid column.
        context.getContentResolver().update(ContentUris.withAppendedId(Profiles.CONTENT_URI, getIdOrCreate(context, uuid)), cv, null, null);
    }

    /**
     * Delegates to setIsMayKnowUser, which matches the given string against the jid column, not
     * uuid, and returns true only when at least one row changed.
     */
    public static boolean markHaveContactRecord(Context context, String uuid, boolean haveContact) {
        return setIsMayKnowUser(context, uuid, haveContact);
    }

    /**
     * Same as the four-argument overload with type 0; an empty jid yields -1 and no insert.
     */
    public static long getIdOrCreate(Context context, final String jid, String domain) {
        Log.v("com.dalmemex.provider.util", "ProfilesUtils.getId(context,", jid, ")");
        return TextUtils.isEmpty(jid) ? -1 : createIdIfAbsent(context, jid, domain,  0);
    }

    public static long getIdOrCreate(Context context, final String jid, String domain, int type) {
        Log.v("com.dalmemex.provider.util", "ProfilesUtils.getId(context,", jid, ")");
        return TextUtils.isEmpty(jid) ? -1 : createIdIfAbsent(context, jid, domain, type);
    }

    /**
     * Looks up by jid first, so repeated calls return the same _id instead of inserting again. A
     * new row gets sync_time 0, which setGroupName treats as never synced. If the insert returns a
     * null Uri, -1 is returned.
     */
    private static long createIdIfAbsent(Context context, String jid, String domain, int type) {
        long id = getRowId(context, Profiles.CONTENT_URI, "jid", jid);
        if (-1 == id) {
            ContentValues cv = new ContentValues();
            cv.put("jid", jid);
            cv.put("domain", domain);
            cv.put("type",type);
            cv.put("sync_time", 0);
            Uri userProfileUri = context.getContentResolver().insert(Profiles.CONTENT_URI, cv);
            if (null != userProfileUri) {
                id = ContentUris.parseId(userProfileUri);
            }
        }
        return id;
    }

    /**
     * True only when a row with this jid exists and its name is not NULL; an empty-string name
     * still counts. An empty jid, a missing row or a null cursor gives false.
     */
    public static boolean haveDisplayName(Context context, String jid) {
        Log.v("com.dalmemex.provider.util", "ProfilesUtils.haveDisplayName(context,", jid, ")");
        boolean have =false;
        if (!TextUtils.isEmpty(jid)){
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(Profiles.CONTENT_URI, new String[] {"name"}, "jid=?", new String []{jid}, null);
            if ( cursor != null ) {
                have = cursor.moveToFirst() ? !cursor.isNull(cursor.getColumnIndexOrThrow("name")) : false;
                cursor.close();
            }
        }
        return have;
    }

    public static String getDisplayName(Context context, String jid) {
        Log.v("com.dalmemex.provider.util", "ProfilesUtils.getDisplayName(context,", jid, ")");
        // Null for an empty jid; otherwise the name of the row whose jid matches.
        return TextUtils.isEmpty(jid) ? null : getString(context, Profiles.CONTENT_URI, "name", "jid", jid);
    }

    public static String getGroupName(Context context, String groupId) {
        Log.v("com.dalmemex.provider.util", "ProfilesUtils.getGroupName(context,", groupId, ")");
        // Group names live in the profiles table under the group id in the jid column, so this is
        // the same lookup as getDisplayName.
        return TextUtils.isEmpty(groupId) ? null : getString(context, Profiles.CONTENT_URI, "name", "jid", groupId);
    }

    public static boolean setGroupName(Context context, long chatId, String groupId, String domain, String creater,  String displayName, long timestamp) {
        Log.v("com.dalmemex.provider.util", "ProfilesUtils.getProfileName(context,", groupId, ",", domain, ",", displayName, ")");
        boolean updated = false;
        // An empty displayName returns false with no reads or writes.
        if (!TextUtils.isEmpty(displayName)) {
            long syncTime = getSyncTime(context,groupId);
            Log.d("com.dalmemex.provider.util", "sync_time=" + new Date(syncTime).toString());
            Log.d("com.dalmemex.provider.util", "timestamp=" + new Date(timestamp).toString());

            // A positive timestamp older than a non-zero sync_time is ignored: with sync_time
            // 5000, timestamp 4000 returns false and writes nothing, while 6000 goes on. A
            // timestamp of 0 or less always goes on.
            if (syncTime != 0 && timestamp > 0 && timestamp < syncTime) {
                updated = false;
            } else {
                // Creates the group row with TYPE_GROUP_ID when absent and writes the name only if
                // it differs; updated reflects whether that write happened.
                updated = setTextIfNotEquals(context, Profiles.CONTENT_URI, getIdOrCreate(context, groupId,domain,Profiles.TYPE_GROUP_ID),
                        "name", displayName);
                // On a never-synced row, a negative timestamp reports true even when the name was
                // already equal.
                if (!updated && syncTime == 0 && 0 > timestamp) {
                    updated = true;
                }
                // Runs whenever this branch is taken, whether or not the name actually changed;
                // 104 is passed through as given.
                MessagesUtils.saveGroupMessage(context,chatId,groupId,creater,displayName, 104);
            }
        }
        return updated;
    }

    /**
     * An empty group id gives 0, the same as a never-synced row.
     */
    private static long getSyncTime(Context context,String groupID) {
        return !TextUtils.isEmpty(groupID) ? getLong(context, Profiles.CONTENT_URI, "sync_time", "jid", groupID) : 0;
    }

    public static boolean setProfilePicURLs(Context context, long id, String imageURL, String thumbnailURL, long timestamp) {
        Log.v("com.dalmemex.provider.util", "ProfileMediaUtils.setProfilePicURL(context,", id, ",", imageURL, ",", timestamp, ")");
        boolean updated = false;

        // Ids below 1 are rejected without touching the provider.
        if (id < 1) {
            updated = false;
        } else {
            String where = "_id="+id;
            Cursor cursor = context.getContentResolver().query(Profiles.CONTENT_URI, profileColumns, where, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(cursor.getColumnIndex("_id"));
                    // With timestamp 0 the stored pic_ts is not read and the test below fails on 0
                    // != timestamp, so an existing row is left as is. Otherwise the URLs are
                    // written only when the timestamp is newer than the stored pic_ts and both
                    // URLs are non-empty. Example: stored 100, timestamp 200 with both URLs
                    // writes; timestamp 100 does not.
                    long DBtimestamp = timestamp == 0 ? timestamp : cursor.getLong(cursor.getColumnIndex("pic_ts"));
                    if (0 != timestamp && DBtimestamp < timestamp && !TextUtils.isEmpty(thumbnailURL) && !TextUtils.isEmpty(imageURL)) {
                        updated = true;
                    }
                } else {
                    // When no row matches the _id, or the cursor is null, the method still goes on
                    // to the update, and the update count decides the result.
                    updated = true;
                }
                cursor.close();
            } else {
                updated = true;
            }

            if (updated) {
                ContentValues cv = new ContentValues();
                cv.put("pic_url", imageURL);
                cv.put("pic_tn_url", thumbnailURL);
                cv.put("pic_ts", timestamp);
                // pic_local_ts becomes 1 when the timestamp is 0 and 0 otherwise; saveThumbnail
                // later sets it equal to pic_ts.
                cv.put("pic_local_ts", 0L==timestamp ? 1: 0);

                Uri uri = Profiles.CONTENT_URI;
                int count = context.getContentResolver().update(uri, cv, "_id="+id, null);
                updated = count > 0;
            }
        }
        return updated;
    }

    /**
     * Sets pic_ts and pic_local_ts to the same timestamp; returns false for ids below 1 or when no
     * row matched.
     */
    public static boolean saveThumbnail(Context context, long id, long timestamp) {
        boolean updated = false;

        if (id >= 1) {
            ContentValues cv = new ContentValues();
            cv.put("pic_ts", timestamp);
            cv.put("pic_local_ts", timestamp);

            Uri uri = Profiles.CONTENT_URI;
            int count = context.getContentResolver().update(uri, cv, "_id="+id, null);
            updated = count > 0;
        }
        return updated;
    }

    /**
     * Compares twelve stored columns with the server response and writes all differing ones in a
     * single update.
     */
    public static boolean updateProfile(Context context, long userProfileId, UserProfileResponse userProfileResponse){
        String[] projection = new String[]{
                "name",
                "status_text",
                "pic_tn_url",
                "pic_url",
                "domain",
                "dalmemex_id",
                "canopy",
                "about",
                "is_link_to_account",
                "is_channel_user",
                "is_dalmemex_team_user",
                "have_contact"
        };

        int projectionLength = projection.length;

        // These positions index both projection and values and must stay in step with the
        // projection order above.
        final int profileNamePosition = 0;
        final int statusTextPosition = 1;
        final int thumbnailUrlPosition = 2;
        final int profileImageUrlPosition = 3;
        final int domainPosition = 4;
        final int dalmemexIdPosition = 5;
        final int canopyPosition = 6;
        final int aboutPosition = 7;
        final int isLinkToAccountPosition = 8;
        final int isChannelUserPosition = 9;
        final int isDalmemexTeamUserPosition = 10;
        final int haveContactPosition = 11;

        // Entries stay null when no row has this _id or the cursor is null.
        Object[] values = new Object[projectionLength];

        Cursor c = context.getContentResolver().query(Profiles.CONTENT_URI, projection, "_id=" + userProfileId, null, null);

        if (null != c) {
            if (c.moveToFirst()) {
                values[profileNamePosition] = c.getString(c.getColumnIndex("name"));
                values[statusTextPosition] = c.getString(c.getColumnIndex("status_text"));
                values[profileImageUrlPosition] = c.getString(c.getColumnIndex("pic_url"));
                values[thumbnailUrlPosition] = c.getString(c.getColumnIndex("pic_tn_url"));
                values[domainPosition] = c.getString(c.getColumnIndex("domain"));
                values[dalmemexIdPosition] = c.getString(c.getColumnIndex("dalmemex_id"));
                values[canopyPosition] = c.getString(c.getColumnIndex("canopy"));
                values[aboutPosition] = c.getString(c.getColumnIndex("about"));
                // Flags are stored as integers; only 1 maps to true, so any other stored value
                // reads as false.
                values[isLinkToAccountPosition] = c.getInt(c.getColumnIndex("is_link_to_account")) == 1;
                values[isChannelUserPosition] = c.getInt(c.getColumnIndex("is_channel_user")) == 1;
                values[isDalmemexTeamUserPosition] = c.getInt(c.getColumnIndex("is_dalmemex_team_user")) == 1;
                values[haveContactPosition] = c.getInt(c.getColumnIndex("have_contact")) == 1;
            }
            c.close();
        }

        int valueCount = 0;

        ContentValues cv = new ContentValues();
        String displayName = userProfileResponse.getDisplayName();
        String statusText = userProfileResponse.getStatusMessage();
        String profileImageUrl = userProfileResponse.getProfileImageUrl();
        String thumbnailUrl = userProfileResponse.getThumbnailUrl();

        // getChat() must be non-null, as its host and dalmemex id are read directly.
        String domain = userProfileResponse.getChat().getHost();
        String dalmemexId = userProfileResponse.getChat().getDalmemexId();
        // The canopy list is stored and compared as its JSON text.
        String canopy = GsonHelper.toJson(userProfileResponse.getCanopys());
        String about = userProfileResponse.getAbout();
        boolean isLinkToAccount = userProfileResponse.isLinkToAccount();
        boolean isChannelUser = userProfileResponse.isSpecialUser();
        boolean isDalmemexTeamUser =userProfileResponse.isDalmemexTeamUser();
        boolean haveContact = userProfileResponse.isMayKnowUser();

        // needUpdateText decides for each text field; valueCount only records whether anything
        // went into cv.
        if (needUpdateText((String) values[profileNamePosition], displayName)) {
            ++valueCount;
            cv.put("name", displayName);
        }

        if (needUpdateText((String) values[statusTextPosition], statusText)) {
            ++valueCount;
            cv.put("status_text", statusText);
        }

        if (needUpdateText((String) values[profileImageUrlPosition], profileImageUrl)) {
            ++valueCount;
            cv.put("pic_url", profileImageUrl);
        }

        if (needUpdateText((String) values[thumbnailUrlPosition], thumbnailUrl)) {
            ++valueCount;
            cv.put("pic_tn_url", thumbnailUrl);
        }

        if (needUpdateText((String) values[domainPosition], domain)) {
            ++valueCount;
            cv.put("domain", domain);
        }

        if (needUpdateText((String) values[dalmemexIdPosition], dalmemexId)) {
            ++valueCount;
            cv.put("dalmemex_id", dalmemexId);
        }

        if (needUpdateText((String) values[canopyPosition], canopy)) {
            ++valueCount;
            cv.put("canopy", canopy);
        }

        if (needUpdateText((String) values[aboutPosition], about)) {
            ++valueCount;
            cv.put("about", about);
        }

        // a missing row counts as false for every flag
        if (Boolean.TRUE.equals(values[isLinkToAccountPosition]) != isLinkToAccount ) {
            ++valueCount;
            cv.put("is_link_to_account", isLinkToAccount);
        }

        if (Boolean.TRUE.equals(values[isChannelUserPosition]) != isChannelUser ) {
            ++valueCount;
            cv.put("is_channel_user", isChannelUser);
        }

        if (Boolean.TRUE.equals(values[isDalmemexTeamUserPosition]) != isDalmemexTeamUser ) {
            ++valueCount;
            cv.put("is_dalmemex_team_user", isDalmemexTeamUser);
        }

        if (Boolean.TRUE.equals(values[haveContactPosition]) != haveContact ) {
            ++valueCount;
            cv.put("have_contact", haveContact);
        }

        int profileCount = 0;

        // No provider call when nothing differs; a missing row also yields false, because the
        // update then matches no _id.
        if (valueCount > 0) {
            Uri uri = Profiles.CONTENT_URI;
            profileCount = context.getContentResolver().update(uri, cv, "_id=" + userProfileId, null);
        }

        return profileCount > 0;
    }

    public static void saveContactToDB(Context context, UserProfileResponse profileResponse) {
        // A null response is ignored. The row is found or created by the chat id and host, then
        // filled from the response; the update result is only logged.
        if (null != profileResponse) {
            Log.d("com.dalmemex.provider.util", "saveContactToDB()");
            ChatResponse chatResponse = profileResponse.getChat();
            String jid = chatResponse.getId();
            Log.d("com.dalmemex.provider.util", "user jid = ", jid);
            long userId = ProfilesUtils.getIdOrCreate(context, jid, chatResponse.getHost());
            boolean updated = updateProfile(context, userId, profileResponse);
            Log.d("com.dalmemex.provider.util", "update =", updated);
        }
    }

    public static List<String> updateGroupInfo(Context context, GroupInfo groupInfo) {

        // Finds or creates the group's profile row, typed TYPE_GROUP_ID, with the group id in the
        // jid column.
        long groupProfilesId = getIdOrCreate(context,groupInfo.getGroupID(),groupInfo.getHost(),Profiles.TYPE_GROUP_ID);
        String [] columns = { "name", "pic_tn_url", "pic_url", "domain"};
        List<String> cols = Arrays.asList(columns);
        // Parallel to columns: subject goes to name, the thumbnail and image URLs to pic_tn_url
        // and pic_url, and the host to domain.
        String [] columnValues = { groupInfo.getSubject(), groupInfo.getGroupThumbnailUrl(),groupInfo.getGroupImageUrl(),groupInfo.getHost() };
        List<String> colsValues = Arrays.asList(columnValues);

        // Returns the changed column names; the callback adds pic_ts set to the current time and
        // resets pic_local_ts when pic_tn_url is among the names it is handed.
        List<String> updatedProfiles =  setTextIfNotEquals(context, Profiles.CONTENT_URI,groupProfilesId, cols,colsValues,new DatabaseUtils.DBUpdateOptionalCallBack() {
            @Override
            public ContentValues onDBColumnUpdate(List<String> columnNames, ContentValues cv) {
                if (columnNames.contains("pic_tn_url")) {
                    cv.put("pic_ts", System.currentTimeMillis());
                    cv.put("pic_local_ts", 0);
                }
                return cv;
            }
        });

        // update groups
        long groupID = GroupsUtils.getIdOrCreate(context,groupInfo.getGroupID());
        String [] groupColumns = { "admin", "members", "creator"};
        List<String> columnList = Arrays.asList(groupColumns);

        // Members are stored as JSON text, so the member list is compared as that text.
        String memberString = GsonHelper.toJson(groupInfo.getMembers());
        String [] groupColumnsValues = { groupInfo.getAdminId(), memberString  ,groupInfo.getCreator() };
        List<String> valuesList  = Arrays.asList(groupColumnsValues);

        List<String> updatedGroups =  setTextIfNotEquals(context, Groups.CONTENT_URI,groupID, columnList,valuesList,new DatabaseUtils.DBUpdateOptionalCallBack() {
            @Override
            public ContentValues onDBColumnUpdate(List<String> columnNames, ContentValues cv) {
                // created_at is added to whatever the callback is given, as milliseconds from
                // getCreatedAt(), which must be non-null.
                cv.put("created_at", groupInfo.getCreatedAt().getTime());
                return cv;
            }
        });

        // Profile changes come first, then group changes; the two column sets share no names.
        List<String> list = new ArrayList<String>();
        list.addAll(updatedProfiles);
        list.addAll(updatedGroups);

        return list;
    }

    /**
     * Only ids starting with * change, and their last six characters become asterisks: *12345678
     * becomes *12******. Such ids need at least six characters, or substring throws. Null, empty
     * and other ids come back as given.
     */
    public static String masskDalmemexNumber (String dalmemexID) {
            if (!TextUtils.isEmpty(dalmemexID)) {
            StringBuilder sb = new StringBuilder();
                if (dalmemexID.startsWith("*")) {
                    sb.append(dalmemexID.substring(0,dalmemexID.length() - 6));
                    for (int i = 0; i < 6; i++) {
                        sb.append("*");
                    }
                    dalmemexID = sb.toString();
                }
            }
        return dalmemexID;
    }

    @Deprecated
    public static boolean setIsLinkingToAccount(Context context,String jid,boolean isLinkToAccount) {
        ContentValues values = new ContentValues();
        values.put("is_link_to_account", isLinkToAccount);
        int result = context.getContentResolver().update(Profiles.CONTENT_URI, values, "jid=?", new String[]{jid});
        return result > 0;
    }

    /**
     * Writes have_contact on every row with this jid; true if any row changed.
     */
    public static boolean setIsMayKnowUser(Context context,String jid,boolean haveContact) {
        ContentValues values = new ContentValues();
        values.put("have_contact", haveContact);
        int result = context.getContentResolver().update(Profiles.CONTENT_URI, values, "jid=?", new String[]{jid});
        return result > 0;
    }

    @Deprecated
    public static boolean setIsBroadCastUser(Context context,String jid,boolean isBroadCastUser) {
        ContentValues values = new ContentValues();
        values.put("is_channel_user", isBroadCastUser);
        int result = context.getContentResolver().update(Profiles.CONTENT_URI, values, "jid=?", new String[]{jid});
        return result > 0;
    }

    // 是否是common contact
    public static boolean isMayKnowUserByJID(Context context,final String jid){
        boolean haveContact  = false;
        int iHaveContact = getInt(context, Profiles.CONTENT_URI, "have_contact", "jid", jid);
        haveContact = iHaveContact == 1;
        return  haveContact;
    }

    /**
     * Same test as isMayKnowUserByJID, keyed by the dalmemex_id column.
     */
    public static boolean isMayKnowUserByDalmemexID(Context context,final String dalmemexID){
        boolean haveContact  = false;
        int iHaveContact = getInt(context, Profiles.CONTENT_URI, "have_contact", "dalmemex_id", dalmemexID);
        haveContact = iHaveContact == 1;
        return  haveContact;
    }

    // 是否是是broadcast user
    public static boolean isBroadCastUserByJID(Context context,final String jid) {
        boolean isBroadCastUser  = false;
        int result = getInt(context, Profiles.CONTENT_URI, "is_channel_user", "jid", jid);
        isBroadCastUser = result == 1;
        return isBroadCastUser;
    }

    public static boolean isBroadCastUserByDalmemexID(Context context,final String dalmemexID) {
        boolean isBroadCastUser  = false;
        int result = getInt(context, Profiles.CONTENT_URI, "is_channel_user", "dalmemex_id", dalmemexID);
        isBroadCastUser = result == 1;
        return isBroadCastUser;
    }

    /**
     * Sorts the list in place with ContactComparator; a null or empty list is left as it is.
     */
    public static void sortProfileByName(List<ProfileItem> profileItemList) {
        if (!CollectionUtils.isEmpty(profileItemList)) {
            Collections.sort(profileItemList, new ContactComparator());
        }
    }

    public static List<String> getMayKnowContactCursor(Context context) {
        List<String> mayKnowContactList = new ArrayList<String>();
        String[] PROJECTION = { "jid"};
        Cursor cursor = getMayKnowContactCursor(context,PROJECTION);
        if (null != cursor) {
            int columnIndex = cursor.getColumnIndex("jid");
            // On an empty cursor moveToFirst fails and isAfterLast is true, so the loop adds
            // nothing; a null cursor also gives an empty list.
            for ( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                mayKnowContactList.add(cursor.getString(columnIndex));
            }
            cursor.close();
        }
        return  mayKnowContactList;
    }

    public static Cursor getMayKnowContactCursor(Context context, String[] columns){
        // A may-know contact here needs both have_contact and is_link_to_account equal to 1.
        return context.getContentResolver().query(Profiles.CONTENT_URI, columns, "have_contact =1 And is_link_to_account =1", null,null);
    }

    public static Cursor getMayKnowContactCursor(Context context, String[] columns, String selection){
        // The caller's selection is appended after AND as given, and no selection arguments are
        // passed, so it must be literal SQL with no placeholders. An empty selection leaves only
        // the two flag tests.
        if(!TextUtils.isEmpty(selection)) {
            selection = "have_contact =1 And is_link_to_account =1 And " + selection;
        } else {
            selection = "have_contact =1 And is_link_to_account =1";
        }
        return context.getContentResolver().query(Profiles.CONTENT_URI, columns, selection, null,null);
    }

    public static Cursor searchMayKnowContactCursor(Context context, String[] columns, String queryString){
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = null;

        // A null or empty query returns null without querying, so callers must handle a null
        // cursor.
        if(!TextUtils.isEmpty(queryString)) {
            // The space test runs on the untrimmed query, so "ann " takes the multi-word branch
            // and ends up with the single word ann.
            if(!queryString.contains(" ")){

                selection = "have_contact =1 And is_link_to_account =1 AND ( lower( name ) LIKE ?  OR  name LIKE ? ) ";
                // Each pattern goes in twice, lowercased against lower(name) and as typed against
                // name: Ann gives %ann% and %Ann%.
                selectionArgs = new String[]{"%" + queryString.toLowerCase() + "%", "%" + queryString + "%"};

            }else{
                // Each word adds two arguments. For example, "ann lee" gives %ann%, %ann%, %lee%,
                // %lee%. Leading and repeated spaces are dropped before splitting.
                String[] words = queryString.trim().split(" +");

                StringBuilder sb = new StringBuilder();
                // Both may-know flags are filtered, as in the single-word branch. Any one word
                // matching is enough.
                sb.append("have_contact =1 And is_link_to_account =1 AND (");

                int sizeOfWords = words.length;
                int lastIndex = sizeOfWords - 1;
                selectionArgs = new String[sizeOfWords * 2];
                // A query of only spaces trims to one empty word, whose %% patterns match every
                // may-know name.
                for (int i= 0;i<sizeOfWords;i++){
                    String word = words[i];
                    sb.append("lower( name ) LIKE ? ");
                    sb.append(" OR  name LIKE ? ");
                    selectionArgs[2 * i] = "%" + word.toLowerCase() + "%";
                    selectionArgs[2 * i + 1] = "%" + word + "%";
                    if (i < lastIndex) {
                        sb.append(" OR ");
                    }
                }
                sb = sb.append(")");

                selection = sb.toString();

                Log.d("com.dalmemex.provider.util", "searchMayKnowContactCursor()");
                Log.d("com.dalmemex.provider.util", "args => ", selection);
            }

             // Rows come ordered by name ascending; the caller closes the cursor.
             cursor = context.getContentResolver().query(Profiles.CONTENT_URI, columns, selection, selectionArgs,"name ASC");
        }
        return  cursor;
    }

    public static Cursor searchGroupChatCursor(Context context, String[] columns, String queryString){
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = null;

        if(!TextUtils.isEmpty(queryString)) {
            if(!queryString.contains(" ")){

                // Same search as searchMayKnowContactCursor, but limited to rows with type 1
                // instead of the two may-know flags.
                selection = "type = 1 AND ( lower( name ) LIKE ?  OR  name LIKE ? ) ";
                selectionArgs = new String[]{"%" + queryString.toLowerCase() + "%", "%" + queryString + "%"};

            }else{
                // Example: "team a" builds type = 1 AND (lower( name ) LIKE ?  OR  name LIKE ?  OR
                // lower( name ) LIKE ?  OR  name LIKE ? ) with args %team%, %team%, %a%, %a%.
                String[] words = queryString.trim().split(" +");

                StringBuilder sb = new StringBuilder();
                sb.append("type = 1 AND (");

                int sizeOfWords = words.length;
                int lastIndex = sizeOfWords - 1;
                selectionArgs = new String[sizeOfWords * 2];
                for (int i= 0;i<sizeOfWords;i++){
                    String word = words[i];
                    sb.append("lower( name ) LIKE ? ");
                    sb.append(" OR  name LIKE ? ");
                    selectionArgs[2 * i] = "%" + word.toLowerCase() + "%";
                    selectionArgs[2 * i + 1] = "%" + word + "%";
                    if (i < lastIndex) {
                        sb.append(" OR ");
                    }
                }
                sb = sb.append(")");

                selection = sb.toString();

                Log.d("com.dalmemex.provider.util", "searchGroupChatCursor()");
                Log.d("com.dalmemex.provider.util", "args => ", selection);
            }

            cursor = context.getContentResolver().query(Profiles.CONTENT_URI, columns, selection, selectionArgs,"name ASC");
        }
        return  cursor;
    }

    public static Cursor queryDalmemexUser(Context context, String[] columns, String selection, String[] selectionArgs, String sortOrder) {
        return context.getContentResolver().query(Profiles.CONTENT_URI, columns, selection, selectionArgs, sortOrder);
    }

    /**
     * No selection arguments are passed, so the selection must be literal SQL; rows come sorted by
     * name.
     */
    public static Cursor getUserProfileCursor(Context context, String[] columns, String selection){
        return context.getContentResolver().query(Profiles.CONTENT_URI, columns, selection, null,"name ASC");
    }

    /**
     * Reads dalmemex_id from the row whose jid matches.
     */
    public static String getDalmemexIdByJid(Context context,String jid) {
        return getString(context, Profiles.CONTENT_URI,"dalmemex_id","jid",jid);
    }

    /**
     * The list must be non-null; each jid gets its own delete call, and deleteProfile skips empty
     * entries.
     */
    public static void deleteProfiles(Context context, List<String> jidList ){
            for (String jid : jidList){
                deleteProfile(context,jid);
            }

    }

    public static void deleteProfile(Context context,String jid) {
        Log.d("com.dalmemex.provider.util", "deleteProfile() jid = ", jid);
        // Deletes every row whose jid equals the argument; null or empty jids are ignored.
        if (!TextUtils.isEmpty(jid)) {
            ContentResolver cr = context.getContentResolver();
            cr.delete(Profiles.CONTENT_URI, "jid=?", new String[]{jid});
        }
    }

    /**
     * Writes is_dalmemex_team_user on every row with this jid; true only if a row changed.
     */
    public static boolean updateIsDalmemexTeamUser(Context context,String jid,boolean isChatzTeamUser) {
        ContentValues values = new ContentValues();
        values.put("is_dalmemex_team_user", isChatzTeamUser);
        int result = context.getContentResolver().update(Profiles.CONTENT_URI, values, "jid=?", new String[]{jid});
        return result > 0;
    }

    public static Cursor getDalmemexTeamUserCursor(Context context) {
        return context.getContentResolver().query(Profiles.CONTENT_URI, null, "is_dalmemex_team_user =1"  , null,null);
    }

    /**
     * Channel users here must also have have_contact equal to 1; all columns are returned.
     */
    public static Cursor getSubscribedChannelUsers(Context context) {
        return context.getContentResolver().query(Profiles.CONTENT_URI, null, "have_contact =1 And is_channel_user=1", null,null);
    }

    /**
     * Sets type to TYPE_GROUP_ID on every row whose domain equals the literal below, whatever type
     * it held; running it again only rewrites the same value.
     */
    public static void correctGroupProfileType(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("type", Profiles.TYPE_GROUP_ID);

        Uri uri = Profiles.CONTENT_URI;
        context.getContentResolver().update(uri, cv, "domain=?", new String[]{"g.chat.example"});
    }

    /** Marks the profile of uuid as a phone-book contact, shown under displayNumber. */
    public static void updateHavePhoneBookProfiles(Context context, String uuid, String displayNumber) {
        ContentValues cv = new ContentValues();
        cv.put(Profiles.IS_MAYKNOW_USER, 1);
        cv.put(Profiles.DISPLAY_NUMBER, displayNumber);
        // Matches on the uuid column, not jid; when no row matches, nothing is created.
        context.getContentResolver().update(Profiles.CONTENT_URI, cv, "uuid=?", new String[] { uuid });
    }

    /** How many phone-book contacts there are. */
    public static int queryAllPhoneBookUser(Context context) {
        // Counts rows whose Profiles.IS_MAYKNOW_USER equals 1.
        return count(context, Profiles.IS_MAYKNOW_USER + "=?", new String[] { "1" });
    }

    /** How many phone-book contacts are not Dalmemex users. */
    public static int queryNonDalmemexUser(Context context) {
        // Counts rows with Profiles.IS_MAYKNOW_USER 1 and Profiles.IS_LINK_TO_ACCOUNT 0, passed as
        // string arguments.
        return count(context, Profiles.IS_MAYKNOW_USER + "=? AND " + Profiles.IS_LINK_TO_ACCOUNT + "=?", new String[] { "1", "0" });
    }

    private static int count(Context context, String where, String[] args) {
        // Only the _id column is fetched, since just the row count is used; a null cursor counts
        // as 0.
        Cursor c = context.getContentResolver().query(Profiles.CONTENT_URI, new String[] { Profiles._ID }, where, args, null);
        if (c == null) {
            return 0;
        }
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The account's voice introduction URL, kept in the app's preferences ("null" once removed). */
    public static String getVoiceUrl(Context context, String accountUuid) {
        // The key is voice_url_ followed by the account uuid; an absent key gives null.
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context).getString("voice_url_" + accountUuid, null);
    }

    public static void setVoiceUrl(Context context, String accountUuid, String url) {
        // apply() writes to disk asynchronously, but the in-memory preferences change at once, so
        // a getVoiceUrl right after sees the new value.
        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("voice_url_" + accountUuid, url).apply();
    }
}
