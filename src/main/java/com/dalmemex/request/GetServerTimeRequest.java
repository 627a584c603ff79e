/*
 * Supplies the server's current time, formatted to the hour and to the minute, to requests that
 * need it. Each start works on a new thread. If a cached reply is still within its lifetime it is
 * sent back at once; otherwise the thread GETs URL and passes the result to onResult. onResult
 * parses the "yyyy/MM/dd HH:mm:ss" text, fills "servertime" and "servertime_with_min", refreshes
 * the static cache and its expiry, and reports through sendResult.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GetServerTimeRequest extends AsyncRequest {
    private static final String TAG = "GetServerTimeRequest";

    static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/servertime";

	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat INPUT_FORMAT = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
	@SuppressLint("SimpleDateFormat")
	private static final SimpleDateFormat OUTPUT_FORMAT = new SimpleDateFormat("yyyyMMddHH", Locale.US);
	private static final SimpleDateFormat OUTPUT_FORMAT_WITH_MINUTES = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);

    /**
     * Holds the last good reply. mCacheResponse and mCacheDigest are cleared at the start of every
     * onResult and set again only after a successful parse.
     */
    static String mCacheResponse = null;
    static String mCacheDigest = null;
    static String mCacheDigestForXmpp = null;
    /**
     * mCacheTime is when the cache was stored and mCacheTTL is the absolute expiry, both in epoch
     * milliseconds.
     */
    static long mCacheTime = 0L;
    static long mCacheTTL = 0L;

    public static void start(Receiver receiver, int next_request_code) {
        startInternal(receiver, next_request_code);
    }

    public static void start(Payload payload, int next_request_code) {
        Payload.init(payload, next_request_code);
        startInternal(payload, next_request_code);
    }


	// GET
	@SuppressLint("DefaultLocale")
	private static void startInternal(final Object target,
								final int request_code) {

		new Thread(new Runnable() {
			public void run(){
                Log.d(TAG, "run(", request_code, ") ", URL);

                int resultCode;
                String responseString;

                long nowtime = System.currentTimeMillis();
                // The cache is used only strictly after it was stored and strictly before it
                // expires, and only if both the response and the hour digest are non-empty. A
                // clock set back before mCacheTime forces a new request.
                if (mCacheTime < nowtime &&  nowtime < mCacheTTL
                        && !TextUtils.isEmpty(mCacheDigest) && !TextUtils.isEmpty(mCacheResponse)) {
                    // send cache

                    Log.d(TAG, "using cache: ", mCacheResponse, ", ", mCacheDigest);

                    Bundle resultData = new Bundle();

                    resultData.putBoolean("success", true);
                    resultData.putInt("result_code", 200);
                    resultData.putString("response", mCacheResponse);
                    resultData.putString("servertime", mCacheDigest);
                    resultData.putString("servertime_with_min", mCacheDigestForXmpp);

                    // A cache hit bypasses onResult, so the cache and its expiry are left as they
                    // are.
                    sendResult(TAG, target, request_code, 200, resultData);
                } else {
                    HttpURLConnection conn = null;
                    try {
                        conn = (HttpURLConnection) AsyncRequest.getHttpUrlConnection(new URL(URL), "GET");
                        conn.connect();

                        resultCode = conn.getResponseCode();

                        if (200 == resultCode) {
                            responseString = getResponseString(conn);
                        } else {
                            // A non-200 reply gives an empty response; onResult then skips parsing
                            // and reports failure.
                            responseString = "";
                        }

                        conn.disconnect();
                    } catch (IOException e) {
                        e.printStackTrace();
                        if (conn != null) {
                            conn.disconnect();
                        }
                        responseString = null;
                        // Here an I/O failure is reported as 404, whereas the other requests use
                        // 400.
                        resultCode = 404;
                    }
                    onResult(target, request_code, resultCode, responseString);
                }
			}
		}).start();
    }

    // Handler
    static synchronized void onResult(Object target,
						 int request_code,
						 int resultCode,
						 String responseString) {
        Log.i(TAG, "onResult(", request_code, ",", resultCode);
        Log.d(TAG, responseString, ")");
        // Clearing first means a failed fetch leaves no usable cache behind.
        mCacheResponse = null;
        mCacheDigest = null;

        Bundle resultData = new Bundle();

        if (200 == resultCode) {
			try {
                @SuppressWarnings("UnnecessaryLocalVariable")
                Date date = INPUT_FORMAT.parse(responseString);
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
                Log.d(TAG, "date:", date.toString());

                resultData.putString("servertime", OUTPUT_FORMAT.format(date));
                resultData.putString("servertime_with_min", OUTPUT_FORMAT_WITH_MINUTES.format(date));

                // save cache
                mCacheResponse = responseString;
                mCacheDigest = OUTPUT_FORMAT.format(date);
                mCacheDigestForXmpp = OUTPUT_FORMAT_WITH_MINUTES.format(date);
                mCacheTime = System.currentTimeMillis();
                // Keeps the cache until two minutes before the next full hour: at minute 45 that
                // is 60-45-2 = 13 minutes, or 780,000 ms. At minutes 58 and 59 the max clamps to
                // 0, so the expiry equals the store time and the next call fetches again.
                mCacheTTL = mCacheTime + Math.max(0, 60 - cal.get(Calendar.MINUTE) - 2) * 60 * 1000;
            } catch (ParseException e) {
                e.printStackTrace();
                resultCode = 404;
            } catch (Exception e) {
				e.printStackTrace();
				resultCode = 404;
			}
        }

        // On failure the "servertime" keys are absent, so readers get null for them.
        resultData.putBoolean("success", 200 == resultCode);
        resultData.putInt("result_code", resultCode);
        resultData.putString("response", responseString);

        sendResult(TAG, target, request_code, resultCode, resultData);
    }
}
