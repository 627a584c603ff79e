/*
 * Reads and writes per-group rows in the groups table of the profiles content provider, keyed by
 * group JID. Each row holds the admin, the member list as one JSON string, a sync time and a
 * creation time. Writers first resolve or create the row id with getIdOrCreate and then update by
 * _id. Adding or removing a member reads the whole JSON list, edits it in memory, writes it back
 * and saves a group event message for the matching chat. These paths are static synchronized, so
 * such calls within one process do not interleave.
 */
package com.dalmemex.provider.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GroupsUtils extends DatabaseUtils {

    /**
     * Single-column projections used by getAdmin and getMembers.
     */
    private static final String[] adminColumns = {"admin"};
    private static final String[] membersColumns = {"members"};

    /**
     * Returns the _id of the row whose group_jid matches, inserting a row with sync_time 0 when
     * none exists. It returns -1 for an empty JID or when the insert yields no URI.
     */
    public static long getIdOrCreate(Context context, String groupJid) {
        Log.v("com.dalmemex.provider.util", "GroupsUtils.getIdOrCreate(context,", groupJid, ")");
        long id = -1L;

        if (!TextUtils.isEmpty(groupJid)) {
            Cursor cursor = context.getContentResolver().query(ProfilesContract.Groups.CONTENT_URI, PROJECTION_ID, "group_jid=?",
                    new String[]{groupJid}, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("_id");
                    id = cursor.getLong(index);
                } else {
                    id = -1L;
                }
                cursor.close();
            } else {
                id = -1L;
            }

            // -1 here means no matching row or no cursor, and either case leads to the insert.
            if (-1L == id) {
                ContentValues values = new ContentValues();
                values.put("group_jid", groupJid);
                values.put("sync_time", 0);
                Uri uri = context.getContentResolver().insert(ProfilesContract.Groups.CONTENT_URI, values);

                if (null != uri) {
                    id = ContentUris.parseId(uri);
                }
            }
        }

        return id;
    }

    /**
     * Exact, case-sensitive string comparison of the stored admin with the user. False when either
     * is null or empty, including when the group has no row.
     */
    public static boolean isAdmin(Context context, String jidGroup, String user) {
        String admin = getAdmin(context, jidGroup);
        if (!TextUtils.isEmpty(admin) && !TextUtils.isEmpty(user)) {
            return admin.equals(user);
        }
        return false;
    }

    public static String getAdmin(Context context, String groupJid) {
        Log.w("com.dalmemex.provider.util", "GroupsUtils.getAdmin(context,", groupJid, ")");
        String admin = null;

        if (!TextUtils.isEmpty(groupJid)) {
            Cursor cursor = context.getContentResolver().query(ProfilesContract.Groups.CONTENT_URI, adminColumns, "group_jid=?",
                    new String[]{groupJid}, null);

            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("admin");
                    admin = cursor.getString(index);
                }
                cursor.close();
            }
        }

        return admin;
    }

    /**
     * Creates the group row if needed, then overwrites admin and sync_time with the caller's
     * values. Returns false only when no row id could be obtained; the update's affected-row count
     * is not checked.
     */
    public static boolean setAdmin(Context context, String groupJid, String admin, long syncTime) {
        Log.w("com.dalmemex.provider.util", "GroupsUtils.setAdmin(context,", groupJid, ",", admin, ")");
        boolean result = true;
        long id = getIdOrCreate(context, groupJid);

        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("admin", admin);
            values.put("sync_time", syncTime);
            context.getContentResolver().update(ProfilesContract.Groups.CONTENT_URI, values, "_id=" + id, null);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Reads sync_time from the row matching group_jid through the inherited getLong helper.
     */
    public static long getSyncTime(Context context, String groupJid) {

        return getLong(context, ProfilesContract.Groups.CONTENT_URI, "sync_time", "group_jid", groupJid);
    }

    public static long getCreatedDate(Context context, String groupJid) {

        return getLong(context, ProfilesContract.Groups.CONTENT_URI, "created_at", "group_jid", groupJid);
    }

    /**
     * Queries the full member list from the provider on every call; nothing is cached.
     */
    public synchronized static boolean isMember(Context context, String groupJid, String user) {
        Log.w("com.dalmemex.provider.util", "GroupsUtils.isMember(context,", groupJid, ",", user, ")");
        if (!TextUtils.isEmpty(user)) {
            List<String> members = getMembers(context, groupJid);
            return members.contains(user);
        }

        return false;
    }

    /**
     * For an empty JID this returns Collections.emptyList, which cannot be modified; addMember and
     * removeMember avoid that case by rejecting an empty JID first. Otherwise json stays null when
     * there is no cursor or no row, and that null is handed to GsonHelper.toStringList.
     */
    public synchronized static List<String> getMembers(Context context, String groupJid) {
        Log.w("com.dalmemex.provider.util", "GroupsUtils.getMembers(getMembers,", groupJid, ")");
        List<String> members;
        if (TextUtils.isEmpty(groupJid)) {
            members = Collections.emptyList();
        } else {
            Cursor cursor = context.getContentResolver().query(ProfilesContract.Groups.CONTENT_URI, membersColumns, "group_jid=?",
                    new String[]{groupJid}, null);

            String json = null;
            if (null != cursor) {
                if (cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex("members");
                    json = cursor.getString(index);
                }
                cursor.close();
            }

            members = GsonHelper.toStringList(json);
        }

        return members;
    }

    /**
     * Rewrites the whole members JSON and stamps sync_time with the local clock in milliseconds.
     * Its only callers, addMember and removeMember, already hold the class lock.
     */
    private synchronized static boolean updateMembers(Context context, String groupJid, List<String> members) {
        Log.w("com.dalmemex.provider.util", "GroupsUtils.setMembers(getMembers,", groupJid, ")");
        boolean result;
        long id = getIdOrCreate(context, groupJid);

        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("members", GsonHelper.toJson(members));
            values.put("sync_time", System.currentTimeMillis());
            context.getContentResolver().update(ProfilesContract.Groups.CONTENT_URI, values, "_id=" + id, null);
            result = true;
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Replaces admin and members in one update and sets created_at from the XMPP server time.
     * Unlike updateMembers, it leaves sync_time untouched and saves no join or leave messages.
     */
    public static boolean setMembers(Context context, String groupJid, List<String> members, String admin) {

        long id = getIdOrCreate(context, groupJid);
        boolean result;
        if (id > 0) {
            ContentValues values = new ContentValues();
            values.put("admin", admin);
            values.put("members", GsonHelper.toJson(members));
            values.put("created_at", XmppTimeUtils.getInstance().getServerTime());
            context.getContentResolver().update(ProfilesContract.Groups.CONTENT_URI, values, "_id=" + id, null);
            result = true;
        } else {
            result = false;
        }

        return result;
    }


    public synchronized static boolean addMember(Context context, String groupJid, String user) {
        // Resolves the chat for the group JID first. When there is no chat (id not above 0), the
        // member is not added and false is returned.
        long chatID = ChatsUtils.getId(context, groupJid);
        return chatID > 0 && addMember(context, chatID, groupJid, user);
    }

    /**
     * Returns true for a non-empty group and user even when the user is already a member, in which
     * case nothing is written. The list is written back before the event message is saved, and the
     * result of updateMembers is not checked.
     */
    public synchronized static boolean addMember(Context context, long chatId, String groupJid, String user) {
        boolean result = true;

        if (!TextUtils.isEmpty(groupJid) && !TextUtils.isEmpty(user)) {
            List<String> members = getMembers(context, groupJid);
            if (!members.contains(user)) {
                members.add(user);
                updateMembers(context, groupJid, members);
                // 101: member joined the group
                MessagesUtils.saveGroupMessage(context, chatId, groupJid, user, null, 101);
            }
        } else {
            result = false;
        }

        return result;
    }

    public synchronized static boolean removeMember(Context context, String groupJid, String user) {
        long chatID = ChatsUtils.getId(context, groupJid);
        return chatID > 0 && removeMember(context, chatID, groupJid, user);
    }

    /**
     * Mirror of addMember: true for non-empty arguments whether or not the user was present, and
     * the leave message is saved only after an actual removal.
     */
    public synchronized static boolean removeMember(Context context, long chatId, String groupJid, String user) {
        boolean result = true;

        if (!TextUtils.isEmpty(groupJid) && !TextUtils.isEmpty(user)) {
            List<String> members = getMembers(context, groupJid);
            if (members.contains(user)) {
                // List.remove(Object) drops only the first equal entry, so a JID listed twice
                // would remain once.
                members.remove(user);
                updateMembers(context, groupJid, members);
                // 102: member left the group
                MessagesUtils.saveGroupMessage(context, chatId, groupJid, user, null, 102);
            }
        } else {
            result = false;
        }

        return result;
    }

    public synchronized static List<String> getMembersName(Context context, String groupJid, String user) {
        List<String> members = getMembers(context, groupJid);

        return getMembersName(context, members, user);
    }

    /**
     * Resolves member JIDs to profile names, leaving out the user. The user is removed from the
     * list passed in, so the caller sees that list change. JIDs with no matching profile row
     * contribute no name.
     */
    public synchronized static List<String> getMembersName(Context context, List<String> jids, String user) {
        List<String> members = new ArrayList<>();

        if (null != jids) {
            jids.remove(user);
            String[] projection = {"name"};
            StringBuilder sb = new StringBuilder();
            // For jids a and b'c the selection becomes jid IN ( 'a','b''c').
            sb.append("jid IN ( ");

            boolean first = true;
            // String.valueOf turns a null entry into the literal text null.
            for (String jid : jids) {
                if (!first) {
                    sb.append(',');
                }

                // quotes inside the jid are doubled so the literal cannot be broken out of
                sb.append("'" + String.valueOf(jid).replace("'", "''") + "'");

                first = false;
            }
            sb.append(")");

            String selection = sb.toString();
            Log.d("com.dalmemex.provider.util", "selection = ", selection);

            Cursor cursor = ProfilesUtils.getUserProfileCursor(context, projection, selection);
            if (null != cursor) {
                int index = cursor.getColumnIndexOrThrow("name");
                // Collects the name column of every returned row; a null name is added as null.
                for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                    String name = cursor.getString(index);
                    members.add(name);
                }

                cursor.close();
            }
        }

        return members;
    }

    /**
     * Joins the other members' names with a comma and a space. When jidSelf is in the group, the
     * joined text is passed as the format argument of only_you if no other names were found, or of
     * and_you otherwise.
     */
    public static String getMembersString(Context context, String jidSelf, String groupJid) {
        List<String> jids = getMembers(context, groupJid);
        // Checked before getMembersName, which removes jidSelf from jids.
        boolean contains = jids.contains(jidSelf);
        List<String> list = getMembersName(context, jids, jidSelf);
        StringBuilder sb = new StringBuilder();
        int size = list.size();
        for (int i = 0; i < size; i++) {
            sb.append(list.get(i));
            if (i < size - 1) {
                sb.append(", ");
            }
        }
        String members = sb.toString();
        if (contains) {
            members = context.getString(members.isEmpty() ? R.string.only_you : R.string.and_you, sb.toString());
        }
        return members;
    }

}
