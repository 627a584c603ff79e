/*
 * Wraps the news-channel table behind NewsContract.NewsChannel.CONTENT_URI and controls
 * NewsFeedService. Channels are listed by the device's country, looked up or created by
 * exchange_id, then updated, added or deleted, with lookups going through getRowId, getInt and
 * setTextIfNotEquals inherited from DatabaseUtils. deleteUnmatchedNewsChannels removes every row
 * whose hashcode differs from the one given, so rows written by addNewsChannel or
 * updateNewsChannel with that hashcode are the ones kept. The service starts only under a country
 * and account check, but stops unconditionally.
 */
package com.dalmemex.provider.util;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.provider.NewsContract;
import com.dalmemex.service.news.NewsFeedService;
import com.dalmemex.util.CountryUtils;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.util.Arrays;
import java.util.List;

import unnamed.NewsChannelSubscriptionChecker;

public final class NewsUtils extends DatabaseUtils {
	public static Cursor getNewsChannelList(Context context) {
		// The country code comes from MyPhoneUtils.getDefaultCcc, or from the operator code when
		// that is empty.
		String defaultCountryCode = MyPhoneUtils.getDefaultCcc(MainApplication.getInstance());
		if(TextUtils.isEmpty(defaultCountryCode)){
			defaultCountryCode = CountryUtils.getCccByOPCode(MyPhoneUtils.getOpCode(context));
		}
		// The code is spliced into a LIKE pattern, so a channel matches when avail_countries
		// contains it anywhere or is empty or null; for example code 44 matches a row holding
		// "1,44".
		String selection = "avail_countries LIKE '%" + defaultCountryCode + "%' "
				+ "OR avail_countries ='' OR "
				+ "avail_countries is null";
		Log.d("NewsUtils", "selection = ", selection);
		
		return context.getContentResolver().query(
				NewsContract.NewsChannel.CONTENT_URI,
				new String[] { "_id", "subscribed", "exchange_id", 
					"name", "img_url", "avail_countries", "description" },
				selection,	null, null);
	}
	
	/**
	 * Retrieve id of newsChannel if exists, otherwise create and return id.
	 * 
	 * @return the id of newsChannel or -1 if name is empty
	 */
	public static long getIdOrCreate(Context context, String name) {
		Log.d("NewsUtils", "NewsUtils.getIdOrCreate(context, name = " + name
				+ ")");

		long id;

		if (TextUtils.isEmpty(name)) {
			id = -1;
		} else {
			// getId returns a negative value when no row matches, which triggers the insert below
			// of a row holding only exchange_id.
			id = getId(context, name);

			if (id < 0) {
				ContentValues values = new ContentValues();
				values.put("exchange_id", name);
				Uri uri = context.getContentResolver().insert(
						NewsContract.NewsChannel.CONTENT_URI, values);
				// The new id is taken from the last path segment of the returned Uri.
				id = ContentUris.parseId(uri);
			}

			Log.d("NewsUtils", "getIdOrCreate id = " + id);
		}

		return id;
	}
	
	/**
	 * Retrieve id of news channel if exists.
	 * 
	 * @return the id of news channel or -1 if not found
	 */
	public static long getId(Context context, String channelName) {
		final long id;
		if (TextUtils.isEmpty(channelName)) {
			id = -1;
		} else {
			// channelName is matched against the exchange_id column, not the name column.
			id = getRowId(context, NewsContract.NewsChannel.CONTENT_URI,
					"exchange_id", channelName);
		}

		return id;
	}

	/**
	 * Retrieve the subscribed state of the news channel.
	 * 
	 * @return the subscribed state of the news channel
	 */
	public static int getNewsSubscribed(Context context, long rowId) {
		// Reads the subscribed column of the row with this _id through the inherited getInt.
		return getInt(context, NewsContract.NewsChannel.CONTENT_URI,
				"subscribed", rowId);
	}
	
	/**
	 * Returns a cursor, not a number, over rows with subscribed=1; callers count or iterate it and
	 * must close it.
	 */
	public static Cursor getSubscribedCount(Context context) {
		return context.getContentResolver().query(
				NewsContract.NewsChannel.CONTENT_URI,
				new String[] { "_id", "subscribed", "exchange_id", "name",
					"img_url", "avail_countries", "description"},
				"subscribed=1", null, null);
	}
	
