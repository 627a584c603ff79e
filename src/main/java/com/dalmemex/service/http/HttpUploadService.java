/*
 * Uploads one file as a multipart/form-data POST over HTTPS and reports progress and the final
 * outcome to a ResultReceiver passed in the intent. onHandleIntent reads the path, name, uid, URL
 * and timeouts from extras, checks connectivity, then makes up to three attempts. Each attempt
 * rebuilds the whole request: text form fields first, then the file bytes, then reads the response
 * body. sendResult packs the code, response text, bytes sent and total length into a Bundle. The
 * instance fields carry per-intent state between onHandleIntent and sendResult; IntentService runs
 * intents one at a time on a worker thread.
 */
package com.dalmemex.service.http;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.StrictMode;
import android.text.TextUtils;

import com.dalmemex.util.Log;
import com.dalmemex.util.Network;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("NewApi")
public class HttpUploadService extends IntentService {

	/**
	 * Negative codes are errors, RESULT_OK is the final success and RESULT_UPLOADING is sent for
	 * progress while bytes are written.
	 */
	public static final int RESULT_ERROR_NO_NETWORK = -1;
	public static final int RESULT_ERROR_OTHERS = -2;
	public static final int RESULT_ERROR_FILE_NOT_FOUND = -3;
	public static final int RESULT_OK = 0;
	public static final int RESULT_UPLOADING = 1;
	
	/**
	 * Intent extra keys read by onHandleIntent.
	 */
	public static final String RECEIVER = "receiver";
	public static final String FILE_NAME = "fileName";
	public static final String FILE_PATH = "filePath";
	public static final String URL = "url";
	public static final String READ_TIMEOUT = "rTimeout";
	public static final String CONNECTION_TIMEOUT = "cTimeout";
	public static final String UID = "uid";

	/**
	 * Timeouts in milliseconds, used when the intent has no timeout extras.
	 */
	public static final int READ_TIME_DEFAULT = 10000;
	public static final int CONNECTION_TIME_DEFAULT = 15000;
	private static final String TAG = "HTTP Upload";
	
	/**
	 * Bundle keys written by sendResult.
	 */
	public static final String RESPONSE = "response";
	public static final String RESULT = "result";
	public static final String UPLOADED = "uploaded";
	public static final String UPLOAD_TOTAL = "uploadTotal";
	
	/**
	 * Reset at the start of each intent and read by sendResult when building the result Bundle.
	 */
	private ResultReceiver resultReceiver;
	private int resultCode;
	private int fileLength=0;
	private int uploadedBytes=0;
	private int retryCount=0;
	/**
	 * Static flag, set while the retry loop runs; onDestroy only logs it.
	 */
	private static boolean uploadInProgress = false;
	
	public HttpUploadService() {
		super("com.dalmemex.service.HttpUploadService");
		
	}

