/*
 * Reads and writes chat message rows through the content provider at Messages.CONTENT_URI, using
 * column names as raw strings. The save methods build one ContentValues row per message and insert
 * it. Incoming saves first resolve a chat ID through ChatsUtils and map JIDs to dictionary IDs
 * through DictionaryUtils. For voice and image messages they also register a media row through
 * MessageMediaUtils, then link it to the new message or remove it if the insert fails. The
 * remaining static helpers query or update single columns by row ID, packet ID or chat ID. They
 * also build display text for group and single-chat events, and handle timed (remaining_time)
 * messages through the recycle and delete steps.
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

import com.dalmemex.R;
import com.dalmemex.client.model.chat.msg.UrlPreviewData;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.service.xmpp.XmppTimeUtils;
import com.dalmemex.util.DalmemexStringUtils;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.XMPPHelper;

import java.io.File;
import java.util.Date;
import java.util.Random;

import org.jivesoftware.smack.util.Base64;

/**
 * 消息工具类
 */
public final class MessagesUtils extends DatabaseUtils {
    /**
     * 保存消息
     *
     * @param context      上下文
     * @param chatId       会话ID
     * @param toJidId      toJidId
     * @param toUUIDId     toUUUId
     * @param type         类型：Chat、GroupChat
     * @param bodyType     消息类型
     * @param bodyText     消息内容
     * @param bodyMediaId  MediaId
     * @param bodyResId    资源ID
     * @param status       状态
     * @param desc         描述
     * @param remainTime   剩余阅读时间
     * @param comicAvatar  头像
     */
    public static long saveOutgoingMessage(Context context,
            long chatId,
            long toJidId,
            long toUUIDId,
            /** Only Chat or GroupUUID **/
            int type,
            int bodyType,
            String bodyText,
            long bodyMediaId,
            int bodyResId,
            int status,
            String desc,
            int remainTime,
            String comicAvatar) {
        // Delegates with origin fixed at 1, the same origin value that setStatus(Context, String,
        // int) later filters on when it updates outgoing rows by packet ID.
        return saveOutgoingMessage(context, chatId, toJidId, toUUIDId, type,
                bodyType, bodyText, 1,
                bodyMediaId, bodyResId, status, desc, remainTime, comicAvatar);
    }

    /**
     * 保存发送的消息
     *
     * @param context      上下文
     * @param chatId       会话ID
     * @param toJidId      toJidId
     * @param toUUIDId     toUUUId
     * @param type         类型：Chat、GroupChat
     * @param bodyType     消息类型
     * @param bodyText     消息内容
     * @param origin       来源
     * @param bodyMediaId  MediaId
     * @param bodyResId    资源ID
     * @param status       状态
     * @param desc         描述
     * @param remainTime   剩余阅读时间
     * @param comicAvatar  头像
     */
    public static long saveOutgoingMessage(Context context,
            long chatId,
            long toJidId,
            long toUUIDId,
            /** Only Chat or GroupUUID **/
            int type,
            int bodyType,
            String bodyText,
            int origin,
            long bodyMediaId,
            int bodyResId,
            int status,
            String desc,
            int remainTime,
            String comicAvatar) {

        // Returns -1 before touching the provider when either ID is not a real row ID (below 1),
        // so callers can treat -1 as "not saved" whether the input was bad or the insert failed.
        if (chatId < 1 || toJidId < 1) {
            return -1;
        }

        // result stays -1 unless the provider hands back a URI for the new row.
        ContentValues contentValues = null;
        long result = -1;
        // 们组JId
        long groupUUID = (1 == type) ? toJidId : -1l;
        // 消息内容
        contentValues = new ContentValues();
        // The outgoing row has no sender dictionary entries, so from_jid_id and from_jid_domain_id
        // are written as -1 below, while the recipient IDs go into the to_ columns.
        contentValues.put("chat_id", chatId);
        contentValues.put("origin", origin);
        contentValues.put("from_jid_id", -1);
        contentValues.put("from_jid_domain_id", -1);
        contentValues.put("to_jid_id", toJidId);
        // toUUIDId is stored in the to_jid_domain_id column.
        contentValues.put("to_jid_domain_id", toUUIDId);
        // Holds toJidId only when type is 1; for any other type it is -1, e.g. type 0 with toJidId
        // 42 stores -1 here.
        contentValues.put("group_uuid_id", groupUUID);
        contentValues.put("status", status);
        // The sent time comes from XmppTimeUtils' server time rather than the device clock, so
        // outgoing rows are stamped on the same clock as server-side times.
        contentValues.put("sent_time",
                XmppTimeUtils.getInstance().getServerTime());
        contentValues.put("body_type", bodyType);
        contentValues.put("body_text", bodyText);
        contentValues.put("body_media_id", bodyMediaId);
        contentValues.put("body_res_id", bodyResId);// 资源ID
        contentValues.put("description", desc);
        contentValues.put("remaining_time", remainTime);
        // Picks a value from 0 to 11 inclusive for each new message; see randomInRange.
        contentValues.put("comic_bubble_color",
                randomInRange(0, 11));
        contentValues.put("comic_avatar", comicAvatar);
        // The provider returns the new row's URI, or null if it did not insert.
        Uri uri = context.getContentResolver().insert(
                Messages.CONTENT_URI, contentValues);
        // ContentUris.parseId reads the trailing path segment of the returned URI as the new row
        // ID.
        result = uri != null ? ContentUris.parseId(uri) : -1;
        return result;
    }

    /**
     * 根据消息中的URL解析布局类型
     */
    private static int resolveLayoutType(String bodyText, int originalType) {
        // Any type other than the two text layouts passes through unchanged, as does text without
        // a URL.
        int result = originalType;

        // Only text layouts are upgraded to URL layouts, and only when DalmemexStringUtils detects
        // a URL in the body.
        if ((originalType == Messages.Layout.TYPE_TEXT
                || originalType == Messages.Layout.TYPE_PLAIN_TEXT)
                && DalmemexStringUtils.containUrl(bodyText)) {
            // url is the extracted URL part of bodyText, so its length is at most the body's
            // length when it is a substring.
            String url = DalmemexStringUtils.extractUrl(bodyText);

            result = bodyText.length() > url.length()
                    ? Messages.Layout.TYPE_URL_WITH_TEXT
                    : Messages.Layout.TYPE_URL;
        }
        return result;
    }