	public static boolean updateNewsChannel(Context context, long rowId,
			int newSubscribed, String newExchangeId, String newExchangeIdIndex, String newChannelName, String newChannelImgUrl, 
			String availCountries, String description, String hashCode) {
		Log.d("NewsUtils", "NewsUtils.updateNewsChannel(context," + rowId
				+ " name = )");

		// The columns list and newValues below are paired by position, so both must keep the same
		// order and length.
		List<String> columns = Arrays
				.asList("exchange_id", "exchange_id_index",
						"name", "img_url", "avail_countries",
						"description", "hashcode");
		List<Object> newValues = Arrays.asList(newExchangeId, newExchangeIdIndex,
				newChannelName, newChannelImgUrl, availCountries,
				description, hashCode);
		// The subscription flag goes to NewsChannelSubscriptionChecker instead of the column
		// lists; true is returned when the collection from setTextIfNotEquals is not empty.
		return setTextIfNotEquals(context, NewsContract.NewsChannel.CONTENT_URI,
				rowId, columns, newValues,
				new NewsChannelSubscriptionChecker(newSubscribed)).size() > 0;
	}
	
	public static boolean addNewsChannel(Context context, int newSubscribed,
			String newExchangeId, String newExchangeIdIndex, String newChannelName, String newChannelImgUrl, String availCountries, 
			String description, String hashCode) {
		Log.d("NewsUtils", "NewsUtils.addNewsChannel(context, name = )");

		ContentValues values = new ContentValues();
		values.put("subscribed", newSubscribed);
		values.put("exchange_id", newExchangeId);
		values.put("exchange_id_index", newExchangeIdIndex);
		values.put("name", newChannelName);
		values.put("img_url", newChannelImgUrl);
		values.put("avail_countries", availCountries);
		values.put("description", description);
		values.put("hashcode", hashCode);		
		Uri uri = context.getContentResolver().insert(
				NewsContract.NewsChannel.CONTENT_URI, values);
		long rowId = ContentUris.parseId(uri);
		// True when the Uri of the inserted row carries a positive id.
		return rowId > 0;
	}

	public static boolean deleteNewsChannel(Context context, long rowId){
		Log.d("NewsUtils", "NewsUtils.deleteNewsChannel() id=" + rowId);
		int deleted =  context.getContentResolver().delete(
				NewsContract.NewsChannel.CONTENT_URI, "_id=" + rowId,
				null);
		return deleted > 0 ? true : false;
	}
	
	public static int deleteUnmatchedNewsChannels(Context context, String hashCode){
		Log.d("NewsUtils", "NewsUtils.deleteUnmatchedNewsChannels() hashCode=" + hashCode);
		// A null hashCode deletes nothing; otherwise every row whose hashcode differs from it is
		// removed and the count returned.
		if (hashCode == null) {
			return 0;
		}
		return context.getContentResolver().delete(
				NewsContract.NewsChannel.CONTENT_URI, "hashcode!=?",
				new String[] { hashCode });
	}
	
	
	public static int getNewsChannelListCount(Context context){
		// Counts with the same country filter as getNewsChannelList.
		Cursor cursor = getNewsChannelList(context);
		int count = 0;
		if (cursor != null){
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	public static void startNewsFeedService(Context context){
		// Starts the service with action "start" only when CountryUtils.isIndia is true and at
		// least one enabled visible account uuid exists; otherwise nothing happens.
		boolean isIndia = CountryUtils.isIndia(context);
		if(isIndia){
			List<String> phones = AccountsUtils.getEnabledVisibleAccountUuids(context);
			if(phones != null && !phones.isEmpty()){
				Intent newsFeedService = new Intent(context, NewsFeedService.class);
				newsFeedService.setAction("start");
				context.startService(newsFeedService);
			} 
		} 

	}
	
	public static void stopNewsFeedService(Context context){
		// Stops the service without the country or account checks used when starting it.
		context.stopService(new Intent(context, NewsFeedService.class));
	}
}
