/*
 * Shared HTTP plumbing for request classes that each run on their own thread: it opens and
 * configures HttpURLConnection or HttpsURLConnection objects, writes request bodies, reads success
 * or error bodies (unwrapping gzip), and hands the outcome back through sendResult. A subclass
 * typically calls getUrlConnection, optionally setPostRequestConfig and addAuthHeader, then
 * writePostData, getResponseCode, getResponseString or getErrorString, disconnect, and finally
 * sendResult. Results reach the requester in one of two ways: by filling a Payload and messaging
 * its Handler, or by calling a Receiver directly. Every header must be set before the first call
 * that connects, such as writePostData or getResponseCode.
 */
package com.dalmemex.request;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public abstract class AsyncRequest {

	/**
	 * Milliseconds (60 s), used both as the connect timeout and as the read timeout for
	 * URLConnection and for the Apache client params.
	 */
	protected static final int CONNECTION_TIMEOUT = 60000;

	public static final String DELETE = "DELETE";

	public static final String PUT = "PUT";
		
	public static final String POST = "POST";
	
	public static final String GET = "GET";
	
	public static final String CONTENT_TYPE_JSON = "application/json";
	
	/**
	 * These are compared against getResponseCode results, but resultOk treats the whole 200 to 399
	 * range as success, not just these three codes.
	 */
	public static final int OK = 200;
	
	public static final int OK_CREATED = 201;
	
	public static final int OK_ACCEPTED = 202;
	
	public static final int BAD_REQUEST = 400;
	
	public static final int UNAUTHORIZED = 401;
	
	public static final int INCORRECT_NUMBER_OR_SECRET = 402;
	
	public static final int FORBIDDEN = 403;
	
	public static final int NOT_FOUND = 404;
	
	public static final int METHOD_NOT_ALLOWED = 405;
	
	public static final int NOT_ACCEPTABLE = 406;
	
	public static final int PROXY_AUTHENTICATION_REQUIRED = 407;
	
	public static final int REQUEST_TIMEOUT = 408;
	
	public static final int CONFLICT = 409;
	
	public static final int GONE = 410;
	
	public static final int LENGTH_REQUIRED = 411;
	
	public static final int INTERNAL_SERVER_ERROR = 500;
	
	public static final int NOT_IMPLEMENTED = 501;
	
	public static final int BAD_GATEWAY = 502;
	
	public static final int SERVICE_UNAVAILABLE = 503;
	
	public static final int GATEWAY_TIMEOUT = 504;
	
	/**
	 * Canned JSON array bodies holding one SR status field; NOR_SR_200 below is the same object
	 * without the surrounding array.
	 */
	public static final String SR_200 = "[{\"SR\":\"200\"}]";
	
	public static final String SR_201 = "[{\"SR\":\"201\"}]";
	
	public static final String SR_202 = "[{\"SR\":\"202\"}]";
	
	public static final String SR_500 = "[{\"SR\":\"500\"}]";

	public static final String NOR_SR_200 = "{\"SR\":\"200\"}";

	private static final String HTTPS = "https";
	
	private static final String HTTP = "http";
	
	public static final String AUTHORIZATION = "X-Access-Token";
	
	public static final String BEARER = "Bearer";
	
	public static final String X_FACEBOOK_ACCESS_TOKEN = "X-Facebook-Access-Token";
	
	public static final String X_TRANSFER_POLICY = "X-Transfer-Policy";
	
	public static final String KEEP_OTHER_AND_REMOVE_CURRENT_USER = "keep_other_and_remove_current_user";
	
	public static final String KEEP_CURRENT_AND_UNLINK_OTHER = "keep_current_and_unlink_other";
	
	public static class Payload { // payload from requester, response carrier
		
		public int requestCode; // reserved for requester's purpose, a requester may perform more than one requests simutaneously
		public Handler handler = null; // the requester's handler
		/**
		 * Filled by sendResult just before the handler is messaged. The handler must read
		 * resultCode and bundle from here, because the message carries only requestCode as its
		 * what value.
		 */
		public int resultCode = 0;		
		public Bundle bundle = null;
		
		/**
		 * Prepares a reused payload for a new request: it sets requestCode and clears bundle, but
		 * leaves resultCode and handler as they were. A null payload is ignored.
		 */
		protected static void init(Payload payload, int requestCode) {
			if (null != payload) {
				payload.requestCode = requestCode;
				payload.bundle = null;
			}
		}
		
		/**
		 * Clears only the result fields; requestCode and handler are kept, so the same requester
		 * can reuse the payload.
		 */
		public void reset() {
			resultCode = 0;		
			bundle = null;
		}
	}
	
	public interface Receiver { // if you want a broadcast type of receiver
		void onReceiveResult(int requestCode, int resultCode, Bundle resultData);
	}

	/**
	 * Delivers a finished request to whichever kind of caller started it, on the thread that calls
	 * it, which is the worker thread in the request classes here. A Payload gets its fields filled
	 * and an empty message sent; a Receiver gets its callback run directly; any other object,
	 * including null, is only logged.
	 */
	protected static void sendResult(String TAG, Object caller, int requestCode, int resultCode, Bundle resultData) {
		Log.d(TAG, "sendResult(", requestCode, ", ", resultCode, ",", resultData, ")");
		if (caller instanceof Payload) {
			Payload payload = (Payload) caller;
			payload.resultCode = resultCode;
			
			Log.v(TAG, "payload.bundle = resultData;");
			
			payload.bundle = resultData;
			if (null != payload.handler) {
				// The message what is payload.requestCode, not the requestCode argument; the two
				// match because Payload.init stored the value when the request started.
				payload.handler.sendEmptyMessage(payload.requestCode);
			} else {
				Log.w(TAG, "Payload has no handler, maybe handler got killed.");
				Log.w(TAG, "Or, did you forget to assign a handler? requestCode=", requestCode, ", resultCode=", resultCode);
			}
		} else if (caller instanceof Receiver) {
			((Receiver) caller).onReceiveResult(requestCode, resultCode, resultData);
		} else {
			Log.i(TAG, "no caller to receive the HTTP result");
		}
	}
	
	/**
	 * Replaces the process-wide default HTTPS socket factory with one from a freshly initialised
	 * TLS context. Any failure is printed and swallowed, which leaves the previous default in
	 * place.
	 */
	public static void installTlsSocketFactory() {
		// Install a TLS socket factory that validates certificates against the platform's default trust store
		try {  
			final SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace(); 
		} 
	}	

	/* implementation to detect protocol, https or http */
	public static URLConnection getUrlConnection(URL url, String method) throws IOException {
		
		// Picks the HTTPS variant only when the protocol string equals "https" exactly; every
		// other protocol goes to the plain branch, which casts the opened connection to
		// HttpURLConnection.
		return HTTPS.equals(url.getProtocol()) ? getHttpsUrlConnection(url, method) : getHttpUrlConnection(url, method);
	}
	
	public static URLConnection getHttpUrlConnection(URL url, String method) throws IOException {
		
		// openConnection does not connect yet, so every setting below takes effect on the later
		// first connect.
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		connection.setReadTimeout(CONNECTION_TIMEOUT);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setRequestMethod(method);
		connection.setUseCaches(false);
		connection.setRequestProperty("HTTP-Version", "HTTP/1.1");
		connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
		connection.setRequestProperty("Charset", "UTF-8");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setDoInput(true);
		// Output is enabled only for POST and PUT, and writePostData depends on it, so a GET or
		// DELETE connection carries no body.
		connection.setDoOutput(POST.equals(method) || PUT.equals(method));

		return connection;
	}

	public static URLConnection getHttpsUrlConnection(URL url, String method) throws IOException {

		// This runs for every HTTPS connection, so the default factory is installed again each
		// time, before this connection is opened.
		installTlsSocketFactory();

		HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();

		connection.setReadTimeout(CONNECTION_TIMEOUT);
		connection.setConnectTimeout(CONNECTION_TIMEOUT);
		connection.setRequestMethod(method);
		connection.setUseCaches(false);
		connection.setRequestProperty("HTTP-Version", "HTTP/1.1");
		connection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
		connection.setRequestProperty("Charset", "UTF-8");
		connection.setRequestProperty("Connection", "Keep-Alive");
		connection.setDoInput(true);
		connection.setDoOutput(POST.equals(method) || PUT.equals(method));
		
		return connection;
	}
	
	/**
	 * Marks the body as JSON and asks for JSON back. It must run before the connection connects,
	 * because request properties cannot be set afterwards. It returns the same connection so it
	 * can wrap getUrlConnection, and a null connection passes through unchanged.
	 */
	public static URLConnection setPostRequestConfig(URLConnection connection) {
		
		if (null != connection) {
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");
		}
		
		return connection;
	}
	
	/**
	 * Same as setPostRequestConfig but for a URL-encoded form body; the response is still
	 * requested as JSON.
	 */
	public static URLConnection setPostFormRequestConfig(URLConnection connection) {
		
		if (null != connection) {
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			connection.setRequestProperty("Accept", "application/json");
		}
		
		return connection;
	}
	
	/**
	 * Decides whether a body is worth reading by checking, in order, the parsed content length,
	 * then the raw content-length header, and only if neither is positive, the status code. For
	 * example, a chunked 200 reply with no length (-1) still counts as having a body, while a 204
	 * does not. If reading the status code throws, the result stays false.
	 */
	public static boolean haveResponseBody(URLConnection connection) {
		
	    int contentLength = connection.getContentLength();
	    boolean haveContent = contentLength > 0;

	    Log.d(AsyncRequest.class.getName(), "library content length = ", contentLength);

	    if (!haveContent) {
	        String contentLengthString = connection.getHeaderField("content-length");
	        Log.d(AsyncRequest.class.getName(), "content length = ", contentLengthString);

	        if (!TextUtils.isEmpty(contentLengthString)) {
	            // Integer.parseInt throws NumberFormatException on a malformed header, and nothing
	            // here catches it.
	            contentLength = Integer.parseInt(contentLengthString);
	            haveContent = contentLength > 0;
	        }
	    }

	    if (!haveContent) {
            try {
				if (204 == getResponseCode(connection)) {
				    haveContent = false;
				} else {
				    haveContent = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
	    }
	    
	    return haveContent;
	}

	/**
	 * Returns null when haveResponseBody finds no body; otherwise it returns the whole success
	 * body as text.
	 */
	public static String getResponseString(URLConnection connection) throws IOException {
		
		String response = null;
		
		if (haveResponseBody(connection)){ // a 204 response has no body (content-length=0)
			response = getStringFromInputStream(getInputStream(connection));
		}

		return response;
	}
	
	/**
	 * Joins all lines with their line breaks dropped, so a body "a\nb" comes back as "ab". A null
	 * stream yields an empty string. The reader uses the platform default charset.
	 */
	private static String getStringFromInputStream(InputStream inputStream) throws IOException {
		String response;

		StringBuilder sb = new StringBuilder();

		if (null != inputStream) {
			BufferedReader br = new BufferedReader( new InputStreamReader(inputStream) );
			String line;

			try {
				while ( (line = br.readLine()) != null ) {
					sb.append(line);
				}
			} finally {
				// The raw stream and the reader are closed even if reading fails.
				inputStream.close();
				br.close();
			}
		}

		response = sb.toString();

		return response;
	}
	
	/**
	 * Dispatches on the runtime type. The HTTPS check comes first because HttpsURLConnection
	 * extends HttpURLConnection.
	 */
	public static InputStream getInputStream(URLConnection connection) throws IOException {

		InputStream inputStream = null;

		if (connection instanceof HttpsURLConnection) {
			inputStream = getInputStream((HttpsURLConnection)connection);
		}
		else {
			inputStream = getInputStream((HttpURLConnection)connection);
		}
		return inputStream;
	}
	
	/**
	 * Wraps the stream in GZIPInputStream only when Content-Encoding is exactly "gzip", compared
	 * case-sensitively; other encodings are returned raw. connection.getInputStream throws for
	 * error statuses, which is why error bodies are read through getErrorStream instead.
	 */
	public static InputStream getInputStream(HttpURLConnection connection) throws IOException {

		InputStream inputStream = null;

		if (null != connection) {
			inputStream = connection.getInputStream();

			String encoding = connection.getContentEncoding();
			if (!TextUtils.isEmpty(encoding) && "gzip".equals(encoding)){
				inputStream = new GZIPInputStream(inputStream);
			}
		}
		return inputStream;
	}

	public static InputStream getInputStream(HttpsURLConnection connection) throws IOException {

		InputStream inputStream = null;
		if (null != connection) {
			inputStream = connection.getInputStream();

			String encoding = connection.getContentEncoding();
			if (!TextUtils.isEmpty(encoding) && "gzip".equals(encoding)){
				inputStream = new GZIPInputStream(inputStream);
			}
		}
		return inputStream;
	}
	
	/**
	 * This check also matches HTTPS connections, since HttpsURLConnection is a subclass; both
	 * overloads do the same work.
	 */
	public static InputStream getErrorStream(URLConnection connection) throws IOException {

		InputStream errorStream = null;

		if (connection instanceof HttpURLConnection) {
			errorStream = getErrorStream((HttpURLConnection)connection);
		}
		else {
			errorStream = getErrorStream((HttpsURLConnection)connection);
		}
		return errorStream;
	}

	public static InputStream getErrorStream(HttpURLConnection connection) throws IOException {

		InputStream errorStream = null;
		if (null != connection) {
			errorStream = connection.getErrorStream();

			String encoding = connection.getContentEncoding();
			if (!TextUtils.isEmpty(encoding) && "gzip".equals(encoding)){
				errorStream = new GZIPInputStream(errorStream);
			}
		}
		return errorStream;
	}

	public static InputStream getErrorStream(HttpsURLConnection connection) throws IOException { 
		InputStream errorStream = null;
		if (null != connection) {
			errorStream = connection.getErrorStream();

			String encoding = connection.getContentEncoding();
			if (!TextUtils.isEmpty(encoding) && "gzip".equals(encoding)){
				errorStream = new GZIPInputStream(errorStream);
			}
		}
		return errorStream;
	}

	/**
	 * Asks for the status once and, on IOException, asks exactly once more; a second failure
	 * propagates to the caller. The call also connects and sends the request if that has not
	 * happened yet.
	 */
	public static int getResponseCode(URLConnection connection) throws IOException {

		int responseCode;
		if (connection instanceof HttpsURLConnection) {
			try {
				responseCode = ((HttpsURLConnection)connection).getResponseCode();
			} catch (IOException e) {
				responseCode = ((HttpsURLConnection)connection).getResponseCode();
			}
		} else {
			try {
				responseCode = ((HttpURLConnection)connection).getResponseCode();
			} catch (IOException e) {
				responseCode = ((HttpURLConnection)connection).getResponseCode();
			}
		}

		return responseCode;
	}

	/**
	 * Returns null when haveResponseBody finds no body; otherwise it returns the error body as
	 * text.
	 */
	public static String getErrorString(URLConnection connection) throws IOException {

		String response = null;

		if (haveResponseBody(connection)) {
			if (connection instanceof HttpsURLConnection) {
				response = getErrorString((HttpsURLConnection)connection);
			}
			else {
				response = getErrorString((HttpURLConnection)connection);
			}
		}
		return response;
	}

	public static String getErrorString(HttpURLConnection connection) throws IOException { 

		return getStringFromInputStream(getErrorStream(connection));
	}

	public static String getErrorString(HttpsURLConnection connection) throws IOException {

		return getStringFromInputStream(getErrorStream(connection));
	}
	
	/**
	 * Logs the request headers set so far, one line per value, and skips null keys.
	 * getRequestProperties only works before the connection connects.
	 */
	public static void printHeader(String TAG, URLConnection connection) {
        for (String key : connection.getRequestProperties().keySet()) {
            if (key == null) { 
                continue;
            }
            for (String value : connection.getRequestProperties().get(key)) {
            	Log.d(TAG, key + ":" + value);
            }
        }	
	}
	
	/**
	 * Sets a process-wide default Authenticator, so it affects every later connection that
	 * receives an authentication challenge, not just one request. The password is converted on
	 * each challenge, so it must be non-null at that point.
	 */
	public static void setHeaderPasswordAuth(final String username, final String pw) {
		Authenticator.setDefault (new Authenticator() {
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication(username, pw.toCharArray());
			}
		});
	}
	
	/**
	 * Sends the data as UTF-8 bytes and closes the stream even on failure. It needs doOutput,
	 * which only POST and PUT connections have. It must also come after every header is set,
	 * because obtaining the output stream connects.
	 */
	public static void writePostData(URLConnection connection, String data) throws IOException {
		OutputStream outputStream = connection.getOutputStream();
		try {
			outputStream.write(data.getBytes("UTF-8"));
			outputStream.flush();
		} finally {
			outputStream.close();
		}
	}
	
	
	/**
	 * Any connection that is not HTTPS is cast to HttpURLConnection; both branches call the same
	 * disconnect.
	 */
	public static void disconnect(URLConnection connection) {
		
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection)connection).disconnect();
		} else {
			((HttpURLConnection)connection).disconnect();
		}
	}
	
	/**
	 * The token is sent as given under X-Access-Token, with no Bearer prefix added; calling this
	 * again replaces the earlier value.
	 */
	public static void addAuthHeader(URLConnection connection, String accessToken) {
		connection.setRequestProperty(AUTHORIZATION, accessToken);
	}
	
	public static void addHeader(URLConnection connection, String param, String value) {
		connection.setRequestProperty(param, value);
	}
	
	/**
	 * The range is 200 to 399 inclusive: for example, 302 counts as ok, while 199 and 400 do not.
	 */
	public static boolean resultOk(int responseCode) {
		return (responseCode >= OK && responseCode < 400);
	}

	/** Connect and read timeouts of CONNECTION_TIMEOUT for the Apache client. */
	public static org.apache.http.params.HttpParams createTimeoutParams() {
		// Both the connect timeout and the socket (read) timeout are 60 s.
		org.apache.http.params.HttpParams params = new org.apache.http.params.BasicHttpParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, CONNECTION_TIMEOUT);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(params, CONNECTION_TIMEOUT);
		return params;
	}

	public static String readString(org.apache.http.HttpEntity entity) throws IOException {
		// A null entity yields an empty string rather than null; otherwise the whole entity is
		// decoded as UTF-8.
		return entity == null ? "" : org.apache.http.util.EntityUtils.toString(entity, "UTF-8");
	}
}
