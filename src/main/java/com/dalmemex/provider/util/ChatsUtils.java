package com.dalmemex.provider.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.client.model.chat.ChatRoomConfig;
import com.dalmemex.provider.ChatsContract.Chats;
import com.dalmemex.util.GsonHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes chats rows through the chats provider. A chat is keyed by its bare jid. The
 * older account/subject members map the subject to the jid: the chats table keeps no account, so
 * an account argument does not narrow anything.
 */
public final class ChatsUtils extends DatabaseUtils {

    /**
     * Columns of the chat list: the chat row with its last message ("chats/preview" joins them).
     */
    private static final String[] PREVIEW_PROJECTION = {
            "chats._id AS _id", "jid", "type", "message_count", "unread_count", "last_msg_id",
            "last_update", "unsent_text", "chat_config", "origin", "status", "from_jid_id",
            "from_jid_domain_id", "group_uuid_id", "sent_time", "received_time", "body_type",
            "body_text", "body_media_id", "body_res_id", "description", "remaining_time",
            "recycled", "additional_info", "layout_type", "comic_avatar"
    };

    private ChatsUtils() {
    }

    /**
     * Chat id for the jid, or -1.
     */
    public static long getId(Context context, String jid) {
        return TextUtils.isEmpty(jid) ? -1 : getRowId(context, Chats.CONTENT_URI, Chats.JID, jid);
    }

    public static long getId(Context context, String accountUuid, String subjectUuid) {
        return getId(context, subjectUuid);
    }

    /**
     * Chat id for the jid; a missing chat is created with this type (and its opening message).
     * Returns -1 for an empty jid or a failed insert.
     */
    public static long getIdOrCreate(Context context, String jid, int type) {
        if (TextUtils.isEmpty(jid)) {
            return -1;
        }
        ContentValues values = new ContentValues();
        values.put(Chats.JID, jid);
        values.put(Chats.TYPE, type);
        Uri uri = context.getContentResolver().insert(Chats.CONTENT_UUIDS_TO_ID_URI, values);
        return uri == null ? -1 : ContentUris.parseId(uri);
    }

    public static long getIdOrCreate(Context context, String accountUuid, String subjectUuid, int type) {
        return getIdOrCreate(context, subjectUuid, type);
    }

    public static String getSubjectUuid(Context context, long chatId) {
        return getString(context, Chats.CONTENT_URI, Chats.JID, Chats._ID, chatId);
    }

    /**
     * Always null: chats are not kept per account.
     */
    public static String getAccountUuid(Context context, long chatId) {
        return null;
    }

    public static Cursor getChatCursor(Context context, long chatId, String[] columns) {
        return context.getContentResolver().query(ContentUris.withAppendedId(Chats.CONTENT_URI, chatId),
                columns, null, null, null);
    }

    /**
     * Every chat with its last message, most recently updated first.
     */
    public static Cursor getChatsWithPreview(Context context) {
        return getChatsWithPreview(context, (String) null);
    }

    /**
     * The chats that match the where clause (on chats and message columns), with their last message.
     */
    public static Cursor getChatsWithPreview(Context context, String where) {
        return context.getContentResolver().query(Chats.CONTENT_PREVIEW_URI, PREVIEW_PROJECTION,
                TextUtils.isEmpty(where) ? null : where, null, "chats." + Chats.LAST_UPDATE + " DESC");
    }

    public static Cursor getChatsWithPreview(Context context, String[] accountUuids) {
        return getChatsWithPreview(context);
    }

    /**
     * Unread messages over all chats.
     */
    public static int getAllUnreadChatsCount(Context context) {
        int count = 0;
        Cursor cursor = context.getContentResolver().query(Chats.CONTENT_URI,
                new String[] { "SUM(" + Chats.UNREAD_COUNT + ")" }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
            cursor.close();
        }
        return count;
    }

    public static int getUnreadChatsCount(Context context, String accountUuid) {
        return getAllUnreadChatsCount(context);
    }

    /**
     * Jids of all one-to-one chats.
     */
    public static List<String> getAllSingleUserChatJids(Context context) {
        List<String> jids = new ArrayList<String>();
        Cursor cursor = context.getContentResolver().query(Chats.CONTENT_URI, new String[] { Chats.JID },
                Chats.TYPE + "=" + Chats.TYPE_SINGLE_USER_CHAT, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                jids.add(cursor.getString(0));
            }
            cursor.close();
        }
        return jids;
    }

    /**
     * The chat's stored config (JSON in chat_config), or null when none is stored.
     */
    public static ChatRoomConfig getChatRoomConfig(Context context, long chatId) {
        String json = getString(context, Chats.CONTENT_URI, Chats.CHAT_ROOM_CONFIG, Chats._ID, chatId);
        return TextUtils.isEmpty(json) ? null : GsonHelper.fromJson(json, ChatRoomConfig.class);
    }

    public static boolean updateChatRoomConfig(Context context, long chatId, ChatRoomConfig config) {
        ContentValues values = new ContentValues();
        values.put(Chats.CHAT_ROOM_CONFIG, GsonHelper.toJson(config));
        return chatId > 0 && context.getContentResolver().update(
                ContentUris.withAppendedId(Chats.CONTENT_URI, chatId), values, null, null) > 0;
    }

    /**
     * After a free SMS could not be delivered, brings the subject's chat to the top of the chat
     * list, so the failed message is seen.
     */
    public static void activeFreeSmsChatRoom(Context context, String accounts, String subject) {
        long chatId = getId(context, accounts, subject);
        if (chatId > 0) {
            ContentValues values = new ContentValues();
            values.put(Chats.LAST_UPDATE, System.currentTimeMillis());
            context.getContentResolver().update(ContentUris.withAppendedId(Chats.CONTENT_URI, chatId), values, null, null);
        }
    }
}
