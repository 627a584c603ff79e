/*
 * Looks up the device's country from its public IP with a plain HTTP GET on a new thread and
 * forwards the raw JSON to a Payload. start initialises the payload, and startInternal reads the
 * body only for status 200. onResult adds a success flag beside the status and body.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class GetCountryByIpRequest extends AsyncRequest {
	private static final String TAG = "GetCountryByIpRequest";

	/**
	 * This address uses plain http, so the connection is an HttpURLConnection rather than the
	 * HTTPS type the other requests here use.
	 */
	private static final String URL = "http://freegeoip.net/json/";

	@SuppressLint("DefaultLocale")
	public static void start(Context context, Payload payload, int requestCode) {

		Payload.init(payload, requestCode);
		startInternal(payload, requestCode);
	}

	private static void startInternal(final Object target, final int requestCode) {

		(new Thread(new Runnable() {

			@Override
			public void run() {

				Log.d(TAG, "run(", requestCode, ") ", URL);

				HttpURLConnection connection = null;
				try {
					URL url = new URL(URL);
					connection = (HttpURLConnection) setPostRequestConfig(getHttpUrlConnection(url, "GET"));

					int responseCode = connection.getResponseCode();
					String response = "";

					// Non-200 statuses leave response as "", so the caller gets the code but no
					// body.
					if (200 == responseCode) {
						response = getResponseString(connection);
					}

					connection.disconnect();
					onResult(target, requestCode, responseCode, response);

				} catch (IOException e) {
					e.printStackTrace();
					if (connection != null) {
						connection.disconnect();
					}
					// Transport errors report 400 with a null response, which makes success false.
					onResult(target, requestCode, 400, null);
				}
			}
		})).start();
	}

	static void onResult(Object target, int requestCode, int resultCode, String response) {

		Log.i(TAG, "onResult(", requestCode, ",", resultCode);
		Log.d(TAG, response, ")");

		Bundle extras = new Bundle();
		// success is true only for exactly 200; a 204, for example, gives false.
		extras.putBoolean("success", (200 == resultCode));
		extras.putInt("result_code", resultCode);
		extras.putString("response", response);

		sendResult(TAG, target, requestCode, resultCode, extras);
	}

}
