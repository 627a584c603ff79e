/*
 * Asks the server on a new thread whether the installed app version must be updated, and reports
 * the answer back through sendResult. start reads the channel id and version name on the calling
 * thread. The worker then sends an authenticated GET and reads the body, and onResult parses it
 * into a ForceUpdateResponse. When a download URL is present, findRequiredSize makes a second
 * request on the same worker thread to learn the package size.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.request.ForceUpdateResponse;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.VersionUtils;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class QueryLatestVersionRequest extends AsyncRequest {
	
	private static String TAG = QueryLatestVersionRequest.class.getSimpleName();

	private static final String URL = ChatServer.EDGE_URL + "/v1/force_update/android";
	
	/**
	 * 31,457,280 bytes: the fallback package size when the URL is missing, is not an .apk, or
	 * reports no usable length.
	 */
	public static final long DEFAULT_UPDATE_RAM_SIZE = 1024 * 1024 * 30; // 30 MB
	
	/**
	 * The Payload overload resets the payload before starting; the Receiver overload has no state
	 * to reset.
	 */
	public static void start(final Context context, Payload payload, final int requestCode) {

		final String channelId = Helper.getChannelId(context);
		final String version = VersionUtils.getVersionName(context);
		   
		Payload.init(payload, requestCode);
		
		startInternal(payload, requestCode, channelId, version);
	}
	
	public static void start(final Context context, Receiver payload, final int requestCode) {

		final String channelId = Helper.getChannelId(context);
		final String version = VersionUtils.getVersionName(context);
		   
		startInternal(payload, requestCode, channelId, version);
	}

	private static void startInternal(final Object caller, 
									  final int requestCode,
							  		  final String channelId,
							  		  final String version
									  ) {

		// All network work happens on this thread, including the size probe inside onResult, and
		// the result is delivered from here too.
		new Thread(new Runnable() {
		
			@Override
			public void run() {

				URLConnection connection = null;
				try {
					Log.d(TAG, "run(", requestCode, ") ", URL);
					
					connection = getUrlConnection(new URL(URL), GET);

					String token = AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
					
					// With an empty token the header is skipped and the request goes out without
					// it.
					if (!TextUtils.isEmpty(token)) {
						Log.d(TAG, AUTHORIZATION + " header set");
						
						addAuthHeader(connection, token);
					}

					// This call sends the request, so the auth header has to be added before it.
					int responseCode = getResponseCode(connection);
					String response = null;
					if (QueryLatestVersionRequest.resultOk(responseCode)) {

						response = getResponseString(connection);
					}
					else {

						response = getErrorString(connection);
					}
					
					disconnect(connection);

					onResult(caller, requestCode, responseCode, response, channelId, version);
				} 
				catch (IOException e) {
					e.printStackTrace();
					if (connection != null) {
						disconnect(connection);
					}

					// Connection failures are reported as 400 with a null response, the same code
					// a server-side bad request produces.
					onResult(caller, requestCode, BAD_REQUEST, null, channelId, version);
				}
			}

		}
		).start();
	}
	
    private static void onResult(Object caller, int requestCode, int resultCode, String response, String channelId, String version) {
    	
    	Log.i(TAG, "onResult(", requestCode, ",", resultCode);
    	Log.d(TAG, response, ")");
    	
		Bundle bundle = new Bundle();
    	
    	// Parsing happens only for exactly 200. A 201 or 3xx passes resultOk above, but still
    	// gives success=false and no parsed fields.
    	if (OK == resultCode && !TextUtils.isEmpty(response)) {

        	ForceUpdateResponse updateResponse = GsonHelper.fromJson(response, ForceUpdateResponse.class);
        	if (null != updateResponse) {
    	    	String url = updateResponse.getMiniVersionInfo().getUrl();
    			String latestVersionInResponse = updateResponse.getMiniVersionInfo().getVersion();
    			long size = DEFAULT_UPDATE_RAM_SIZE;
    			if (!TextUtils.isEmpty(url)) {
    				size = findRequiredSize(url);
    			}
    			// For example, a device on API 21 with a minimum API level of 23 gets
    			// support=false.
    			boolean support = Build.VERSION.SDK_INT >= updateResponse.getMiniVersionInfo().getMiniApiLevel();
    			
    	    	int compareResult = VersionUtils.compare(latestVersionInResponse, version);
    	    	
    			Log.d(TAG, "check update compare version result=", compareResult);
    			
    	    	// True only when VersionUtils.compare returns exactly 1 for the minimum-version
    	    	// entry's version against the installed version.
    	    	bundle.putBoolean("force_update", compareResult == 1);
    	    	bundle.putString("url", url);
    	    	bundle.putLong("size", size);
    	    	bundle.putBoolean("support", support); // true -> ok to install
    	    	bundle.putString("os_version", updateResponse.getMiniVersionInfo().getMiniOsVersion());
    	    	bundle.putString("latest_version", GsonHelper.toJson(updateResponse.getLatestVersionInfo()));
        	}
    	}
		
    	bundle.putBoolean("success", OK == resultCode);
    	bundle.putInt("result_code", resultCode);
    	bundle.putString("response", response);

		sendResult(TAG, caller, requestCode, resultCode, bundle);
    }
    
	/**
	 * The comparison is strict: 40 MB free against a 30 MB requirement passes, but exactly 30 MB
	 * does not. API 9 and later use File.getFreeSpace; older releases multiply available blocks by
	 * block size.
	 */
	@SuppressLint("NewApi")
	public static boolean checkMemoryOk(long reqSizeInBytes) {
		long sdSize;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			sdSize = Environment.getExternalStorageDirectory().getFreeSpace();
		} else {
			StatFs sdStats = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long sdAvaliableBlocks = sdStats.getAvailableBlocks();
			long sdBlockSize = sdStats.getBlockSize();
			sdSize = sdAvaliableBlocks * sdBlockSize;
		}
		Log.d(TAG, "external Storage size = ", sdSize/(1024 * 1024), " MB. Require size = ", reqSizeInBytes/(1024 * 1024));
		return sdSize > reqSizeInBytes;
	}
	
	/**
	 * Only http or https URLs ending in ".apk" are probed, and the content-length header is used
	 * when it parses to a non-negative number. Any exception, including a malformed header, keeps
	 * the 30 MB default, and the connection is disconnected in every case.
	 */
	private static long findRequiredSize(String url) {

		long size = DEFAULT_UPDATE_RAM_SIZE;
		URLConnection connection = null;

		try {
			if (!TextUtils.isEmpty(url) && (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) && url.endsWith(".apk")) {
				
				connection = new URL(url).openConnection();
				connection.connect();
				String contentLength = connection.getHeaderField("content-length");
				if (!TextUtils.isEmpty(contentLength)) {
					long sizeFromUrl = Long.valueOf(contentLength);
					if (sizeFromUrl >= 0) {

						size = sizeFromUrl;
					}
				}
			}
		}
		catch (Exception e) {
			// keep the default size
		}
		finally {
			if (connection != null) {
				disconnect(connection);
			}
		}
		
		return size;
	}
	
}
