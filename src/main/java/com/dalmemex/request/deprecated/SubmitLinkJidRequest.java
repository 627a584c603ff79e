/*
 * Links a JID to the account named by domain_uuid through two chained requests. start reads the
 * stored domain and the username (passed through Prefs.decrypt) from the default
 * SharedPreferences, checks them, and then asks GetServerTimeRequest for the time with a
 * MyReceiver as its callback. When the time arrives, MyReceiver calls startInternal, which builds
 * a token from the time, the JID and domain_uuid and posts it as JSON to the link_jid endpoint on
 * a new thread. onResult then turns the answer into the bundle sent to the Payload.
 */
package com.dalmemex.request.deprecated;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.request.Token;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.Log;
import com.dalmemex.util.Prefs;
import com.dalmemex.util.XMPPHelper;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public class SubmitLinkJidRequest extends AsyncRequest{
	
	private static final String TAG = "SubmitLinkJidRequest";
	private static final int EVENT_GET_SERVER_TIME = 100;
	
	static final String URL = ChatServer.HTTP_PORT_PLUGIN_URL + "cz_plugin/link_jid";
	
	public static void start(Context context, Payload payload, String domain_uuid, final int requestCode) {
		
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String jid_domain = sp.getString("VuNZei9fP8tjpnaV", "");
		String username = Prefs.decrypt(sp.getString("avjvVZkP34KpTupX", ""));
		
		// These checks run on the calling thread before Payload.init, so their result is sent with
		// whatever requestCode the payload already holds.
		if (!XMPPHelper.validUuid(username)){
			onResult(payload, requestCode, AsyncRequest.BAD_REQUEST, "invalid username");
			return;
		}
		
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(jid_domain)){
			onResult(payload, requestCode, AsyncRequest.BAD_REQUEST, "empty username or domain");
			return;
		}
		
		Payload.init(payload, requestCode);
		
		// The time request runs under EVENT_GET_SERVER_TIME so MyReceiver can recognise its
		// answer; the caller's requestCode travels inside the receiver and is used for the POST.
		MyReceiver subRequest = new MyReceiver(requestCode, payload, username, jid_domain, domain_uuid);
		GetServerTimeRequest.start(subRequest, EVENT_GET_SERVER_TIME);
	}
	
	/**
	 * Carries the caller's payload, request code and JID parts across the server-time request, so
	 * the POST can start from that request's thread.
	 */
	static class MyReceiver implements Receiver {
		
		private final int mNextRequestCode;
		private final Payload mPayload;

		private final String mUsername;
		private final String mDomain;
		private final String mAccounts;
		
		public MyReceiver(int nextRequestCode, Payload payload
				, String username, String domain, String domain_uuid) {
			mNextRequestCode = nextRequestCode;
			mPayload = payload;
			
			mUsername = username;
			mDomain = domain;
			mAccounts = domain_uuid;
		}
		
		@Override
		public void onReceiveResult(int resultCode, int requestCode, Bundle resultData) {
			if ( EVENT_GET_SERVER_TIME == resultCode) {
				String servertime = resultData.getString("servertime");
				
				Log.d(TAG, "onReceiveResult(", requestCode, ",", servertime, ")");
				
				// A 200 without a digest counts as NOT_FOUND. Any non-200 from the time request is
				// forwarded unchanged with that request's bundle, which has no servertime.
				if (OK == requestCode) {
					if (!TextUtils.isEmpty(servertime)){
						startInternal(mPayload, mNextRequestCode, servertime, mUsername, mDomain, mAccounts);
						return;
						
					} else {
						requestCode = NOT_FOUND;
					}
				}
			}
			
			// Forwarded with EVENT_GET_SERVER_TIME as the request code, but the payload's Handler
			// is signalled with the code set by Payload.init.
			sendResult(TAG, mPayload, resultCode, requestCode, resultData);
		}
	};
	
	static void startInternal(final Object target, final int requestCode, 
								final String servertime, 
								final String username, 
								final String domain, 
								final String domain_uuid){
	
		new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d(TAG, "run(", requestCode, ") ", URL);
	    		
				// The token input is a plain concatenation with no separators: digest D, user u,
				// domain h and uuid n give D + "u@h" + n.
				String token = Token.getToken(servertime + username + "@" + domain + domain_uuid);
				String jid = username + "@" + domain;
				
				JSONObject body = new JSONObject();
				
				try {
					body.put( "jid", jid );
					body.put("num", domain_uuid );
					body.put("secret", token );
				} catch (JSONException e1) {
					// A JSONException is only logged, and the body is still posted with the fields
					// put so far.
					e1.printStackTrace();
				}
				
				String json = body.toString();
				HttpClient httpClient = null;
				
				try {
					HttpPost httpPost = new HttpPost(URL);
					
					httpPost.setHeader("Content-type", "application/json");
					// The charset goes as a header of its own, not as a parameter of Content-type.
					httpPost.setHeader("charset", "UTF-8");
				    
				    StringEntity http_entity = new StringEntity(json);
				    httpPost.setEntity(http_entity);
					
					httpClient = new DefaultHttpClient(createTimeoutParams());
					org.apache.http.HttpResponse response = httpClient.execute(httpPost);
					
					int code = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					
					String responseStr = readString(entity);
					
					onResult(target, requestCode, code, responseStr);
					
				} catch (HttpHostConnectException e){
					// A connect failure becomes NOT_FOUND and any other error becomes BAD_REQUEST;
					// both carry a null body, so onResult reports success false.
					e.printStackTrace();
					onResult(target, requestCode, NOT_FOUND, null);
					
				} catch (Exception e) {
					e.printStackTrace();
					onResult(target, requestCode, BAD_REQUEST, null);
				} finally {
					if (httpClient != null) {
						httpClient.getConnectionManager().shutdown();
					}
				}
			}
		}).start();
	}
	
	static void onResult(Object target, int requestCode, int resultCode, String response) {
		Log.d(TAG, "code=" + resultCode, " response=" + response);
		
		/**
		 * A 200 answer with an empty body is treated as rejected.
		 */
		Bundle resultData = new Bundle();
		
		// Only a 200 that has a body counts as success; every other status passes through
		// unchanged.
		if (OK == resultCode) {
			boolean isEmpty = TextUtils.isEmpty(response);
			if (isEmpty) {
				// got error !!!
				resultCode = FORBIDDEN;
			}
		}
		
		resultData.putBoolean("success", OK == resultCode );
		resultData.putInt("result_code", resultCode );
		resultData.putString("response", response );
		
		sendResult(TAG, target, requestCode, resultCode, resultData);
	}
	
}
