/*
 * Builds and parses JSON message bodies for number requests and replies, and records them as rows
 * of the Events content provider, changing matching Accounts rows. saveRequest inserts an event
 * whose data column holds the request fields as JSON. saveReply(context, number, status) later
 * finds the newest type 201 event whose data carries that number, sets its status, then updates or
 * deletes the account with that uuid and, for status 8, inserts a type 203 activation notice.
 * getKeyValue and getKeyValueAll read bodies shaped like getMessageBodyReply's output, a JSON
 * array of objects.
 */
package com.dalmemex.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.provider.ProfilesContract.Accounts;
import com.dalmemex.provider.ProfilesContract.Events;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DalmemexNumberHelper {

	public static final String TAG = "DalmemexNumber";
	
	public static final String NAME_LONG = "Dalmemex Number";
	public static final String NAME_SHORT = "ChaaNum";
	
	public static final String KEY_DALMEMEX_NUMBER = "dalmemex_number";
	public static final String KEY_DEVICE = "device";
	public static final String KEY_IMEI = "imei";
	public static final String KEY_SECURITY_CODE = "security_code";
	public static final String KEY_OWENER_NUMBER = "owner_number";
	public static final String KEY_REPLY = "reply";
	public static final String KEY_VALUE_SEPERATOR = ":";
	public static final String ITEM_SEPERATOR = ",";
	
	
	public static final String VALUE_ACCEPT = "accept";
	public static final String VALUE_REJECT = "reject";
	
	/**
	 * Order must match the IDX_ constants below, because getKeyValueAll stores each value at its
	 * key's position; owner_number is not listed, so getKeyValueAll never returns it.
	 */
	private static String[] keyNames = new String[] {KEY_DALMEMEX_NUMBER, KEY_DEVICE, KEY_IMEI, KEY_SECURITY_CODE, KEY_REPLY};

	public static final int IDX_DALMEMEX_NUMBER = 0;
	public static final int IDX_DEVICE = 1;
	public static final int IDX_IMEI = 2;
	public static final int IDX_SECURITY_CODE = 3;
	public static final int IDX_REPLY = 4;
	public static final int IDX_TOTAL = 5;

	public static final int IDX_KEY = 0;
	public static final int IDX_VALUE = 1;
	
	public static String getMessageBodyReply(final String dalmemexNumber, final String value, final String owner_number) {
		// Values are joined without JSON escaping, so a quote or backslash in an argument changes
		// how the body parses; ("123", "accept", "555") gives
		// [{"dalmemex_number":"123","reply":"accept","owner_number":"555"}].
		return "[{\"" + KEY_DALMEMEX_NUMBER + "\":\"" + dalmemexNumber + "\",\"" + KEY_REPLY + "\":\"" + value + "\",\"" + KEY_OWENER_NUMBER + "\":\"" + owner_number + "\"}]";
	}
	
	public static String getKeyValue(String key, String messageBody) {
		try {
			JSONArray jArray = new JSONArray(messageBody);
			for(int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				// getString throws when this object lacks the key, which jumps to the outer catch,
				// so the search ends with null at the first object without it.
				String value = jObject.getString(key);
				if(!TextUtils.isEmpty(value)) {
					return value;
				}
			}
		}
		catch (Exception ex) {
			Log.e(TAG, "getKeyValueAll Error: ", ex.getMessage());
			ex.printStackTrace();
		}
		
		return null;
	}
	
	public static String[] getKeyValueAll(String messageBody) {
		// One empty string per keyNames entry; a key found in several objects keeps the value from
		// the last non-empty one.
		String[] value_list = new String[] {"", "", "", "", ""};
		
		try {
			JSONArray jArray = new JSONArray(messageBody);
			for(int i = 0; i < jArray.length(); i++) {
				JSONObject jObject = jArray.getJSONObject(i);
				for(int k = 0; k < keyNames.length; k++) {
					// Inner catch lets a missing key skip only that key instead of abandoning the
					// whole body.
					try {
						String value = jObject.getString(keyNames[k]);
						if(!TextUtils.isEmpty(value)) {
							value_list[k] = value;
						}
					}
					catch (Exception ex) {
						Log.i(TAG, ex.getMessage());
					}
				}

			}
		}
		catch (Exception ex) {
			// A body that is not a JSON array leaves every slot as "".
			Log.e(TAG, "getKeyValueAll Error: ", ex.getMessage());
			ex.printStackTrace();
		}
		
		return value_list;
	}
	
	/**
	 * Request/Reply functions
	 */
	
	public static long saveRequest(
			Context context, 
			final String packetId, 
			final String jid,
			final int status,
			final int type,
			final String dalmemexNumber,
			final String device,
			final String imei,
			final String security_code
			) 
	{
		// Stays -1 when the number or jid is empty or the insert returns no URI.
		long request_id = -1;
		
		if(!TextUtils.isEmpty(dalmemexNumber) && !TextUtils.isEmpty(jid)) {
			
			String new_jid = jid;
			// "user@host/res" is stored as "user"; a jid with no "@" or starting with "@" is kept
			// whole.
			int startIdx = jid.indexOf("@");
			if(startIdx > 0) {
				new_jid = jid.substring(0, startIdx);
			}
			
			JSONObject json = new JSONObject();

			try {
				json.put(KEY_DALMEMEX_NUMBER, dalmemexNumber);
				// A null argument leaves its key out of the JSON, and put failures are only
				// printed, so the row is still inserted.
				json.put(KEY_DEVICE, device);
				json.put(KEY_IMEI, imei);
				json.put("jid", new_jid);
				json.put(KEY_SECURITY_CODE, security_code);
			} 
			catch (Exception e) {
				e.printStackTrace();
			}
			
			ContentValues cv = new ContentValues();
			cv.put("packet_id", packetId);
			cv.put("date", System.currentTimeMillis());
			cv.put("status", status);
			cv.put("data", json.toString());
			cv.put("type", type);
			cv.put("priority", 500);
			
			Uri uri = context.getContentResolver().insert(Events.CONTENT_URI, cv);
			// parseId takes the new row's id from the last path segment of the returned URI.
			request_id =  uri != null ? ContentUris.parseId(uri) : -1;
			Log.d(TAG, "Uri= ", uri, " id=", request_id);
		}
		
		return request_id;
	}
	
	public static long saveReply(Context context, long id, int status) {
		Log.d(TAG, "saveReply : ", "id=", id, ", status =", status);
		
		ContentValues cv = new ContentValues();
		cv.put("status", status);

		// Returns the number of rows updated, not an id; the caller treats a value above 0 as
		// success.
		return context.getContentResolver().update(Events.CONTENT_URI, cv, "_id=?", new String[] {
			String.valueOf(id)
		});
	}
	
	public static long saveReply(Context context, final String dalmemexNumber, final int status) {
		long request_id = 0;
		
		
		// Newest type 201 events first, so the most recent request carrying the number is the one
		// answered.
		Cursor cursor = context.getContentResolver().query(Events.CONTENT_URI, null, "type =?" , new String[] {String.valueOf(201)}, "date DESC");
		if(cursor!=null) {
			// On an empty cursor moveToFirst leaves it after the last row and the loop does not
			// run.
			cursor.moveToFirst();
			// Declared outside the loop, so a row whose data lacks the key is compared using the
			// previous row's number.
			String temp_dalmemexNumber = "";
			while(!cursor.isAfterLast()) {
				JSONObject json = getJsonData(cursor);
				if(json != null) {
					 try {
						 temp_dalmemexNumber = json.getString(KEY_DALMEMEX_NUMBER);
					} 
					 catch (JSONException e) {
						 e.printStackTrace();
					}
					 
					if(temp_dalmemexNumber.equals(dalmemexNumber)) {
						request_id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
						break;
					}
				}
				
				cursor.moveToNext();
			}
			
			cursor.close();
		}
			
		
		// 0 means no matching request was found; that case is returned as -1 and nothing is
		// written.
		if(request_id > 0) {
			long update_id = saveReply(context, request_id, status);
			if(update_id > 0 ) {
				updateAccountStatus(context, dalmemexNumber, status);
				
				// The activation notice is inserted only after the event status was updated.
				if(status == 8) {
					saveActivationNotice(context, dalmemexNumber);
				}
			}
		}
		else {
			request_id = -1;
		}
		
		return request_id;
	}
	
	/**
	 * The account row is looked up by uuid, which here is the number itself.
	 */
	private static void updateAccountStatus(Context context, final String uuid, int status) {
		if(!TextUtils.isEmpty(uuid)) {
			long accountId = -1;
			int current_account_status = -1;
			
			Cursor cursor = context.getContentResolver().query(Accounts.CONTENT_URI, null, "uuid=?", new String[] {uuid}, null);
			if(cursor != null) {
				if(cursor.moveToFirst()) {
					current_account_status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
					accountId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				}
				
				cursor.close();
			}
			
			// Only an account whose current status is 2 is touched: status 8 moves it to 1 and any
			// other status deletes it.
			if(accountId != -1 && current_account_status == 2) {
				if(status == 8) {
					ContentValues cv = new ContentValues();
					cv.put("status", 1);
					context.getContentResolver().update(Accounts.CONTENT_URI, cv, "_id=" + accountId, null);
				}
				else {
					context.getContentResolver().delete(Accounts.CONTENT_URI, "uuid=?", new String[] {uuid});
				}
			}
		}
	}
	
	private static void saveActivationNotice(Context context, final String dalmemexNumber) {
		String message = "Your Dalmemex Number " + dalmemexNumber + " is activated.";
		
		JSONObject json = new JSONObject();

		try {
			json.put(KEY_DALMEMEX_NUMBER, dalmemexNumber);
			json.put("message", message);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		ContentValues cv = new ContentValues();
		// Notices have no packet id and start with status 1 and priority 1000, against 500 for
		// requests.
		cv.put("packet_id", "");
		cv.put("date", System.currentTimeMillis());
		cv.put("status", 1);
		cv.put("data", json.toString());
		cv.put("type", 203);
		cv.put("priority", 1000);
		
		context.getContentResolver().insert(Events.CONTENT_URI, cv);
	}

	
	//Common functions**************************************************
	public static JSONObject getJsonData(Cursor cursor) {
		// Returns null when the data column is empty; otherwise it holds whatever JsonHelper
		// parses from the text.
		JSONObject json = null;

        String response = cursor.getString(cursor.getColumnIndexOrThrow("data"));
		if(!TextUtils.isEmpty(response)) {
			json = JsonHelper.stringToJSONObject(response);
		}
        
        return json;
    }
	
	/**
	 * Type 202 events with status 1, newest first; the caller owns the returned cursor and must
	 * close it.
	 */
	public static Cursor getAllTransferNotice(Context context) {
		return context.getContentResolver().query(Events.CONTENT_URI, null, "type =?  and status =?" , 
				new String[] {String.valueOf(202), 
					String.valueOf(1)}, 
					"date DESC");
	}
	
}
