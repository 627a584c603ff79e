/*
 * Both start methods end in startInternal. startInternal either answers from the static cache on
 * its own thread or runs a GET and passes the status and body to onResult. onResult turns the body
 * into a digest, refreshes the cache or leaves it empty, and builds the bundle (success,
 * result_code, response and, on success, servertime) that goes to the caller. Every call gets its
 * own thread, and all of those threads share the cache fields.
 */
package com.dalmemex.request.deprecated;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Fetches the server time and reports it as yyyyMMddHH.
 * The result is cached until shortly before the next full hour.
 */
public class GetServerTimeRequest extends AsyncRequest{
	
	private static final String TAG = "GetServerTimeRequest";
	
	static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin:servertime";
	
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat INPUT_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	
	@SuppressLint("SimpleDateFormat")
	private final static SimpleDateFormat OUTPUT_FORMAT = new SimpleDateFormat("yyyyMMddHH", Locale.US);

	/**
	 * Last good answer: the raw body, its digest, when it was stored, and the time after which it
	 * may no longer be used.
	 */
	static String mCacheResponse = null;
	static String mCacheDigest = null;
	static long mCacheTime = 0;
	static long mCacheTTL = 0;
	
	public static void start(Receiver caller, final int requestCode) {
		startInternal(caller, requestCode);
	}

	public static void start(Payload payload, final int requestCode) {
		// Payload.init sets the request code that the Handler later receives; a Receiver gets it
		// as the callback argument instead.
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode);
	}
	
	private static void startInternal(final Object target, final int requestCode){

		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run(", requestCode, ") ", URL);
				
				long now = System.currentTimeMillis();
				String cacheResponse = mCacheResponse;
				String cacheDigest = mCacheDigest;
				// The two strings are copied to locals first, so the values checked are the ones
				// sent. mCacheTime < now needs at least one millisecond to pass after storing, and
				// a cached answer is reported as 200 with the same keys as a fresh one.
				if (mCacheTime < now && now < mCacheTTL 
						&& !TextUtils.isEmpty(cacheDigest) 
						&& !TextUtils.isEmpty(cacheResponse)){
					Log.d(TAG, "using cache: ", cacheResponse, ", ", cacheDigest);
					
					Bundle resultData = new Bundle();
					resultData.putBoolean("success", true);
					resultData.putInt("result_code", 200);
					resultData.putString("response", cacheResponse);
					resultData.putString("servertime", cacheDigest);
					
					sendResult(TAG, target, requestCode, 200, resultData );
					return;
				}
				
				HttpGet httpGet = null;
				HttpClient httpClient = null;
				try {
					httpGet = new HttpGet(URL);
					// Each request gets its own client, and the finally block shuts down its
					// connection manager.
					httpClient = new DefaultHttpClient(createTimeoutParams());
					org.apache.http.HttpResponse response = httpClient.execute( httpGet );
					
					int code = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					
					String responseStr = readString(entity);
					
					onResult(target, requestCode, code, responseStr);
					
					httpGet.abort();
					
				} catch (HttpHostConnectException e){
					// A connect failure becomes NOT_FOUND, and any other error, including
					// unchecked ones from readString, becomes BAD_REQUEST; the body is null in
					// both cases.
					e.printStackTrace();
					onResult(target, requestCode, NOT_FOUND, null);
					
				} catch (Exception e) {
					e.printStackTrace();
					onResult(target, requestCode, BAD_REQUEST, null);
				} finally {
					if (httpGet != null) httpGet.abort();
					if (httpClient != null) httpClient.getConnectionManager().shutdown();
				}
			}
		}).start();
	}
	
	static void onResult(Object target, int requestCode, int resultCode, String response) {
		
		Log.i(TAG, "onResult(", requestCode, ",", resultCode);
		Log.d(TAG, response, ")");
		
		// clear last cache
		mCacheResponse = null;
		// Because the cache is cleared first, any non-200 result or parse failure leaves it empty.
		// mCacheTime and mCacheTTL keep their old values, but an empty digest blocks reuse.
		mCacheDigest = null;
		
		Bundle resultData = new Bundle();

		// response SUCCESS
		if ( OK == resultCode ) {
			try {
				Date date;
				String digest;
				// SimpleDateFormat is not thread-safe and each request runs on its own thread, so
				// parsing and formatting share one lock.
				synchronized (INPUT_FORMAT) {
					date = INPUT_FORMAT.parse(response);
					digest = OUTPUT_FORMAT.format(date);
				}
				
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				
				Log.d( TAG, "date:", date.toString() );

				resultData.putString("servertime", digest);

				// keep cache
				mCacheResponse = response;
				mCacheDigest = digest;
				mCacheTime = System.currentTimeMillis();
				// The answer is kept until two minutes before the next hour of the server's time.
				// At minute 15 that is 60-15-2 = 43 minutes. At minute 58 or 59, max gives 0, so
				// the stored answer is never reused.
				mCacheTTL = mCacheTime + Math.max(0, (60 - cal.get(Calendar.MINUTE) - 2)) * 60 * 1000;

			} catch (ParseException e) {
				// A body that does not fit the input pattern turns the 200 into NOT_FOUND, so the
				// caller sees success false and no servertime.
				e.printStackTrace();
				
				// not really 200
				resultCode = NOT_FOUND;
				
			} catch (Exception e) {
				e.printStackTrace();
				
				// not really 200
				resultCode = NOT_FOUND;
			}
		}
		
		// These three keys are set for every outcome; servertime is set only on a parsed 200.
		resultData.putBoolean("success", OK == resultCode );
		resultData.putInt("result_code", resultCode );
		resultData.putString("response", response );

		sendResult(TAG, target, requestCode, resultCode, resultData );
	}
}
