/*
 * Uploads a local file through HttpUploadService and passes the outcome to a Handler as a Message.
 * startInternal puts the upload URL, the file's directory and name, two 15000 timeouts and a
 * MyReceiver into the service Intent. The service answers through that receiver, which turns its
 * bundle into a status code and calls onResult. The Message carries the caller's request code in
 * what, the status in arg1 and the response text in obj.
 */
package com.dalmemex.request;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.webkit.URLUtil;

import com.dalmemex.service.http.HttpUploadService;
import com.dalmemex.util.Helper;
import com.dalmemex.util.Log;

import java.io.File;

public class SubmitFileRequest extends AsyncRequest{
	/**
	 * Keeps the caller's handler and request code so the service's reply can be sent back as a
	 * Message tagged for that request.
	 */
	static class MyReceiver extends ResultReceiver {

		private final Handler handler;
		private final int requestCode; 

		public MyReceiver(Handler handler, int requestCode) {
			super(handler);
			this.handler = handler;
			this.requestCode = requestCode;
		}
		
		@Override
		public void onReceiveResult(int resultCode, Bundle resultData) {
			// Bundle.getInt returns 0 when "result" is absent, so a bundle without that key is
			// treated like result 0. The response is then checked for a network URL.
			int result = resultData.getInt("result");
			String response = resultData.getString("response");
			Log.d(TAG, "onReceiveResult code=", resultCode, " response=", response);
			// A result of 1 sends no message at all. Result 0 with an http or https URL as response
			// maps to 200, and everything else maps to 504.
			if (result != 1) {
				if (result == 0 && 
						URLUtil.isNetworkUrl(response)) {
					SubmitFileRequest.onResult(handler, requestCode, 200, response);
				} else {
					SubmitFileRequest.onResult(handler, requestCode, 
							504, 
							response);
				}
			}
		}
	}

	private static final String TAG = "SubmitFileRequest";

	private static final String URL = Helper.EJABBERD_PHP_UPLOAD_PERMANENT;

	@SuppressLint("NewApi")
	public static void start(Context context, Handler handler, int requestCode, File file) {
		startInternal(context, handler, requestCode, file);
	}

	private static void startInternal(final Context context, 
			final Handler handler,
			final int requestCode, 
			final File file) {
		Intent intent = new Intent(context, HttpUploadService.class);
		intent.putExtra("receiver", new MyReceiver(handler, requestCode));
		intent.putExtra("url", URL);
		// The path is sent as the parent directory with a trailing "/" plus the bare name, so
		// /data/x/a.jpg becomes "/data/x/" and "a.jpg".
		intent.putExtra("filePath", file.getParent() + "/");
		intent.putExtra("fileName", file.getName());
		intent.putExtra("rTimeout", 15000);
		intent.putExtra("cTimeout", 15000);
		context.startService(intent);
	}

	/**
	 * The handler must be non-null. The response string rides in obj unchanged, so a 504 still
	 * carries whatever text the service returned.
	 */
	static void onResult(final Handler handler, final int requestCode, int code, String response) {
		Log.d(TAG, "Return result");
		Message message = new Message();
		message.what = requestCode;
		message.arg1 = code;
		message.obj = response;
		handler.sendMessage(message);
	}
}