    /**
     * 将消息保存至数据室中
     *
     * @param context      上下文
     * @param jid          联系人Jid
     * @param senderName   发送者名称
     * @param senderJid    发送者Jid
     * @param chatType     会话类型
     * @param time         发送时间
     * @param packetId     PacketID
     * @param type         消息类型
     * @param bodyText     消息内容
     * @param unEncrypted  是否加密的数据
     * @param serverUrl    资管url地址
     * @param thumbnailUrl 缩率图Url地址
     * @param desc         描述
     * @param serverTime   阅读时间
     * @param comicAvatar  头像
     */
    public static long saveIncomingMessage(Context context,
            String jid,
            String senderName,
            String senderJid,
            int chatType,
            long time,
            String packetId,
            int type,
            String bodyText,
            int unEncrypted,
            String serverUrl,
            String thumbnailUrl,
            String desc,
            int serverTime,
            String comicAvatar) {
        // Delegates with origin fixed at 2, the same origin value the duplicate-packet check below
        // filters on.
        return saveIncomingMessage(context, jid, senderName, senderJid,
                chatType, time, packetId, type, bodyText,
                unEncrypted, 2, serverUrl,
                thumbnailUrl, desc, serverTime, comicAvatar);
    }

    /**
     * 将消息保存至数据室中
     * 
     * @param context
     *            上下文
     * @param jid
     *            联系人Jid
     * @param senderName
     *            发送者名称
     * @param senderJid
     *            发送者Jid
     * @param chatType
     *            会话类型
     * @param time
     *            发送时间
     * @param packetId
     *            PacketID
     * @param type
     *            消息类型
     * @param bodyText
     *            消息内容
     * @param unEncrypted
     *            是否加密的数据
     * @param origin
     *            来源
     * @param serverUrl
     *            资管url地址
     * @param thumbnailUrl
     *            缩率图Url地址
     * @param desc
     *            描述
     * @param remainTime
     *            阅读时间
     * @param comicAvatar
     *            头像
     * @return
     */
    public static long saveIncomingMessage(Context context,
            String jid,
            String senderName,
            String senderJid,
            int chatType,
            long time,
            String packetId,
            int type,
            String bodyText,
            int unEncrypted,
            int origin,
            String serverUrl,
            String thumbnailUrl,
            String desc,
            int remainTime,
            String comicAvatar) {
        // Logs every argument, including the message body, at debug level.
        Log.d("com.dalmemex.provider.util", "MessageUtils.saveIncomingMessageV2( " + jid + ","
                + senderName + "," + new Date(time).toString() + ","
                + packetId + "," + type + "," + bodyText + ","
                + unEncrypted + ", " + serverUrl + ")");
        // Entry 0 of the split JID is used as the chat key and sender key, and entry 1 as the
        // domain part for one-to-one chats.
        String[] splitJids = XMPPHelper.splitJid(jid);

        // 是否群
        boolean isGroup = XMPPHelper.isGroupJid(jid);
        // ID
        long id = -1;
        // 会话ID
        long chatId = ChatsUtils.getIdOrCreate(context, splitJids[0],
                chatType);
        // 媒体ID
        long mediaId = -1;
        // 会话未创建成功
        if (-1 == chatId)
            return -1;
        // 消息是否群消息
        if (isGroup && !TextUtils.isEmpty(packetId)) {
            // Looks up the dictionary ID of the bare JID without creating one, so a JID never seen
            // before (-1) skips the lookup.
            long fromJidIdId = DictionaryUtils.getId(context,
                    splitJids[0]);
            if (-1 != fromJidIdId) {
                // Finds a message in this chat with the same sender ID and packet ID. The packet
                // ID is bound as an argument, while the numeric IDs are appended into the SQL
                // text.
                Cursor cursor = context.getContentResolver().query(
                        Messages.CONTENT_URI,
                        PROJECTION_ID,
                        new StringBuilder("chat_id").append("=")
                                .append(chatId).append(" AND ")
                                .append("from_jid_id")
                                .append("=").append(fromJidIdId)
                                .append(" AND ").append("packet_id")
                                .append("=?").toString(),
                        new String[] { packetId }, null);

                // Only the first match is read; the cursor is closed either way.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        id = cursor.getLong(cursor
                                .getColumnIndexOrThrow("_id"));
                    }
                    cursor.close();
                }
            }
        }
        // 消息ID已存在，消息来源为Remote
        if (!TextUtils.isEmpty(packetId)) {
            // Duplicate guard for any chat type: a message with this packet ID that already
            // arrived in this chat from this JID is not stored again.
            long fromJidIdId = DictionaryUtils.getId(context,
                    splitJids[0]);
            if (-1 != fromJidIdId) {
                // The selection is origin=2 AND chat_id=... AND from_jid_id=... AND packet_id=?,
                // so only rows saved with origin 2 count as duplicates.
                Cursor cursor = context.getContentResolver().query(
                        Messages.CONTENT_URI,
                        PROJECTION_ID,
                        new StringBuilder("origin").append("=")
                                .append(2)
                                .append(" AND ").append("chat_id")
                                .append("=").append(chatId).append(" AND ")
                                .append("from_jid_id")
                                .append("=").append(fromJidIdId)
                                .append(" AND ").append("packet_id")
                                .append("=?").toString(),
                        new String[] { packetId }, null);
                // A matching row means the packet was already stored. The method returns -1 after
                // closing the cursor and inserts nothing, so repeated deliveries of one packet do
                // not create a second row.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        cursor.close();
                        return -1;
                    }
                    cursor.close();
                }
            }
        }
        // ************* 消息处理 ************* //
        boolean isRemote = false;
        // Voice and image messages get a media row before the message row, so its ID can be
        // written to body_media_id. Text types are narrowed by emoji content, and all other types
        // are saved as given.
        switch (type) {
            case Messages.TYPE_VOICE_NOTE:
            case Messages.TYPE_ANNOUNCE_VOICE: {
                // Registers the server URL as remote media for this chat with no local path or
                // thumbnail. The returned ID is kept so the media can be tied to the message or
                // removed after the insert.
                mediaId = MessageMediaUtils.addRemoteUrl(context, chatId,
                        serverUrl, null, null);
                isRemote = true;
                break;
            }
            case Messages.TYPE_IMAGE: {

                // thumbnailUrl holds Base64 thumbnail data here, not a URL. It is decoded only
                // when non-empty, otherwise no thumbnail is stored.
                byte[] thumbnailBlob = null;
                if (!TextUtils.isEmpty(thumbnailUrl)) {
                    thumbnailBlob = Base64.decode(thumbnailUrl);
                }
                Bitmap bitmap = null;
                if (thumbnailBlob != null) {
                    // The decoded thumbnail is blurred and re-encoded, so the stored thumbnail
                    // blob is the blurred version, not the bytes that arrived.
                    bitmap = BitmapFactory.decodeByteArray(
                            thumbnailBlob, 0, thumbnailBlob.length);
                    bitmap = ImageUtil.blurBitmap(bitmap);
                    thumbnailBlob = ImageUtil.bitmapToByteArray(bitmap);
                }
                mediaId = MessageMediaUtils.addRemoteUrl(context, chatId,
                        serverUrl, null, thumbnailBlob);
                // The blurred bitmap is only needed to produce the byte array, so it is recycled
                // once the media row has the bytes.
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
                isRemote = true;
                break;
            }
            case Messages.TYPE_ANNOUNCE_TEXT:
            case Messages.TYPE_ANNOUNCE_PLAIN_TEXT: {
                // Both announce text types collapse to one of two, chosen by emoji content. For
                // example, TYPE_ANNOUNCE_TEXT with no emoji is stored as TYPE_ANNOUNCE_PLAIN_TEXT.
                type = DalmemexStringUtils.containsEmoji(bodyText)
                        ? Messages.TYPE_ANNOUNCE_TEXT
                        : Messages.TYPE_ANNOUNCE_PLAIN_TEXT;
                break;
            }
            case Messages.TYPE_TEXT:
            case Messages.TYPE_PLAIN_TEXT: {
                // Same narrowing for ordinary text: a TYPE_PLAIN_TEXT body that contains an emoji
                // is stored as TYPE_TEXT.
                type = DalmemexStringUtils.containsEmoji(bodyText)
                        ? Messages.TYPE_TEXT
                        : Messages.TYPE_PLAIN_TEXT;
                break;
            }
            case Messages.TYPE_ANNOUNCE_NAV_TEXT:
            case Messages.TYPE_ANNOUNCE_NAV_PLAIN_TEXT: {
                // Same narrowing for the announce navigation text types.
                type = DalmemexStringUtils.containsEmoji(bodyText)
                        ? Messages.TYPE_ANNOUNCE_NAV_TEXT
                        : Messages.TYPE_ANNOUNCE_NAV_PLAIN_TEXT;
                break;
            }
            default:
                break;
        }
        // 单聊
        String fromJidId = isGroup ? senderJid : splitJids[0];
        // In a group the sender comes from senderJid and the domain entry uses null. In a
        // one-to-one chat both come from the split contact JID.
        String toJidId = isGroup ? null : splitJids[1];
        ContentValues values = new ContentValues();
        values.put("chat_id", chatId);
        values.put("origin", origin);
        // getIdOrCreate adds the JID to the dictionary if needed, so the stored sender column is a
        // dictionary ID rather than the JID string.
        values.put("from_jid_id",
                DictionaryUtils.getIdOrCreate(context, fromJidId));
        values.put("from_jid_domain_id",
                DictionaryUtils.getIdOrCreate(context, toJidId));
        // Incoming rows leave the recipient columns at -1, mirroring outgoing rows that leave the
        // sender columns at -1.
        values.put("to_jid_id", -1);
        values.put("to_jid_domain_id", -1);
        // Group messages record the dictionary ID of the full group JID; one-to-one messages store
        // -1.
        values.put(
                "group_uuid_id",
                isGroup ? DictionaryUtils.getIdOrCreate(context, jid)
                        : -1);
        values.put("status", Messages.STATUS_NEW);
        // sent_time keeps the sender's timestamp passed in as time, while received_time is the
        // local device clock at save time.
        values.put("sent_time", time);
        values.put("received_time", System.currentTimeMillis());
        values.put("packet_id", packetId);
        values.put("body_type", type);
        values.put("body_text", bodyText);
        values.put("body_media_id", mediaId);
        values.put("body_res_id", -1l);
        values.put("description", desc);
        // Same random 0 to 11 value as for outgoing messages.
        values.put("comic_bubble_color", randomInRange(0,
                11));
        values.put("comic_avatar", comicAvatar);
        // remaining_time is written only for positive values, so non-timed messages keep the
        // column's default rather than 0 or a negative number.
        if (remainTime > 0) {
            values.put("remaining_time", remainTime);
        }
        // Inserts the row; a null URI is treated as failure and turns into -1 below.
        Uri insertUri = context.getContentResolver().insert(
                Messages.CONTENT_URI, values);
        id = insertUri != null ? ContentUris.parseId(insertUri) : -1;
        Log.d("com.dalmemex.provider.util", "MessageUtils.Message ID: " + id + " BODY_TEXT: "
                + bodyText);
        // Only voice and image messages registered media, and only a media ID above 0 is handled.
        if (isRemote && (mediaId > 0)) {
            // If the message row was not created, the just-added media row would belong to
            // nothing, so it is deleted. Otherwise it is assigned to this chat and message, which
            // needs the new row ID and so must follow the insert.
            if (id < 1) {
                MessageMediaUtils.delete(context, mediaId);
            } else {
                MessageMediaUtils
                        .setOwner(context, mediaId, chatId, id);
            }
        }

        return id;
    }

    /**
     * 将消息保存至数据库中
     *
     * @param context     上下文
     * @param chatId      当前会话
     * @param groupJid    讨论组Jid
     * @param fromJid     发送者Jid
     * @param messageText 消息内容
     * @param code        消息类型
     */
    public static long saveGroupMessage(Context context, long chatId,
            String groupJid, String fromJid, String messageText, int code) {
        // Returns -1 for a chat ID below 1 without inserting.
        long id = -1;
        if (chatId < 1) {
            return id;
        }
        ContentValues contentValues = new ContentValues();
        contentValues.put("chat_id", chatId);
        // Group event rows are saved with system origin and status STATUS_READ, so they arrive
        // already marked as read.
        contentValues.put("origin", Messages.ORIGIN_SYSTEM);
        contentValues.put("from_jid_id",
                DictionaryUtils.getIdOrCreate(context, fromJid));
        // Like incoming group messages, the sender and group JIDs are stored as dictionary IDs and
        // the remaining JID columns as -1.
        contentValues.put("from_jid_domain_id", -1);
        contentValues.put("to_jid_id", -1);
        contentValues.put("to_jid_domain_id", -1);
        contentValues.put("group_uuid_id",
                DictionaryUtils.getIdOrCreate(context, groupJid));
        contentValues.put("status", Messages.STATUS_READ);
        // Both timestamps use the device clock; they come from two separate calls and so can
        // differ by a millisecond.
        contentValues.put("sent_time", System.currentTimeMillis());
        contentValues.put("received_time", System.currentTimeMillis());
        // code is the event type stored as body_type, which getGroupMessage later switches on to
        // build display text.
        contentValues.put("body_type", code);
        contentValues.put("body_text", messageText);
        // Group event rows have no media or resource, marked with -1.
        contentValues.put("body_media_id", -1);
        contentValues.put("body_res_id", -1);
        Uri insertUri = context.getContentResolver().insert(
                Messages.CONTENT_URI, contentValues);
        id = insertUri != null ? ContentUris.parseId(insertUri) : -1;
        return id;
    }

    /**
     * 获取消息的当前会话
     *
     * @param context   上下文
     * @param messageId 当前消息ID
     * @return 会话ID
     */
    public static long getChatId(Context context, final long messageId) {
        // Returns -1 for IDs below 1 without querying; otherwise the value comes from the
        // inherited getLong for this column of that row.
        long id = -1;
        if (messageId < 1) {
            return id;
        }
        return MessagesUtils.getLong(context, Messages.CONTENT_URI,
                "chat_id", messageId);
    }

    /**
     * 获取媒体信息
     *
     * @param context   上下文
     * @param messageId 获取消息的媒体信息
     * @return
     */
    public static long getMediaId(Context context, final long messageId) {
        // Same -1 guard as getChatId, reading body_media_id instead.
        long id = -1;
        if (messageId < 1) {
            return id;
        }
        return MessagesUtils.getLong(context, Messages.CONTENT_URI,
                "body_media_id", messageId);
    }

    /**
     * 获取消息的资源ID
     *
     * @param context   上下文
     * @param messageId 消息ID
     * @return
     */
    public static long getResId(Context context, final long messageId) {
        // Same -1 guard, reading body_res_id.
        long id = -1;
        if (messageId < 1) {
            return id;
        }
        return MessagesUtils.getLong(context, Messages.CONTENT_URI,
                "body_res_id", messageId);
    }

    /**
     * 获取消息的当前状态
     *
     * @param context   上下文
     * @param messageId 当前的消息ID
     * @return 消息的当前状态
     */
    public static int getStatus(Context context, final long messageId) {
        // Returns -1 for IDs below 1; otherwise uses the inherited getInt on the status column.
        int status = -1;
        if (messageId < 1) {
            return status;
        }
        return MessagesUtils.getInt(context, Messages.CONTENT_URI,
                "status", messageId);
    }

    /**
     * 为消息更新状态
     *
     * @param context   上下文
     * @param messageId 消息ID
     * @param status    消息状态
     */
    public static void setStatus(Context context, long messageId, int status) {

        // IDs below 1 are ignored, so no update runs for unsaved messages (-1).
        if (messageId < 1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("status", status);// 消息状态

        // The row ID is appended into the SQL text; at most one row matches.
        context.getContentResolver().update(Messages.CONTENT_URI, values,
                "_id" + "=" + messageId, null);
    }

    /**
     * 为消息更新状态
     *
     * @param context  上下文
     * @param packetId PacketId
     * @param status   状态
     */
    public static void setStatus(Context context, String packetId, int status) {

        // An empty or null packet ID is ignored rather than matching rows without a packet ID.
        if (TextUtils.isEmpty(packetId)) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("status", status);// 消息状态
        StringBuilder builder = new StringBuilder();
        // Restricts the update to rows with origin 1, the value saveOutgoingMessage uses by
        // default. A received message with the same packet ID keeps its status. The toString
        // result here is unused; the builder is converted again below.
        builder.append("origin").append("=")
                .append(1).append(" AND ")
                .append("packet_id").append("=?").toString();

        context.getContentResolver().update(Messages.CONTENT_URI, values,
                builder.toString(), new String[] { packetId });
    }

    /**
     * 设置免费消息状态
     * 
     * @param context
     *            上下文
     * @param messageId
     *            消息ID
     * @param status
     *            消息状态
     * @param isFreeSMS
     *            是否免费Sms
     */
    public static void setFreeSMSStatus(Context context, long messageId,
            int status, boolean isFreeSMS) {

        // Same guard as setStatus for IDs below 1.
        if (messageId < 1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("status", status);// 消息状态
        // Status and the free-SMS flag are written in one update so they change together.
        values.put("is_free_sms", isFreeSMS);// 是否免费短信

        context.getContentResolver().update(Messages.CONTENT_URI, values,
                "_id" + "=" + messageId, null);
    }

    /**
     * 批量更新会话中指定状态的消息状态
     *
     * @param context   上下文
     * @param chatId    会话ID
     * @param oldStatus 消息状态
     * @param newStatus 新状态
     */
    public static void setBulkStatus(Context context, long chatId, int oldStatus,
            int newStatus) {

        // Chat IDs below 1 are ignored.
        if (chatId < 1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("status", newStatus);// 消息状态
        // Moves only messages currently in oldStatus. For example, chatId 5, oldStatus 1 and
        // newStatus 2 build "chat_id=5 AND status=1", and every matching row gets status 2.
        context.getContentResolver()
                .update(Messages.CONTENT_URI, values,
                        new StringBuilder().append("chat_id")
                                .append("=").append(chatId).append(" AND ")
                                .append("status").append("=")
                                .append(oldStatus).toString(), null);
    }

    /**
     * 获取当前会话中指定类型的消息
     *
     * @param context  上下文
     * @param chatId   会话ID
     * @param bodyType Body Type
     */
    public static long getMessageByType(Context context, Long chatId,
            int bodyType) {
        // Result has three cases: -1 for a chat ID below 1, 0 when no row matches or the query
        // returns null, and otherwise the _id of the first match.
        long messageID = -1;

        // chatId is a boxed Long, so this comparison unboxes it and a null argument throws a
        // NullPointerException.
        if (chatId < 1) {
            return messageID;
        }

        // Numeric chat ID and body type are concatenated into the selection; no sort order is
        // given, so "first" is whatever order the provider returns.
        Cursor cursor = context.getContentResolver().query(
                Messages.CONTENT_URI, new String[] { "_id" },
                "chat_id" + "=" + chatId + " AND "
                        + "body_type" + "=" + bodyType, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                messageID = cursor.getLong(cursor
                        .getColumnIndex("_id"));
            } else {
                messageID = 0;
            }
            cursor.close();
        } else {
            messageID = 0;
        }
        return messageID;
    }

    /**
     * 获取消息ID
     *
     * @param context   上下文
     * @param messageId 消息ID
     * @return PacketId
     */
    public static String getPacketIDByID(Context context, long messageId) {
        // Returns null for IDs below 1, an empty string when no row is found or the query returns
        // null, and otherwise the stored packet ID, which can itself be null.
        Cursor cursor;
        String packetId = null;

        if (messageId < 1) {
            return packetId;
        }

        cursor = context.getContentResolver().query(Messages.CONTENT_URI,
                new String[] { "packet_id" },
                "_id" + "=" + messageId, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                packetId = cursor.getString(cursor
                        .getColumnIndex("packet_id"));
            } else {
                packetId = "";
            }
            cursor.close();
        } else {
            packetId = "";
        }
        return packetId;
    }

    /**
     * 获取消息ID信息
     *
     * @param context  上下文
     * @param packetId PacketId
     * @return 当前的消息
     */
    public static Cursor getMessageByPacketID(Context context,
            String packetId) {
        // Passing a null projection asks the provider for all columns, which recycleMessage relies
        // on when it reads several fields.
        return getMessageByPacketID(context, packetId, null);
    }

    public static Cursor getMessageByPacketID(Context context,
            String packetId, String[] projection) {
        // Returns null for an empty packet ID. Otherwise the caller owns the returned cursor and
        // must close it; it may hold several rows if packet IDs repeat.
        Cursor cursor = null;
        if (!TextUtils.isEmpty(packetId)) {
            cursor = context.getContentResolver().query(
                    Messages.CONTENT_URI,
                    projection,
                    new StringBuilder("packet_id").append("=?").toString(),
                    new String[] { packetId }, null);
        }
        return cursor;
    }

    /**
     * 获取消息信息
     *
     * @param context   上下文
     * @param messageId 消息ID
     * @param projection
     * @return 当前的消息
     */
    public static Cursor getMessageByRowID(Context context,
            long messageId, String[] projection) {
        // The row ID is written as a quoted literal, _id='42' for ID 42. The caller must close the
        // returned cursor, which may be null.
        Cursor cursor = null;
        cursor = context
                .getContentResolver()
                .query(Messages.CONTENT_URI,
                        projection,
                        new StringBuilder("_id").append("='")
                                .append(messageId).append("'").toString(),
                        null, null);
        return cursor;
    }

    /**
     * 获取消息ID信息
     * 
     * @param context
     *            上下文
     * @param messageId
     *            消息ID
     * @return 当前阅读时间
     */
    public static int getSerectTime(Context context, long messageId) {

        // Returns -1 for negative IDs and when no row is found; an ID of 0 still runs the query.
        int secretTime = -1;
        if (messageId < 0)
            return -1;

        // Reads remaining_time for the row; for non-timed messages this is whatever default the
        // column holds, since the save methods only write positive values on receipt.
        Cursor cursor = context.getContentResolver().query(
                Messages.CONTENT_URI, new String[] { "remaining_time" },
                new StringBuilder("_id").append("='").append(
                        messageId).append("'").toString(), null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                secretTime = cursor.getInt(cursor
                        .getColumnIndexOrThrow("remaining_time"));
            }
            cursor.close();
        }// cursor!=null
        return secretTime;
    }

    /**
     * 当前的消息是否为阅后自毁
     *
     * @param context  上下文
     * @param packetId packetId
     * @return true 或 false
     */
    public static boolean isSnapChatMsg(Context context, String packetId) {
        // Starts as true but every path without a row sets it false. The result is true only when
        // a row with this packet ID exists and its remaining_time is positive, e.g. 10 gives true,
        // 0 gives false.
        boolean isSnapChatMsg = true;
        // getMessageByPacketID returns null for an empty packet ID, which lands in the final else
        // branch.
        Cursor cursor = getMessageByPacketID(context, packetId,
                new String[] { "remaining_time" });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int remainingTime = cursor
                        .getInt(cursor
                                .getColumnIndexOrThrow("remaining_time"));
                if (remainingTime <= 0) {
                    isSnapChatMsg = false;
                }
            } else {
                isSnapChatMsg = false;
            }
            cursor.close();
        } else {
            isSnapChatMsg = false;
        }
        return isSnapChatMsg;
    }

    /**
     * Row-ID variant: true only when the row exists and remaining_time is above 0. It queries all
     * columns but reads only remaining_time.
     */
    public static boolean isSnapChatMsg(Context ctx, long messageId) {
        boolean result = false;
        Cursor cursor = ctx
                .getContentResolver()
                .query(Messages.CONTENT_URI,
                        null,
                        new StringBuilder("_id").append("='")
                                .append(messageId).append("'").toString(),
                        null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = cursor.getInt(cursor
                        .getColumnIndexOrThrow("remaining_time")) > 0;
            }
            cursor.close();
        }
        return result;
    }

    /**
     * 根据消息PacketId删除消息
     *
     * @param context  上下文
     * @param packetId PacketId
     * @return 是否删除成功
     */
    public static boolean deleteMsgByPacktID(Context context, String packetId) {
        // Deletes every row whose packet_id matches, which can be more than one. The method
        // returns true when at least one row was removed.
        int count = context.getContentResolver().delete(
                Messages.CONTENT_URI, "packet_id" + "=?",
                new String[] { packetId });
        return (count > 0);
    }

    /**
     * 根据ID删除当前会话中的消息
     *
     * @param context   上下文
     * @param chatId    会话ID
     * @param messageId 删除的消息
     * @return 是否删除成功
     */
    public static boolean deleteMsgByMsgRowID(Context context, long chatId,
            long messageId) {
        // Deletion goes through the chat-scoped content URI with the row ID appended, rather than
        // a selection on the base URI.
        Uri deleteUri = Messages.getContentUri(chatId);
        int count = context.getContentResolver().delete(
                ContentUris.withAppendedId(deleteUri, messageId), null,
                null);
        return (count > 0);
    }

    /**
     * 设置消息开始阅读时间
     *
     * @param context 上下文
     * @param messageId
     * @return 是否设置成功
     */
    public static boolean setStartReadingTime(Context context, long messageId) {
        // No ID guard here; an unknown or invalid ID simply updates nothing and returns false.
        boolean updated = false;
        ContentValues values = new ContentValues();
        // Records the device time when reading began, which recycleMessage later checks to see
        // whether a timed message was opened.
        values.put("start_reading_time", System.currentTimeMillis());
        updated = context.getContentResolver().update(Messages.CONTENT_URI,
                values, "_id" + "=" + messageId, null) > 0;

        return updated;
    }

    /**
     * Reads the to_uuid_id dictionary ID of a message by row ID and turns it into its word through
     * DictionaryUtils. Returns null for IDs below 1, a missing row, or a stored ID below 1.
     */
    public static String getToUuid(Context context, long messagesID) {
        String uuid = null;
        long uuidId = -1;
        if (messagesID < 1) {
            return uuid;
        }
        Cursor cursor = context.getContentResolver().query(
                Messages.CONTENT_URI, new String[] { "to_uuid_id" },
                "_id" + "=" + messagesID, null, null);
        // Reset to -1 so a missing row or null cursor falls through to the null result.
        uuidId = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uuidId = cursor.getLong(cursor
                        .getColumnIndex("to_uuid_id"));
            }

            cursor.close();
        }
        // Only real dictionary IDs (1 or more) are looked up; -1 placeholders are not.
        if (uuidId >= 1) {
            uuid = DictionaryUtils.getWord(context, uuidId);
        }

        return uuid;
    }

    /**
     * Packet-ID variant of getToUuid: returns null for an empty packet ID, a missing row, or a
     * stored ID below 1, and reads only the first matching row.
     */
    public static String getToUuid(Context context, String packetId) {
        String uuid = null;
        long uuidId = -1;
        if (!TextUtils.isEmpty(packetId)) {
            Cursor cursor = context.getContentResolver().query(
                    Messages.CONTENT_URI,
                    new String[] { "to_uuid_id" },
                    "packet_id" + "=?", new String[] { packetId },
                    null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    uuidId = cursor.getLong(cursor
                            .getColumnIndex("to_uuid_id"));
                }

                cursor.close();
            }
            if (uuidId >= 1) {
                uuid = DictionaryUtils.getWord(context, uuidId);
            }
        }
        return uuid;
    }

    public static String getGroupMessage(Context context, String sessionJid,
            int bodyType, String fromJid, String messageText, boolean lastMsg) {

        // The sender counts as the current user only when fromJid is non-empty and equal to
        // sessionJid.
        boolean isMe = false;
        if (!TextUtils.isEmpty(fromJid) && fromJid.equals(sessionJid)) {
            isMe = true;
        }
        // A display name is fetched only for other senders. An empty result or the literal string
        // "null" falls back to the raw JID, so name always has some text for the "other" strings.
        String name = "";
        if (!isMe) {
            name = ProfilesUtils.getDisplayName(context, fromJid);
        }
        if (TextUtils.isEmpty(name) || name.equals("null")) {
            name = fromJid;
        }
        // Body types not listed in the switch below keep the original messageText.
        String message = messageText;
        // Exactly one of the four branches runs, since they cover each pairing of isMe and
        // lastMsg. lastMsg picks the shorter preview strings used where only the last message is
        // shown.
        if (isMe && !lastMsg) {
            switch (bodyType) {
                case Messages.TYPE_GROUP_CREATED:
                    message = context
                            .getString(R.string.message_group_was_created);
                    break;
                case Messages.TYPE_GROUP_MEMBER_ADDED:
                    message = context
                            .getString(R.string.message_joined_you);
                    break;
                case Messages.TYPE_GROUP_MEMBER_LEFT:
                    message = context.getString(R.string.message_left_you);
                    break;
                case Messages.TYPE_GROUP_MEMBER_BANNED:
                    message = context
                            .getString(R.string.message_removed_you);
                    break;
                case Messages.TYPE_GROUP_SUBJECT_CHANGED:
                    // The subject-change string takes the new subject from messageText as its
                    // argument.
                    message = context.getString(
                            R.string.message_changed_subject_you,
                            messageText);
                    break;
                case Messages.TYPE_GROUP_ICON_CHANGED:
                    message = context
                            .getString(R.string.message_changed_icon_you);
                    break;
                case Messages.TYPE_GROUP_ADMIN_CHANGED:
                    message = context.getString(R.string.message_admin_you);
                    break;
            }
        } else if (!isMe && !lastMsg) {
            // Strings for other members take the resolved display name as an argument, e.g. a join
            // event from another member uses message_joined_other with that name.
            switch (bodyType) {
                case Messages.TYPE_GROUP_CREATED:
                    message = context
                            .getString(R.string.message_group_was_created);
                    break;
                case Messages.TYPE_GROUP_MEMBER_ADDED:
                    message = context.getString(
                            R.string.message_joined_other, name);
                    break;
                case Messages.TYPE_GROUP_MEMBER_LEFT:
                    message = context.getString(
                            R.string.message_left_other, name);
                    break;
                case Messages.TYPE_GROUP_MEMBER_BANNED:
                    message = context.getString(
                            R.string.message_removed_other, name);
                    break;
                case Messages.TYPE_GROUP_SUBJECT_CHANGED:
                    message = context.getString(
                            R.string.message_changed_subject_other, name,
                            messageText);
                    break;
                case Messages.TYPE_GROUP_ICON_CHANGED:
                    message = context.getString(
                            R.string.message_changed_icon_other, name);
                    break;
                case Messages.TYPE_GROUP_ADMIN_CHANGED:
                    message = context
                            .getString(R.string.message_admin_other, name);
                    break;
            }
        } else if (isMe && lastMsg) {
            // For a preview of the user's own event the subject string takes no argument, so the
            // new subject text is not shown.
            switch (bodyType) {
                case Messages.TYPE_GROUP_CREATED:
                    message = context
                            .getString(R.string.message_group_was_created);
                    break;
                case Messages.TYPE_GROUP_MEMBER_ADDED:
                    message = context
                            .getString(R.string.message_preview_joined_you);
                    break;
                case Messages.TYPE_GROUP_MEMBER_LEFT:
                    message = context
                            .getString(R.string.message_preview_left_you);
                    break;
                case Messages.TYPE_GROUP_MEMBER_BANNED:
                    message = context
                            .getString(R.string.message_preview_removed_you);
                    break;
                case Messages.TYPE_GROUP_SUBJECT_CHANGED:
                    message = context.getString(
                            R.string.message_preview_changed_subject_you);
                    break;
                case Messages.TYPE_GROUP_ICON_CHANGED:
                    message = context
                            .getString(R.string.message_changed_icon_you);
                    break;
                case Messages.TYPE_GROUP_ADMIN_CHANGED:
                    message = context.getString(R.string.message_admin_you);
                    break;
            }
        } else if (!isMe && lastMsg) {
            // Preview strings for other members take only the name; the subject-change preview
            // again leaves out the new subject.
            switch (bodyType) {
                case Messages.TYPE_GROUP_CREATED:
                    message = context
                            .getString(R.string.message_group_was_created);
                    break;
                case Messages.TYPE_GROUP_MEMBER_ADDED:
                    message = context.getString(
                            R.string.message_preview_joined_other, name);
                    break;
                case Messages.TYPE_GROUP_MEMBER_LEFT:
                    message = context.getString(
                            R.string.message_preview_left_other, name);
                    break;
                case Messages.TYPE_GROUP_MEMBER_BANNED:
                    message = context.getString(
                            R.string.message_preview_removed_other, name);
                    break;
                case Messages.TYPE_GROUP_SUBJECT_CHANGED:
                    message = context
                            .getString(
                                    R.string.message_preview_changed_subject_other,
                                    name);
                    break;
                case Messages.TYPE_GROUP_ICON_CHANGED:
                    message = context.getString(
                            R.string.message_changed_icon_other, name);
                    break;
                case Messages.TYPE_GROUP_ADMIN_CHANGED:
                    message = context
                            .getString(R.string.message_admin_other, name);
                    break;
            }
        }
        return message;
    }

    public static String getSingleChatMessage(Context context,
            String sessionJid, int bodyType, String fromJid) {

        // Same isMe and display-name fallback as getGroupMessage.
        boolean isMe = false;
        if (!TextUtils.isEmpty(fromJid) && fromJid.equals(sessionJid)) {
            isMe = true;
        }
        String name = "";
        if (!isMe) {
            name = ProfilesUtils.getDisplayName(context, fromJid);
        }
        if (TextUtils.isEmpty(name) || name.equals("null")) {
            name = fromJid;
        }
        // Body types other than the two start-chat types give an empty string.
        String message = "";
        switch (bodyType) {
            case Messages.TYPE_START_SINGLE_CHAT:
                // The single-chat string receives the name followed by a space and the fixed
                // character escape as one formatted argument.
                message = context
                        .getString(
                                R.string.start_chat_msg_single_chat,
                                new StringBuilder(name).append(" \uD83D\uDE1C")
                                        .toString());
                break;
            case Messages.TYPE_START_SUBSCRIPTION_CHAT:
                message = context
                        .getString(R.string.start_chat_msg_subscription_chat);
                break;
        }
        return message;
    }

    public static boolean deleteSnapChatMsg(Context context, long chatId,
            long messageId) {
        // Reads type, media ID and origin before deleting, since these are needed to find the
        // local file and are gone once the row is removed.
        Cursor cursor = MessagesUtils.getMessageByRowID(context, messageId,
                new String[] { "body_type", "body_media_id",
                        "origin" });
        int type = -1;
        long mediaId = -1;
        int origin = -1;
        // If the row is missing, origin stays -1, no file is touched, and the delete below still
        // runs and returns false.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                type = cursor.getInt(cursor
                        .getColumnIndexOrThrow("body_type"));
                mediaId = cursor.getLong(cursor
                        .getColumnIndex("body_media_id"));
                origin = cursor.getInt(cursor
                        .getColumnIndexOrThrow("origin"));
            }
            cursor.close();
        }

        // Only remote-origin image and voice messages have their local file removed. The result of
        // File.delete is not checked, so a missing or locked file does not stop the row deletion.
        if (origin == Messages.ORIGIN_REMOTE) {
            if ((Messages.TYPE_IMAGE == type || Messages.TYPE_VOICE_NOTE == type)) {
                String path = MessageMediaUtils.getLocalPath(context,
                        mediaId);
                if (!TextUtils.isEmpty(path)) {
                    File file = new File(path);
                    file.delete();
                    file = null;
                }
            }
        }

        // The method's result is only whether the message row was deleted, not whether the file
        // was.
        return MessagesUtils.deleteMsgByMsgRowID(context, chatId, messageId);
    }

    public static void recycleMessage(Context context, String packetID) {
        // Marks a timed message as recycled only if it was never opened. For example,
        // remaining_time 30 with start_reading_time 0 is recycled, while a message with a nonzero
        // start time is left alone.
        boolean isRecycled = false;
        long chatID = -1;
        long rowID = -1;
        // Uses the all-column form so remaining_time, start_reading_time, chat_id and _id are all
        // available; only the first row with the packet ID is examined.
        Cursor cursor = MessagesUtils.getMessageByPacketID(context, packetID);
        if (cursor != null) {
            if (cursor.moveToFirst()) {

                int remainingTime = cursor.getInt(cursor
                        .getColumnIndex("remaining_time"));
                long startReadingTime = cursor.getLong(cursor
                        .getColumnIndex("start_reading_time"));
                chatID = cursor.getLong(cursor
                        .getColumnIndex("chat_id"));
                rowID = cursor.getLong(cursor.getColumnIndex("_id"));
                isRecycled = remainingTime > 0 && startReadingTime <= 0;
            }
            cursor.close();
        }
        if (isRecycled) {
            Log.d("com.dalmemex.provider.util", "doRecycle message");
            // Sets the recycled flag rather than deleting. doSenderRecycleMessage later looks for
            // this flag to delete the row.
            ContentValues values = new ContentValues();
            values.put("recycled", true);
            Uri deleteUri = Messages.getContentUri(chatID);
            // The update targets the chat-scoped row URI and also passes _id=? with the same row
            // ID as the selection.
            context.getContentResolver().update(
                    ContentUris.withAppendedId(deleteUri, rowID),
                    values, "_id=?", new String[] { String.valueOf(rowID) });
        }
    }

    /**
     * 发送方删除已被回收的消息
     */
    public static boolean doSenderRecycleMessage(Context context,
            String packetID) {
        // Returns true only when the row exists, its recycled column equals 1, and the delete
        // removed it.
        boolean result = false;
        boolean isRecycled = false;
        long chatID = -1;
        long rowID = -1;
        Cursor cursor = MessagesUtils.getMessageByPacketID(context, packetID,
                new String[] { "recycled", "chat_id",
                        "_id" });
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                rowID = cursor.getLong(cursor.getColumnIndex("_id"));
                chatID = cursor.getLong(cursor
                        .getColumnIndex("chat_id"));
                // recycleMessage stores the Boolean true, which SQLite keeps as integer 1, so the
                // flag is tested as 1.
                isRecycled = (1 == cursor
                        .getInt(cursor.getColumnIndex("recycled")));
            }
            cursor.close();

            // Deletion happens only after the cursor is closed, and only for a recycled row found
            // by this packet ID.
            if (isRecycled) {
                result = MessagesUtils.deleteMsgByMsgRowID(context, chatID,
                        rowID);
            }
        }

        return result;
    }

    /**
     * 获取消息数量
     *
     * @param ctx    上下文
     * @param origin 消息的来源
     * @return 数量
     */
    public static int getMessageCount(Context ctx, int origin) {
        // Counts rows by loading their IDs and reading the cursor size; a null cursor yields 0.
        Log.v("com.dalmemex.provider.util", "MessagesUtils.getAllMessageCount()");
        Cursor cursor = ctx.getContentResolver().query(
                Messages.CONTENT_URI, PROJECTION_ID, "origin"
                        + " =? ", new String[] { String.valueOf(origin) },
                null);
        int result = 0;
        if (cursor != null) {
            result = cursor.getCount();
            cursor.close();
        }
        return result;
    }

    private static int randomInRange(int min, int max) {
        // Both bounds are inclusive: randomInRange(0, 11) calls nextInt(12), giving 0 to 11, then
        // adds 0. A new Random is created on each call.
        return new Random().nextInt(max - min + 1) + min;
    }

    /**
     * 设置头像
     *
     * @param ctx         上下文
     * @param messageId   消息ID
     * @param comicAvatar 头像
     */
    public static void setAvatar(Context ctx, long messageId,
            String comicAvatar) {
        // IDs below 1 are ignored.
        if (messageId < 1) {
            return;
        }

        ContentValues values = new ContentValues();
        values.put("comic_avatar", comicAvatar);

        ctx.getContentResolver().update(Messages.CONTENT_URI, values,
                "_id" + "=" + messageId, null);

    }

    /**
     * 删除所有的游戏消息
     *
     * @param ctx 上下文
     */
    public static void deleteAllGameMsg(Context ctx) {
        // Deletes every message in every chat whose body_type is 6.
        ctx.getContentResolver()
                .delete(Messages.CONTENT_URI,
                        "body_type" + "=?",
                        new String[] { String.valueOf(6) });
    }

    /**
     * 更新Url
     *
     * @param ctx       上下文
     * @param messageId 消息ID
     * @param bodyText  消息内容
     * @param info      UrlPreviewData (Url Preview Data)
     */
    public static void updateUrlPreview(Context ctx, long messageId,
            String bodyText, UrlPreviewData info) {
        // IDs below 1 are ignored. info must not be null, since its status is read below.
        if (messageId < 1) {
            return;
        }

        ContentValues values = new ContentValues();
        // The preview data is always stored as JSON, whatever its status.
        values.put("additional_info", GsonHelper.toJson(info));
        // The layout is switched to a URL layout only for a successful preview. resolveLayoutType
        // is given TYPE_TEXT, so any body containing a URL gets TYPE_URL or TYPE_URL_WITH_TEXT.
        if (info.getStatus() == UrlPreviewData.Status.SUCCESS) {
            values.put("layout_type",
                    resolveLayoutType(bodyText, Messages.Layout.TYPE_TEXT));
        }
        ctx.getContentResolver().update(Messages.CONTENT_URI, values,
                "_id" + "=" + messageId, null);
    }

    /**
     * 更新开始会话消息
     *
     * @param ctx      上下文
     * @param chatId   会话ID
     * @param bodyType 消息类型
     */
    public static void updateStartChatMsg(Context ctx, long chatId,
            int bodyType) {
        // Rewrites body_type to bodyType for every message in the chat whose body_type is
        // currently 145. There is no chat ID guard, so an invalid ID simply matches no rows.
        ContentValues values = new ContentValues();
        values.put("body_type", bodyType);
        ctx.getContentResolver().update(
                Messages.CONTENT_URI,
                values,
                "chat_id" + "=" + chatId + " And "
                        + "body_type" + "="
                        + 145, null);
    }
}