	@Override
	public void onDestroy() {
		if(uploadInProgress) {
			Log.d(TAG,"Received user abort");
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		resultReceiver = intent.getParcelableExtra(RECEIVER);
		String fileName = intent.getStringExtra(FILE_NAME);
		String filePath = intent.getStringExtra(FILE_PATH);
		String fUid = intent.getStringExtra(UID);
		
		// The uid is used both as the HTTP_UID field and as the form-part name of the file.
		if (TextUtils.isEmpty(fUid)) fUid="image";
		resultCode = RESULT_ERROR_OTHERS;
		retryCount = 0;
		uploadInProgress = true;
		boolean connected = Network.isConnected(this);
		if(connected) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(threadPolicy);
			}
			String fUrl = intent.getStringExtra(URL);
			Log.d(TAG, "url= ",fUrl);
			String response="";
			// Stops on the first success or after three attempts; three failures leave retryCount
			// at 3 and send the last error.
			while(resultCode!=RESULT_OK && retryCount < 3){
				Log.d(TAG,"Retry Count: ",retryCount);
				uploadedBytes=0;
				resultCode = RESULT_ERROR_OTHERS;
				Log.d(TAG,"FilePath,fileID",filePath,fileName);
				// Path and name are joined without a separator, so filePath must end with one;
				// File.length() returns 0 for a missing file, which ends with
				// RESULT_ERROR_FILE_NOT_FOUND.
				fileLength = (int) new File(filePath+fileName).length();
				Log.d(TAG,"f_size=",fileLength);
				if(fileLength <= 0) {
					Log.d(TAG,"Cannot find file");
					resultCode = RESULT_ERROR_FILE_NOT_FOUND;
					sendResult(resultCode,"File not found");
					return;
				}
				OutputStream outputStream = null;
				PrintWriter writer = null;
				HttpsURLConnection connection = null;
				// The boundary is the hex form of the current time in milliseconds.
				String boundary = Long.toHexString(System.currentTimeMillis()); // Just generate some unique random value.
				String CRLF = "\r\n"; // Line separator required by multipart/form-data.
				String charset = "UTF-8";
				try {
					Log.d(TAG,"Prepare connection");
					URL uri = new URL(fUrl);				
					// The cast requires an https URL; any other scheme throws and counts as a
					// failed attempt.
					connection = (HttpsURLConnection) uri.openConnection();
					Log.d(TAG,"setRequestProperty");
					int readTimeOut = intent.getIntExtra(READ_TIMEOUT, READ_TIME_DEFAULT);
					connection.setReadTimeout(readTimeOut);
					connection.setConnectTimeout(intent.getIntExtra(CONNECTION_TIMEOUT, CONNECTION_TIME_DEFAULT));
					
					connection.setDoOutput(true);
					connection.setDoInput(true);
					connection.setUseCaches (false);
					connection.setRequestMethod("POST");
					connection.setRequestProperty("HTTP-Version", "HTTP/1.1");
					connection.setRequestProperty("Accept-Charset", charset);
					connection.setRequestProperty("Accept-Encoding", "identity");
					connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
					connection.setRequestProperty("Connection", "Keep-Alive");
					
					// All fields describe a single partition, 1 of 1, carrying the whole file
					// length.
					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// Only one file per request
					params.add(new BasicNameValuePair("action", "2"));
					params.add(new BasicNameValuePair("HTTP_UID", fUid));
					params.add(new BasicNameValuePair("HTTP_FILEID", fileName));
					params.add(new BasicNameValuePair("HTTP_PARTITIONINDEX", "1"));
					params.add(new BasicNameValuePair("HTTP_PARTITIONCOUNT", "1"));
					params.add(new BasicNameValuePair("HTTP_FILELENGTH", Integer.toString(fileLength)));
	
					try {
						outputStream = connection.getOutputStream();
						// The writer and the raw stream share one connection stream, so text must
						// be flushed before raw bytes are written to keep the parts in order.
						writer = new PrintWriter((new OutputStreamWriter(outputStream, charset)), true); // true = autoFlush, important!
						// Send text params.
						for (NameValuePair param : params) {
							writer.append("--").append(boundary).append(CRLF);
							writer.append("Content-Disposition: form-data; name=\"").append(param.getName()).append("\"").append(CRLF);
							writer.append("Content-Type: text/plain; charset=").append(charset).append(CRLF);
							writer.append(CRLF).append(param.getValue()).append(CRLF).flush();
							Log.d(TAG,"",param.getName()," ",param.getValue());
						}
		
						// Send binary file.
						if(fileLength>0) {
							writer.append("--").append(boundary).append(CRLF);
							writer.append("Content-Disposition: form-data; name=\"").append(fUid).append("\"; filename=\"").append(fileName).append("\"").append(CRLF);
							String contentType = HttpURLConnection.guessContentTypeFromName(fileName);
							writer.append("Content-Type: ").append(contentType != null ? contentType : "application/octet-stream").append(CRLF);
							writer.append("Content-Transfer-Encoding: binary").append(CRLF);
							writer.append(CRLF).flush();
							InputStream input = null;
							try {
								input = new FileInputStream(filePath+fileName);
								byte[] buffer = new byte[1024];
								int read;
								resultCode = RESULT_UPLOADING;
								// Progress is reported after each chunk of up to 1024 bytes; for a
								// 2500-byte file, uploaded goes 1024, 2048, 2500.
								while ((read = input.read(buffer)) > 0) {
									uploadedBytes += read;
									Log.d(TAG,"copying ",uploadedBytes," bytes to internal buffer.");
									outputStream.write(buffer, 0, read);
									outputStream.flush(); // Important before continuing with writer!
									sendResult(resultCode,"uploading");
								}
							} finally {
								if (input != null) try { input.close(); } catch (IOException logOrIgnore) {}
							}
							writer.append(CRLF).flush(); 
						}
						// Closing the writer after the final boundary also closes the request body
						// stream.
						writer.append("--" + boundary + "--").append(CRLF);
					} finally {
						if (writer != null) writer.close();
					}

					Log.d(TAG,"connecting...");
					// The body is already written; reading the input stream sends the request and
					// throws IOException for HTTP error statuses, which counts as a failed
					// attempt.
					connection.connect();
					Log.d(TAG,"connected...");
					StringBuilder sb = new StringBuilder("");
					Scanner sc = new Scanner(connection.getInputStream());
					try {
						// Response lines are joined without separators.
						while(sc.hasNextLine()){
							sb.append(sc.nextLine());
						}
					} finally {
						sc.close();
					}
					response = sb.toString();
					connection.disconnect();
						
					resultCode = RESULT_OK;

				} catch(Exception e) {
					// Any exception, including a bad URL or a failed cast, is recorded with its
					// message and retried.
					resultCode = RESULT_ERROR_OTHERS;
					response = e.getMessage();
				} finally {
					if (connection != null) connection.disconnect();
				}
				retryCount++;
				Log.e(TAG,"result: ",resultCode," response: ",response," Retry: ",retryCount);
				// Failures before the last attempt are not reported; the receiver sees only
				// progress updates and the final result.
				if(resultCode==RESULT_OK || retryCount >= 3) sendResult(resultCode,response);
			}
			// Clearing the receiver stops any further sendResult calls for this intent.
			resultReceiver=null;
			uploadInProgress = false;
		} else {
			Log.d(TAG,"No network. Service terminated.");
			resultCode = RESULT_ERROR_NO_NETWORK;
			sendResult(resultCode,"No network");
		}
		

	}

	/**
	 * Does nothing without a receiver; the outcome travels in the Bundle, while the send code is
	 * always 0.
	 */
	private void sendResult(int code, String response) {
		if(resultReceiver != null) {
			Log.d(TAG,"Result: (", code,") ", response);
			Bundle b = new Bundle();
			b.putInt(RESULT, code);
			b.putString(RESPONSE,response);
			b.putInt(UPLOADED,uploadedBytes);
			b.putInt(UPLOAD_TOTAL,fileLength);
			resultReceiver.send(0, b);
		}
	}

}
