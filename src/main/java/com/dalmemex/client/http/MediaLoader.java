/*
 * Downloads message media over HTTP on a thread pool, saves it to a file, records it, and reports
 * progress and outcome to listeners. loadMessage adds a request to the shared pendingRequests set
 * and queues a task for it. The task reads the body through readStream and passes the bytes to
 * notifyCompleted, which calls saveMedia for message requests; any throwable goes to notifyFailure
 * instead. The task's finally block removes the request from the set, so the same media can be
 * requested again later.
 */
package com.dalmemex.client.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
描 述    : 消息资源加载下载类
*/
public class MediaLoader {

	private static final String TAG = "MediaLoader";

	public static final int LIFO = 0;
	public static final int FIFO = 1;

	/**
	 * Holds requests that are queued or running, and is guarded by synchronizing on the set
	 * itself. It keeps a second download of the same media from starting while one is in flight.
	 */
	private Set<Request> pendingRequests = new HashSet<Request>();

	private Context context;
	private ThreadPoolExecutor executor;
	/**
	 * Held weakly, so the loader does not keep the listener alive. Once the listener is collected,
	 * progress and results go unreported, so callers must keep their own strong reference.
	 */
	private WeakReference<OnDownloadListener> listenerRef;

	public MediaLoader(Context context, int method, int corePoolSize, int maximumPoolSize) {
		this.context = context;
		// A keep-alive of zero means threads above corePoolSize end as soon as they become idle.
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 0L, TimeUnit.SECONDS, new LinkedBlockingStack(method));
	}

	public void setListener(OnDownloadListener listener) {
		this.listenerRef = new WeakReference<OnDownloadListener>(listener);
	}

	public boolean isPending(Request request) {
		return containRequest( request );
	}

	/**
	 * Throws IllegalArgumentException for a null request or a null or empty uri. Checking and
	 * adding under one lock keeps two callers from both queuing the same media.
	 */
	public void loadMessage(MessageRequest request) {
		if (request == null || request.getUri() == null || TextUtils.isEmpty(request.getUri().toString())) {
			throw new IllegalArgumentException("null or empty request");
		}
		synchronized (pendingRequests) {
		Log.d( TAG , "mPendingRequests.contains( request ) : " ,pendingRequests.contains( request ), " containRequest(request) : " , containRequest( request ));
		if (!containRequest( request )) {
			pendingRequests.add(request);
			executor.execute(createDownloadTask(request));
		}
		}
	}

	/**
	 * Matches on media id only, so a request whose id is -1 is never reported as pending and each
	 * such call starts a fresh download. The lock on the set is reentrant, so calling this from
	 * loadMessage while the lock is held does not block.
	 */
	public boolean containRequest(Request request) {

		if( request.getMediaId() != -1l){
			synchronized (pendingRequests) {
			for ( Request req : pendingRequests ) {
				if( req.getMediaId() == request.getMediaId() ){
					return true;
				}
			}
			}
		}
		return false;
	}

	private Runnable createDownloadTask(final Request request) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					Log.d( TAG , "downloading: " + request.getUri().toString() );

					byte[] data = null;

					// Redirects are not followed automatically (see openConnection), so a 302 is
					// handled by hand below.
					HttpURLConnection connection = openConnection(new URL(request.getUri().toString()));
					connection.connect();
					int statusCode = connection.getResponseCode();
					Log.w( TAG , "status code : " , statusCode );

					// Only a 200 yields data. Any other final status leaves data null, which ends
					// in the RuntimeException below and then a failure report.
					if (statusCode == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = AsyncRequest.getInputStream(connection);
						InputStream is = new BufferedInputStream(inputStream, 2 * 0x400);
						data = readStream(is, connection.getContentLength(), request);
						Log.i( TAG , "downloaded size:", data.length);

						is.close();
						connection.disconnect();
					} else if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP) {
						// Exactly one 302 hop is followed. A second redirect, or any other status
						// at the new location, leaves data null.
						String location = connection.getHeaderField("location");
						connection.disconnect();
						connection = openConnection(new URL(location));
						connection.connect();
						statusCode = connection.getResponseCode();
						if (statusCode == HttpURLConnection.HTTP_OK) {
							InputStream inputStream = AsyncRequest.getInputStream(connection);
							InputStream is = new BufferedInputStream(inputStream, 2 * 0x400);
							data = readStream(is, connection.getContentLength(), request);
							Log.i( TAG , "downloaded size:", data.length);

							is.close();
							connection.disconnect();
						} else if (statusCode >= 400) {
							Log.d( TAG , AsyncRequest.getErrorString(connection));
						}
					} else if (statusCode >= 400) {
						Log.d( TAG , AsyncRequest.getErrorString(connection));
					}

					// An empty body still counts as data, because readStream returns a zero-length
					// array rather than null when the length is zero.
					if (data == null) {
						throw new RuntimeException("data from remote can't be used");
					}

					notifyCompleted(request, data);
				} catch (Throwable t) {
					t.printStackTrace();
					Log.e( TAG , "error handling request ", request.getUri());
					notifyFailure(request, t);
				} finally {
					Log.d( TAG , "finished request for: ", request.getUri());
					// Runs on success and on failure alike. notifyAll wakes any thread waiting on
					// the set's monitor.
					synchronized (pendingRequests) {
						pendingRequests.remove(request);
						pendingRequests.notifyAll();
					}
				}
			}

			private HttpURLConnection openConnection(URL url) throws IOException {
				HttpURLConnection connection = (HttpURLConnection) AsyncRequest.getHttpUrlConnection(url, "GET");
				connection.setRequestProperty("Content-Type", "image/jpeg");
				// Turned off so the task sees the 302 itself and can read its location header.
				connection.setInstanceFollowRedirects(false);
				connection.setUseCaches(true);
				connection.setDoOutput(false);
				return connection;
			}
		};
	}

	/**
	 * Reads the whole body into memory, choosing a strategy by the reported length: a positive
	 * length fills an array of exactly that size, a negative length reads until end of stream, and
	 * zero returns an empty array. For example, with length 5000 each chunk reports read/5000
	 * until 5000 is reached, and a stream that ends at 4000 throws an IOException.
	 */
	private byte[] readStream(InputStream inputStream, int length, Request request) throws IOException {
		notifyProgress( request , 1 , 0 );
		Log.d( TAG , "readInputStreamProgressively: " + length + " bytes." );
		long readedSize = 0;
		if (length > 0) {
			byte[] data = new byte[length];
			int read = 0;
			while (read < length) {
				int count = inputStream.read(data, read, length - read);
				if (count == -1) {
					break;
				}
				read += count;
				notifyProgress( request , length , read );
			}
			if (read != length) {
				throw new IOException("Unexpected readed size. current: " + read + ", excepted: " + length);
			}

			return data;
		} else if (length != 0) {
			// unknown content length: read until end of stream
			byte[] data = new byte[4096];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int count = 0;
			while ((count = inputStream.read(data)) != -1) {
				baos.write(data, 0, count);
				readedSize += count;
				notifyProgress( request , -1L , readedSize );
			}
			if (readedSize > Integer.MAX_VALUE) {
				throw new IOException("content too large: " + readedSize / 1024 / 1024 + " M");
			}

			return baos.toByteArray();
		} else {
			return new byte[0];
		}
	}

	private void notifyProgress(Request request , long total, long current) {
		Log.d( TAG , "onProgressUpdate:", current, "/", total);
		if (listenerRef != null) {
			OnDownloadListener listener = listenerRef.get();
			if (listener != null) {
				try {
					listener.onDownloadProgressUpdate( request , total, current);
				} catch (Throwable ignored) {}
			}
		}
	}

	/**
	 * For a MessageRequest the bytes are first written through saveMedia. A snap request with a
	 * live callback then reports only to that callback; an exception thrown there is not caught
	 * here and becomes a failure report. In every other case the shared listener gets completion,
	 * or onDownloadError with a null throwable when nothing was saved.
	 */
	private void notifyCompleted(Request request , byte[] buffer) {
        Log.d( TAG , "onDownloadCompleted");
		boolean success = false;
		if (request instanceof MessageRequest) {
			success = saveMedia( ((MessageRequest) request) , buffer);
			if (success && ((MessageRequest) request).isSnapChat()) {
				OnDownloadListener listener = ((MessageRequest) request).getCallBack();
				if (listener != null) {
					listener.onDownloadCompleted(request);
					return;
				}
			}
		}
		if (listenerRef != null) {
			OnDownloadListener listener = listenerRef.get();
			if (listener != null) {
				try {
					if(success){
						listener.onDownloadCompleted( request );
					}else {
						listener.onDownloadError( request , null );
					}
				} catch (Throwable ignored) {}
			}
		}
	}

	/**
	 * Returns false when no directory or file name can be obtained or when writing fails.
	 * Otherwise it returns the result of saveDownloadedMedia. The directory depends on the media
	 * type and the current time.
	 */
	private boolean saveMedia(MessageRequest request, byte[] data) {
		int type = request.getType();
		String dir = MessageMediaUtils.getMediaDir(type, System.currentTimeMillis());
		if (!TextUtils.isEmpty(dir)) {

			new File(dir).mkdirs();
			if (Messages.TYPE_VOICE_NOTE == type && !request.isSnapChat()) {
				FileUtils.createNoMedia( dir );
			}

			String name;
			String suffix = request.getSuffix();
			File file;
			// Asks for names until one does not yet exist in dir, so an earlier file is never
			// overwritten. An empty name aborts the save.
			do {
				name = MessageMediaUtils.getMediaName(context, type, request.getTimestamp(), suffix);
				if (TextUtils.isEmpty(name)) {
					return false;
				}
				file = new File(dir, name);
			} while (file.exists());

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(file);
				fos.write(data);
				fos.flush();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// Images get a JPEG thumbnail at quality 40 and voice notes get a duration. Other
			// types are recorded with a null thumbnail and a duration of -1. A missing thumbnail
			// does not fail the save.
			byte[] thumbnailBytes = null;
			int duration = -1;
			if (Messages.TYPE_IMAGE == type) {
				Bitmap b = ImageUtil.createThumbnail(context , file.getAbsolutePath());
				if (b != null) {
					ByteArrayOutputStream os = ImageUtil.encodeToJpegBytes(b , 40);
					if (os != null) {
						thumbnailBytes = os.toByteArray();
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else if (type == Messages.TYPE_VOICE_NOTE) {
				duration = MessageMediaUtils.getMediaDuration( file );
			}
			return MessageMediaUtils.saveDownloadedMedia(context, request.getMediaId(), dir, name, thumbnailBytes , duration );
		}
		return false;
	}

	private void notifyFailure(Request request, Throwable t) {
        Log.d( TAG , "onDownloadFailure");
		if (listenerRef != null) {
			OnDownloadListener listener = listenerRef.get();
			if (listener != null) {
				try {
					listener.onDownloadError( request , t );
				} catch (Throwable ignored) {}
			}
		}
	}


	/**
	 * Identifies one download by media id and uri. equals compares both, while the loader's
	 * duplicate check looks at media id alone.
	 */
	public static class Request {
		private long mediaId;
		private Uri uri;

		private Request( long mediaId ) {
			this.mediaId = mediaId;
		}

		private Request(long mediaId, Uri uri) {
			if (uri == null) {
				throw new NullPointerException("uri must not be null");
			}

			this.mediaId = mediaId;
			this.uri = uri;
		}

		public long getMediaId() {
			return mediaId;
		}

		public Uri getUri() {
			return uri;
		}


		@Override
		public boolean equals(Object o) {
			Log.d( TAG , "mediaID=" , mediaId);
			if (o instanceof Request) {
				Log.d( TAG , "b.mediaID=" , ((Request) o).getMediaId());
				return this.mediaId == ((Request) o).getMediaId() && this.uri.equals(((Request) o).getUri());
			}
			Log.d( TAG , "b is not instanceof Request ");
			return false;
		}
	}

	/**
	 * Adds what saveMedia needs: the media type, the timestamp used for the file name, the suffix
	 * and the owning message id. equals compares message ids only.
	 */
	public static class MessageRequest extends Request {
		private int type;
		private long messageId;
		private long timestamp;
		private String suffix;
		private boolean snapChat = false;
		private WeakReference<OnDownloadListener> callBack;

		public MessageRequest(int type, long messageId, long mediaId, long timestamp, Uri uri, String suffix) {
			super(mediaId, uri);
			this.type = type;
			this.messageId = messageId;
			this.timestamp = timestamp;
			this.suffix = suffix;
		}

		/**
		 * The only constructor that sets snapChat and callBack. The callback is held weakly, like
		 * the shared listener.
		 */
		public MessageRequest( int type , long messageId, long mediaId, long timestamp, Uri uri, String suffix, OnDownloadListener listener) {
			super(mediaId, uri);
			this.type = type;
			this.messageId = messageId;
			this.timestamp = timestamp;
			this.suffix = suffix;
			this.callBack = new WeakReference<OnDownloadListener>(listener);
			this.snapChat = true;
		}

		/**
		 * Has no uri, so loadMessage rejects it, but it can still be passed to containRequest or
		 * isPending.
		 */
		public MessageRequest(long messageId, long mediaId) {
			super( mediaId );
			this.messageId = messageId;
		}
		public int getType() {
			return type;
		}

		public long getMessageId() {
			return messageId;
		}

		public long getTimestamp() {
			return timestamp;
		}

		public String getSuffix() {
			return suffix;
		}

		public boolean isSnapChat() {
			return snapChat;
		}

		public OnDownloadListener getCallBack() {
			return callBack.get();
		}

		@Override
		public boolean equals(Object o) {
			Log.d( TAG , "mMessageId=" , messageId);
			if (o instanceof MessageRequest) {
				Log.d( TAG , "b.mMessageId=" , ((MessageRequest) o).getMessageId());
				return this.messageId == ((MessageRequest) o).getMessageId();
			}
			Log.d( TAG , "b is not instanceof MessageRequest ");
			return false;
		}
	}

	public interface OnDownloadListener {
		void onDownloadProgressUpdate( Request request , long totalCount , long downloadCount );
		void onDownloadCompleted( Request request );
		void onDownloadError( Request request , Throwable e );
	}
}
