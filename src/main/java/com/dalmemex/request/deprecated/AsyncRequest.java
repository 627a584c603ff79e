/*
 * Shared base for the request classes: it builds HttpClient timeout parameters, reads a response
 * entity into one string, and hands each finished result to whoever asked for it. Subclasses run
 * the HTTP call on a worker thread and then call sendResult with either a Payload or a Receiver. A
 * Payload has its fields filled before its Handler is signalled, while a Receiver is called
 * directly. A Payload is prepared with Payload.init before a request starts and can be cleared
 * with reset for reuse.
 */
package com.dalmemex.request.deprecated;

import android.os.Bundle;
import android.os.Handler;

import com.dalmemex.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public abstract class AsyncRequest {
	public static final String SR_200 = "[{\"SR\":\"200\"}]";
	public static final String SR_201 = "[{\"SR\":\"201\"}]";
	public static final String SR_202 = "[{\"SR\":\"202\"}]";
	public static final String SR_500 = "[{\"SR\":\"500\"}]";
	
	public static final String NOR_SR_200 = "{\"SR\":\"200\"}";
	
	public static final int OK = 200;
	public static final int BAD_REQUEST = 400;
	public static final int UNAUTHORIZED = 401;
	public static final int FORBIDDEN = 403;
	public static final int NOT_FOUND = 404;
	public static final int REQUEST_TIMEOUT = 408;
	public static final int CONFLICT = 409;
	public static final int GONE = 410;
	public static final int LENGTH_REQUIRED = 411;
	public static final int INTERNAL_SERVER_ERROR = 500;
	public static final int BAD_GATEWAY = 502;
	public static final int SERVICE_UNAVAILABLE = 503;
	public static final int GATEWAY_TIMEOUT = 504;
	public static final int NOT_IMPLEMENTED = 501;
	
	public static final int METHOD_NOT_ALLOWED = 405;
	public static final int NOT_ACCEPTABLE = 406;
	public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
	
	// X-types status codes
	public static final int INCORRECT_NUMBER_OR_SECRET = 402;// really "Payment Required"
	
	/**
	 * Result holder filled in by sendResult on the worker thread. The Handler only gets an empty
	 * message whose what is requestCode, so whoever handles it must read resultCode and bundle
	 * from this object.
	 */
	public static class Payload {
		
		public int requestCode;
		public Handler handler = null;
		public int resultCode = 0;
		public Bundle bundle = null;
		
		/**
		 * A null payload is ignored, and resultCode keeps its old value; call reset to clear it as
		 * well.
		 */
		protected static void init(Payload payload, int requestCode){
			if (payload != null){
				payload.requestCode = requestCode;
				payload.bundle = null;
			}
		}
		
		public void reset(){
			resultCode = 0;
			bundle = null;
		}
	}
	
	/**
	 * Callback receiving the HTTP result of a request.
	 */
	public interface Receiver {
		public void onReceiveResult(int requestCode, int resultCode, Bundle extra);
	}
	
	/**
	 * Thirty seconds, in milliseconds, for connecting and for reading.
	 */
	protected static HttpParams createTimeoutParams(){
		return createTimeoutParams(30 * 1000, 30 * 1000);
	}
	
	protected static HttpParams createTimeoutParams(int connectionTimeOut, int socketTimeOut){

		HttpParams params = new BasicHttpParams();

		// The same value bounds the wait for a pooled connection and the wait to open one;
		// socketTimeOut bounds each wait for data once connected.
		ConnManagerParams.setTimeout(params, connectionTimeOut);
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeOut);
		HttpConnectionParams.setSoTimeout(params, socketTimeOut);
		
		return params;
	}
	
	/**
	 * Reads the whole entity as one string, line breaks dropped.
	 * Errors are passed on to the caller.
	 */
	protected static String readString(HttpEntity entity){
		String output = "";
		// A null entity or an I/O error reaches the caller unchecked through sneakyThrow; the
		// request classes catch it as a plain Exception.
		try {
			StringBuilder sb = new StringBuilder();
			InputStream in = entity.getContent();
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				
				String line;
				while((line = reader.readLine()) != null) {
				    sb.append(line);
				}
				// Closing the reader also closes the stream; the finally block still closes the
				// stream when readLine throws.
				reader.close();
			} finally {
				in.close();
			}
			output = sb.toString();
			
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
		
		return output;
	}
	
	/**
	 * 
	 * Just a encapsulation of send result
	 * 
	 * @param tag
	 * @param caller
	 * @param requestCode
	 * @param resultCode
	 * @param extra
	 */
	protected static void sendResult(String tag, Object caller, int requestCode, int resultCode, Bundle extra){
		
		// Payload is checked before Receiver. A Receiver is called on the current thread, which
		// for the request classes is their worker thread, not the main thread.
		Log.d(tag, "sendResult(", requestCode, ", ", resultCode, ",", extra, ")");
		
		/**
		 * Retrieve result via message handler.
		 */
		if (caller instanceof Payload){
			Payload payload = (Payload)caller;
			// The fields are set before the message is posted, so the handler finds this result
			// when it runs.
			payload.resultCode = resultCode;
			
			Log.v(tag, "payload.bundle = resultData;");
			payload.bundle = extra;
			
			if (payload.handler != null){
				// The message carries payload.requestCode as set by Payload.init, not the
				// requestCode argument.
				payload.handler.sendEmptyMessage(payload.requestCode);
				
			}else{
				Log.w(tag, "Payload has no handler, maybe handler got killed.");
				Log.w(tag, "Or, did you forget to assign a handler? requestCode=", requestCode, ", resultCode=", resultCode);
			}
			
		/**
		 * Retrieve result via legacy
		 */
		}else if (caller instanceof Receiver){
			((Receiver)caller).onReceiveResult(requestCode, resultCode, extra);
			
		}else{
			Log.i(tag, "no caller to receive the HTTP result");
		}
	}
	
	/**
	 * close expired keep alive TCP connections
	 * @param httpClient
	 */
	@SuppressWarnings("deprecation")
	protected static void closeConnection(HttpClient httpClient){
		// Only connections whose keep-alive has run out are closed; live ones stay pooled.
		httpClient.getConnectionManager().closeExpiredConnections();
	}
	
	// rethrows any throwable, checked ones included, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable is thrown unchanged, and T is inferred as
		// RuntimeException at the call site. The RuntimeException return type lets callers write
		// throw sneakyThrow(t).
		throw (T) thrown;
	}
}
