/*
 * Creates a chat group by POSTing a JSON body built from subject, icon and thumbnail on a new
 * thread, and delivers the server's status and body through sendResult. An empty or null subject
 * throws IllegalArgumentException on the caller's thread before any thread starts. The worker sets
 * the JSON headers and access token, writes the body, then reads either the success body or the
 * error body.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.text.TextUtils;

import com.dalmemex.client.controller.account.AccountManager;
import com.dalmemex.client.model.request.group.CreateGroupRequestBody;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.GsonHelper;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class SubmitCreateGroupRequest extends AsyncRequest {
	
	private static final String TAG = SubmitCreateGroupRequest.class.getSimpleName();

	private static final String URL = ChatServer.EDGE_URL + "/v1/chat/groups";

	public static void start(Payload payload, final int requestCode, final String subject, final String icon, final String thumbnail) {
		if (TextUtils.isEmpty(subject)) {
			
			throw new IllegalArgumentException();
		}
		
		// Only the Payload overload resets its target; init accepts a null payload.
		Payload.init(payload, requestCode);
		
		startInternal(payload, requestCode, subject, icon, thumbnail);
	}
	
	public static void start(Receiver receiver, final int requestCode, final String subject, final String icon, final String thumbnail) {
		
		if (TextUtils.isEmpty(subject)) {
			
			throw new IllegalArgumentException();
		}
		
		startInternal(receiver, requestCode, subject, icon, thumbnail);
	}

	private static void startInternal(final Object caller, 
										final int requestCode,
										final String subject,
										final String icon,
										final String thumbnail
										) {
		   
		new Thread(new Runnable() {
			
			@Override
			public void run() {

				Log.d(TAG, "run(", requestCode, ") ", URL);
				
				Bundle bundle = new Bundle();
				
				String request = GsonHelper.toJson(new CreateGroupRequestBody(subject, icon, thumbnail));
				
				Log.d(TAG, "data = " + request);

				URLConnection connection = null;
				try {
					// setPostRequestConfig must run before writePostData, because writing connects
					// and headers are fixed after that.
					connection = setPostRequestConfig(getUrlConnection(new URL(URL), POST));

					String token = AccountManager.getInstance().getAccountInfo().getUserToken().getAccessToken();
					
					if (!TextUtils.isEmpty(token)) {
						addAuthHeader(connection, token);
					}

					writePostData(connection, request);
					
					// Reading header fields after the body is written completes the exchange; each
					// response header is then printed to standard output.
					Map<String, List<String>> hf = connection.getHeaderFields();            
					Set<Entry<String, List<String>>> entrySet = hf.entrySet();
					for (Entry<String, List<String>> entry : entrySet) {
						String headerName = entry.getKey();
						System.out.println("Key : " + headerName + " ,Value : " + entry.getValue());
					}
					
					int responseCode = getResponseCode(connection);
					String response = null;
					// Same 200 to 399 success range as resultOk.
					if (responseCode >= OK && responseCode < 400) {
						
						response = getResponseString(connection);
					}
					else {//error
						response = getErrorString(connection);
					}
					
					disconnect(connection);
					
					onResult(caller, requestCode, responseCode, response, bundle);
				} 
				catch (IOException e) {
					e.printStackTrace();
					
					if (connection != null) {
						disconnect(connection);
					}
					
					// Connection failures are reported as 400 with a null response.
					onResult(caller, requestCode, BAD_REQUEST, null, bundle);
				}
			}

		}
		).start();
	}
	
    /**
     * Fills the bundle created by the worker; response is null for a 204, an empty body, or a
     * failed connection.
     */
    private static void onResult(Object caller, int requestCode, int code, String response, Bundle bundle) {
    	Log.d(TAG, "code=", code, " response=", response);

    	bundle.putInt("result_code", code);
    	bundle.putString("response", response);
    	
		sendResult(TAG, caller, requestCode, code, bundle);
    }

}
