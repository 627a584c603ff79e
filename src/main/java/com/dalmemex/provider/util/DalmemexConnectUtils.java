/*
 * Reads and writes connect-request rows in the events table behind
 * ProfilesContract.Events.CONTENT_URI, and turns an accepted request into a chat message.
 * storeDalmemexConnectInvite creates the rows. Later calls find them again by packet_id or by the
 * to_uuid/from_uuid pair, and the two updateDalmemexConnectEvent overloads change their status and
 * send_status. The JSON in the data column is built only in buildEventJson, so the writers and
 * acceptDalmemexConnect agree on its keys. acceptDalmemexConnect reads the stored row's date and
 * message, saves the message, then marks the row; if no row with that packet id exists, the
 * default accepted-message string is saved instead. All methods are static and the class keeps no
 * fields.
 */
package com.dalmemex.provider.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.dalmemex.R;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.DalmemexStringUtils;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DalmemexConnectUtils {

	/**
	 * The data column holds JSON with dalmemex_number, message and jid. Every invite is inserted
	 * with priority 200.
	 */
	public static void storeDalmemexConnectInvite(Context context,
			String xmppMessageId, int type, String toUuid, String fromUuid,
			String decryptedContent, long timestamp, String dalmemexNumber,
			String jid, int eventStatus, int eventSendStatus) {
		// A null argument leaves its key out of the JSON, because JSONObject.put with a null value
		// removes the mapping.
		JSONObject json = buildEventJson(dalmemexNumber, decryptedContent, jid);
		ContentValues values = new ContentValues();
		values.put("type", type);
		values.put("data", json.toString());
		values.put("status", eventStatus);
		values.put("send_status", eventSendStatus);
		values.put("packet_id", xmppMessageId);
		values.put("date", timestamp);
		values.put("to_uuid", toUuid);
		values.put("from_uuid", fromUuid);
		values.put("priority", 200);
		// The Uri of the new row is discarded, so callers find the row again by packet_id
		// (xmppMessageId) or by the uuid pair.
		context.getContentResolver().insert(ProfilesContract.Events.CONTENT_URI, values);
	}

	/**
	 * Updates every row whose packet_id equals xmppPacketId and returns the number of changed
	 * rows; 0 means nothing matched.
	 */
	public static int updateDalmemexConnectEvent(Context context,
			String xmppPacketId, int status, int sendStatus,
			long timeStamp) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("send_status", sendStatus);
		// A timeStamp of 0 leaves the stored date as it is; acceptDalmemexConnect passes 0 for
		// exactly this.
		if (timeStamp != 0) {
			values.put("date", timeStamp);
		}
		// Because the match is by packet_id alone, several rows sharing one packet id are all
		// updated.
		String selection = "packet_id= ? ";
		String[] selectionArgs = new String[] { xmppPacketId };
		return context.getContentResolver().update(ProfilesContract.Events.CONTENT_URI, values,
				selection, selectionArgs);
	}

	/**
	 * Updates only the newest unreplied received request between the two uuids, replacing its data
	 * JSON as well as status and send_status; returns the updated row count, or 0 when no such row
	 * exists.
	 */
	public static int updateDalmemexConnectEvent(Context context, String toUuid,
			String fromUuid, int status, int sendStatus,
			String dalmemexNumber, String decryptedContent, String jid,
			long timeStamp) {
		Cursor cursor;
		long dalmemexEventId = 0l;
		JSONObject json = buildEventJson(dalmemexNumber, decryptedContent, jid);
		// status != STATUS_REPLIED keeps answered requests from being overwritten, and the date
		// DESC order below makes moveToFirst pick the most recent match.
		String selection = "type = ? and status!=? and to_uuid =? and from_uuid =? ";
		String[] selectionArgs = new String[] { String.valueOf(ProfilesContract.Events.TYPE_DALMEMEX_CONNECT_REQUEST_RECEIVED), String.valueOf(ProfilesContract.Events.STATUS_REPLIED),
				toUuid, fromUuid };
		ContentValues values = new ContentValues();
		values.put("status", status);
		values.put("data", json.toString());
		values.put("send_status", sendStatus);
		if (0 != timeStamp) {
			values.put("date", timeStamp);
		}
		cursor = context.getContentResolver().query(ProfilesContract.Events.CONTENT_URI, null,
				selection, selectionArgs,
				"date DESC");
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// Only the first row's _id is taken; if there is no row, dalmemexEventId stays 0,
				// which the check below treats as not found.
				dalmemexEventId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			}
			cursor.close();
		}
		if (dalmemexEventId != 0) {
			// Updating by _id rather than by the original filter limits the change to that single
			// row even when several unreplied requests match.
			selection = "_id= ? ";
			selectionArgs = new String[] { String.valueOf(dalmemexEventId) };
			return context.getContentResolver().update(ProfilesContract.Events.CONTENT_URI,
					values, selection, selectionArgs);
		}
		return 0;
	}

	/**
	 * Puts the three values under dalmemex_number, message and jid; a JSONException is only
	 * printed, so the caller always receives a non-null object, possibly with keys missing.
	 */
	private static JSONObject buildEventJson(String dalmemexNumber,
			String decryptedContent, String jid) {
		JSONObject json = new JSONObject();
		try {
			json.put("dalmemex_number", dalmemexNumber);
			json.put("message", decryptedContent);
			json.put("jid", jid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	public static int deleteDalmemexConnect(Context context, String xmppPacketId) {
		// A null packet id returns 0 without calling the provider.
		if (xmppPacketId == null) {
			return 0;
		}
		String where = "packet_id = ?";
		return context.getContentResolver().delete(ProfilesContract.Events.CONTENT_URI, where,
				new String[] { xmppPacketId });
	}

	/**
	 * Finds or creates the chat for the uuid pair, then saves the request's text as an outgoing or
	 * incoming message depending on isIncoming. Finally it sets the event row's status to 4 and
	 * send_status to 12, keeping its date.
	 */
	public static void acceptDalmemexConnect(Context context, String xmppPacketId, String toUuid,
			String fromUuid, String counterpartUserName, boolean isIncoming) {
		Log.d("DalmemexConnectUtils", "acceptDalmemexConnect start");

		// A chat id of 0 or below skips message saving entirely, yet the event row is still
		// updated at the end.
		long chatId = ChatsUtils.getIdOrCreate(context, toUuid, fromUuid, 4);
		if (chatId > 0) {
			Cursor dalmemexConnectEvents = getDalmemexConnectRecordByRequestID(
					context, xmppPacketId);
			String messageText = context.getString(R.string.dalmemex_connect_accepted_message);
			// Fallback time and text used when no row with this packet id exists; a found row
			// replaces both with its stored date and message.
			long sentTime = System.currentTimeMillis();
			if (dalmemexConnectEvents != null) {
                JSONObject json;
				if (dalmemexConnectEvents.moveToFirst()) {
					int colIndex = dalmemexConnectEvents.getColumnIndexOrThrow("date");
					sentTime = dalmemexConnectEvents.getLong(colIndex);
					int dataColIndex = dalmemexConnectEvents.getColumnIndexOrThrow("data");
					// If the data column does not parse to JSON, the default accepted text stays;
					// if it parses, messageText becomes whatever JsonHelper returns for message.
					json = JsonHelper.stringToJSONObject(dalmemexConnectEvents
							.getString(dataColIndex));
					if (json != null) {
						messageText = JsonHelper.getStringFromJson(json,
								"message");
					}
				}
				// 0 when the text contains emoji, 1 for plain text
				int plainText = DalmemexStringUtils.containsEmoji(messageText) ? 0 : 1;
				if(!isIncoming){
                    MessagesUtils.saveOutgoingMessage(context, chatId,
                            DictionaryUtils.getIdOrCreate(context, toUuid),
                            DictionaryUtils.getIdOrCreate(context, fromUuid),
                            4, plainText,
                            messageText, 0L, 0, 13,
                            null, 0, null);

                }else{
                    MessagesUtils.saveIncomingMessage(context, fromUuid + "@" + ChatServer.DOMAIN,
						counterpartUserName, null, 4, sentTime, xmppPacketId,
						plainText, messageText, 0,
						null, null,
						null, 0, null);
				}

				// Closed only inside the non-null branch, after the values needed by both save
				// paths were read.
				dalmemexConnectEvents.close();
			}

		}
		Log.d("DalmemexConnectUtils", "Store messageid = ", chatId);
		// Runs whether or not a chat or event row was found; the 0 timestamp keeps the row's
		// existing date.
		updateDalmemexConnectEvent(context, xmppPacketId, 4, 12, 0);
	}

	/**
	 * Unlike acceptDalmemexConnect, this neither reads nor updates the event row. It returns -1 when
	 * no chat id above zero is obtained, otherwise the id returned by the save call.
	 */
	public static long autoAcceptDalmemexConnect (Context context, String xmppPacketId, String toUuid,
			String fromUuid, String counterpartUserName, boolean isIncoming, String defaultMsg) {
		Log.d("DalmemexConnectUtils", "acceptDalmemexConnect start");
        // Stays -1 when ChatsUtils returns 0 or less, since no save is attempted then.
        long store_id = -1;
		long chatId = ChatsUtils.getIdOrCreate(context, toUuid, fromUuid, 4);
		if (chatId > 0) {
			String messageText = defaultMsg;
			// Unlike acceptDalmemexConnect, the incoming message time is always the current time,
			// because no stored event is read.
			long sentTime = System.currentTimeMillis();
			// A null or empty defaultMsg falls back to the same resource text
			// acceptDalmemexConnect uses.
			if (TextUtils.isEmpty(defaultMsg)) {
				messageText = context.getString(R.string.dalmemex_connect_accepted_message);
			}
			// 0 when the text contains emoji, 1 for plain text
			int plainText = DalmemexStringUtils.containsEmoji(messageText) ? 0 : 1;
            if(!isIncoming){
                store_id = MessagesUtils.saveOutgoingMessage(context, chatId,
                        DictionaryUtils.getIdOrCreate(context, toUuid),
                        DictionaryUtils.getIdOrCreate(context, fromUuid),
                        4, plainText,
                        messageText, 0L, 0, 13,
                        null, 0, null);

            }else{
                store_id = MessagesUtils.saveIncomingMessage(context, fromUuid + "@" + ChatServer.DOMAIN,
                        counterpartUserName, null, 4, sentTime, xmppPacketId,
                        plainText, messageText, 0,
                        null, null,
                        null, 0, null);
			}
		}
        Log.d("DalmemexConnectUtils", "Store messageid = ", chatId);
        // Returns the id from the save call; chatId only appears in the log line above.
        return store_id;

	}


	/**
	 * Unreplied received connect requests, newest first; the caller owns and must close the
	 * cursor.
	 */
	public static Cursor getAllDalmemexConnectRecord(Context context) {
		String selection = "type = ? and status!=?";
		String[] selectionArgs = new String[] { String.valueOf(ProfilesContract.Events.TYPE_DALMEMEX_CONNECT_REQUEST_RECEIVED), String.valueOf(ProfilesContract.Events.STATUS_REPLIED) };

		return context.getContentResolver().query(ProfilesContract.Events.CONTENT_URI, null,
				selection, selectionArgs,
				"date DESC");
	}
	
	/**
	 * Every event row with this packet id, in provider order; acceptDalmemexConnect reads only the
	 * first.
	 */
	public static Cursor getDalmemexConnectRecordByRequestID(Context context,
			String xmppPacketId) {
		String selection = "packet_id = ? ";
		String[] selectionArgs = new String[] { xmppPacketId };
		return context.getContentResolver().query(ProfilesContract.Events.CONTENT_URI, null,
				selection, selectionArgs, null);

	}
	
	/**
	 * Counts with the same filter as getAllDalmemexConnectRecord.
	 */
	public static int getDalmemexConnectRequestCount(Context context){
		Cursor cursor = getAllDalmemexConnectRecord(context);
		int count = 0;
		if (cursor != null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * True when at least one event with the literal type "301" exists for the pair, whatever its
	 * status.
	 */
	public static boolean isRequestSent(Context context, String toUuid,
			String fromUuid) {
		Cursor c;
		String selection = "type =? and to_uuid =? and from_uuid =?";
		String[] selectionArgs = new String[] { "301", toUuid, fromUuid };
		c = context.getContentResolver().query(ProfilesContract.Events.CONTENT_URI, null,
				selection, selectionArgs, null);
		if (c != null) {
			boolean isRequestSent = c.getCount() > 0 ? true : false;
			c.close();
			return isRequestSent;
		}
		return false;
	}

	/**
	 * The status column is always compared with "2".
	 */
	public static boolean isRequestExsitAndNotReply(Context context,
			String toUuid, String fromUuid, int type) {

		boolean isRequestExisted = false;
		Cursor c;
		String selection = "type =? and to_uuid =? and from_uuid =? and status=?";
		// Every branch yields the array type, toUuid, fromUuid, "2" in that order, with a null
		// uuid kept in its position.
		String[] selectionArgs = toUuid == null ? new String[] { String.valueOf(type),
				null, fromUuid, "2" } : (fromUuid == null ? new String[] {String.valueOf(type),
				toUuid, null, "2" } : new String[] { String.valueOf(type), toUuid, fromUuid, "2" });
		c = context.getContentResolver().query(ProfilesContract.Events.CONTENT_URI, null,
				selection, selectionArgs, null);
		if (c != null) {
			// True as soon as any matching row exists; a null cursor gives false.
			isRequestExisted = c.getCount() > 0 ? true : false;
			c.close();
			return isRequestExisted;
		}
		return false;

	}

}
