/*
 * Asks for new chat account credentials in two steps. Each start overload collects the channel id,
 * the device's whole-hour UTC offset, the operator country (falling back to "US") and the device
 * language, then asks GetServerTimeRequest for the server time under EVENT_GET_SERVER_TIME.
 * MyReceiver carries those values across that call. On a 200 reply with a time it hands them to
 * startInternal; otherwise it reports the failure to the original target. onResult turns a JSON
 * array reply into user, password and domain and reports them through sendResult.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MyPhoneUtils;

import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@Deprecated
public class GetNewJidRequest extends AsyncRequest {
	private static final String TAG = "GetNewJidRequest";
	private static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/reg_jid";
    /**
     * Request code MyReceiver expects from the server-time reply; a reply under any other code is
     * dropped without calling sendResult.
     */
    private static final int EVENT_GET_SERVER_TIME = 100;

	/**
	 * Keeps the caller's target and request code together with the collected device values, so the
	 * result can still reach the caller after the server-time step.
	 */
	private static class MyReceiver implements	AsyncRequest.Receiver {
        private final Object mTarget;
        private final int mNextRequestCode;
		private final String channel;
		private final String mLanguage;
		private final String mCountry;
		private final int mUtcTimeZone;

		public MyReceiver(Object target, int nextRequestCode, String channel, int utcTimeZone, String country, String languageCode) {
            mTarget = target;
            mNextRequestCode = nextRequestCode;
			this.channel = channel;
			this.mUtcTimeZone = utcTimeZone;
			this.mCountry = country;
			this.mLanguage = languageCode;
		}


        @Override
        public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
            if (EVENT_GET_SERVER_TIME == requestCode) {
                // The hour-precision value that GetServerTimeRequest puts under "servertime".
                final String server_time = resultData.getString("servertime");

                Log.d(TAG, "onReceiveResult(", resultCode, ",", server_time, ")");

				// A 200 without a time is turned into 404 so the caller sees a failure; non-200
				// codes pass through unchanged.
				if (200 == resultCode) {
					if (!TextUtils.isEmpty(server_time)) {
						startInternal(mTarget, mNextRequestCode,
								server_time,
								channel,
								mUtcTimeZone,
								mCountry,
								mLanguage);
						return;
					} else {
						resultCode = 404;
					}
				}

                // Failures reach the target under mNextRequestCode, not EVENT_GET_SERVER_TIME,
                // carrying the server-time request's bundle as it arrived.
                sendResult(TAG, mTarget, mNextRequestCode, resultCode, resultData);
            }
        }
    }

	@SuppressLint("DefaultLocale")
	public static void start(Context context, Payload payload, int nextRequestCode) {
		final String channelId = Helper.getChannelId(context);

		//for time zone
		Payload.init(payload, nextRequestCode);
		TimeZone currentTimeZone = TimeZone.getDefault();
		Date now = new Date();
		// getOffset includes daylight saving at this instant, and integer division truncates
		// toward zero: UTC+5:30 (19,800,000 ms) gives 5, and UTC-3:30 gives -3.
		int utcTimeZone = currentTimeZone.getOffset(now.getTime())/ 1000 / 60 / 60;
		String country = "US";
		// The country stays "US" when the operator country is null or empty.
		if (!TextUtils.isEmpty(MyPhoneUtils.getOpCountry(context))) {
			country = MyPhoneUtils.getOpCountry(context);
		}
		String languageCode = MyPhoneUtils.getDeviceLanguage();

		Log.d(TAG, "Payload time_zone : ", currentTimeZone, " utc_time_zone : ", utcTimeZone, " country : ", country);
        GetServerTimeRequest.start(new MyReceiver(payload, nextRequestCode, channelId, utcTimeZone, country, languageCode), EVENT_GET_SERVER_TIME);
    }

	/**
	 * Same steps as the Payload overload except that Payload.init is not called; the result goes
	 * to the given Receiver.
	 */
	@SuppressLint("DefaultLocale")
	public static void start(Context context,
                             Receiver receiver, int nextRequestCode) {
		final String channelId = Helper.getChannelId(context);

		//for time zone
		TimeZone currentTimeZone = TimeZone.getDefault();
		Date now = new Date();
		int utcTimeZone = currentTimeZone.getOffset(now.getTime())/ 1000 / 60 / 60;
		String country = "US";
		if (!TextUtils.isEmpty(MyPhoneUtils.getOpCountry(context))) {
			country = MyPhoneUtils.getOpCountry(context);
		}
		String languageCode = MyPhoneUtils.getDeviceLanguage();

		Log.d(TAG, "Receiver time_zone : ", currentTimeZone, " utc_time_zone : ", utcTimeZone, " country : ", country);
        GetServerTimeRequest.start(new MyReceiver(receiver, nextRequestCode, channelId, utcTimeZone, country, languageCode), EVENT_GET_SERVER_TIME);
	}

	// No request is sent from here.
	static void startInternal(final Object target,
								final int request_code,
                                final String server_digest,
								final String channel,
								final int mUtcTimeZone,
								final String country,
								final String mLanguageCode
								) {
    }

    // Handler
    private static void onResult(Object target,
                                    int request_code,
                                    int resultCode,
                                    String responseString) {
        Log.i(TAG, "onResult(", request_code, ",", resultCode);
        Log.d(TAG, responseString, ")");

        Bundle resultData = new Bundle();

        if (200 == resultCode) {
			// All three must end up non-empty, or the result becomes 404.
			String PW = null;
			String DOMAIN = null;
			String USER = null;
			try {
				JSONArray jArray = new JSONArray(responseString);
				// Only the first element that has both JID and JP is used. The loop stops there
				// even if that JID has no '@', which leaves USER and DOMAIN null.
				for (int i = 0; i < jArray.length(); i++) {
					JSONObject jsonObject = jArray.getJSONObject(i);
					if (jsonObject.has("JID") && jsonObject.has("JP")) {
						String JID = jsonObject.getString("JID");
						PW = jsonObject.getString("JP");
						if (!TextUtils.isEmpty(JID) && JID.contains("@")) {
							// The first piece becomes USER and the second DOMAIN; a JID such as
							// "u@d" gives "u" and "d".
							String[] j = JID.split("@");
							USER = j[0];
							DOMAIN = j[1];
						}
						Log.d(TAG, "JID=", JID, ",USER=", USER, ",DOMAIN=", DOMAIN);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Malformed JSON lands here and becomes 404; the empty check below then also
				// yields 404.
				resultCode = 404;
			}

			if (TextUtils.isEmpty(USER) || TextUtils.isEmpty(DOMAIN) || TextUtils.isEmpty(PW)) {
				resultCode = 404;
			} else {
                // Consumers must read the credentials back with these exact key strings.
                resultData.putString("avjvVZkP34KpTupX", USER);
                resultData.putString("kxQQBv8YND6HNecu", PW);
                resultData.putString("VuNZei9fP8tjpnaV", DOMAIN);
            }
        }

        // These three entries are added for every outcome, including non-200 codes that skip
        // parsing.
        resultData.putBoolean("success", 200 == resultCode);
        resultData.putInt("result_code", resultCode);
        resultData.putString("response", responseString);

        sendResult(TAG, target, request_code, resultCode, resultData);
    }
}
