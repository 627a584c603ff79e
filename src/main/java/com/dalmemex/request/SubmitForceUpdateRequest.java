/*
 * Fetches a force-update list with a GET on a background thread and reports whether this build
 * must update. start reads a report data string, registers the payload with Payload.init and
 * starts the fetch thread. The data string only appears in the log and is never sent. onResult
 * parses the reply as a JSON array, uses the first complete entry, and packs the outcome into a
 * Bundle for sendResult.
 */
package com.dalmemex.request;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.dm.ReportUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.Version;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class SubmitForceUpdateRequest extends AsyncRequest {
	static String TAG = "SubmitForceUpdateRequest";
	private static final String URL = "https://updates.example/forceupdate";

	public static final String TAG_UPDATE_FILESZIE = "filesize";
	/**
	 * 1024 * 1024 * 20 = 20,971,520 bytes. This is the "size" reported when the chosen entry has
	 * no "filesize" field.
	 */
	public static final long DEFAULT_UPDATE_RAM_SIZE = (1024 * 1024 * 20);
	
	public static void start(Context context, Payload payload, int requestCode) {
		String data = ReportUtils.getInstance().getDataString();
		Payload.init(payload, requestCode);
		startInternal(payload, requestCode, data);
	}

	private static void startInternal(final Object target, final int requestCode, final String data) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d(TAG, "run(", requestCode, ") ", "URL = " + URL + " data = " + data);
				HttpURLConnection connection = null;
				try {
					connection = (HttpURLConnection) getHttpsUrlConnection(new URL(URL), "GET");
					connection.connect();
					int code = connection.getResponseCode();
					// Only a 200 reply body is read. Any other status passes an empty string on,
					// and onResult skips parsing for any status other than 200.
					String response = code == 200 ? getResponseString(connection) : "";
					connection.disconnect();
					SubmitForceUpdateRequest.onResult(target, requestCode, code, response);
				} catch (IOException e) {
					e.printStackTrace();
					if (connection != null) {
						connection.disconnect();
					}
					// A network or I/O failure is reported as 400 with a null response, the same
					// code a server rejection would give.
					SubmitForceUpdateRequest.onResult(target, requestCode, 400, null);
				}
			}}).start();
	}

	static void onResult(Object target, final int requestCode, int code, String response) {

		Log.i(TAG, "onResult(",
				requestCode, ",", code);
		Log.d(TAG, response, ")");

		Bundle b = new Bundle();
		
		if (code == 200) {
			boolean forceUpdate = false;
			boolean entryFound = false;
			if (!TextUtils.isEmpty(response)) {
				try {
					JSONArray jsonArray = new JSONArray(response);
					for (int i = 0; i < jsonArray.length() ; i++) {
						JSONObject jsonObj = jsonArray.getJSONObject(i);
						// Entries missing any of version, channel or url are skipped. The first
						// complete entry ends the loop through the break, even when its channel
						// differs, so later entries for this app's channel are never looked at.
						if (jsonObj.has("version") && jsonObj.has("channel") &&
								jsonObj.has("url")) {
							String version = jsonObj.getString("version");
							String url = jsonObj.getString("url");
							String channel = jsonObj.getString("channel");

							long size = DEFAULT_UPDATE_RAM_SIZE;
							if (jsonObj.has(TAG_UPDATE_FILESZIE)) {
								size = jsonObj.getLong(TAG_UPDATE_FILESZIE);
							}
							
							if (channel.equals(Helper.getChannelId(MainApplication.getInstance()))) {
								int compareRet = Version.compare(version, Version.getVersionName(MainApplication.getInstance()));
								Log.d(TAG, "check update compare version result=", compareRet);
								// The flag is set only when Version.compare returns exactly 1. Any
								// other result, including 0, leaves it false.
								forceUpdate = compareRet == 1;
								b.putBoolean("force_update", forceUpdate);
								b.putString("version", version);
								b.putString("url", url);
								b.putString("channel", channel);
								b.putLong("size", size);
							} else {
								// On a channel mismatch only force_update=false is stored. The
								// version, url, channel and size keys stay absent.
								b.putBoolean("force_update", false);
							}
							entryFound = true;
							break;
						}
					}
					
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// A 200 reply becomes 404 in three cases: an empty body, a body that throws during
			// parsing before an entry is accepted, or no complete entry at all.
			if (!entryFound) {
				code = 404;
			}
		}
		
		b.putBoolean("success", 200 == code);
		b.putInt("result_code", code);
		b.putString("response", response);
		sendResult(TAG, target, requestCode, code, b);
	}
}
