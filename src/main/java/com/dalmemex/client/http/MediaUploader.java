package com.dalmemex.client.http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.util.JsonHelper;
import com.dalmemex.util.Log;
import com.dalmemex.util.MultipartUtility;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MediaUploader {

	private static final String TAG = "MediaUploader";

	public static final int LIFO = 0;
	public static final int FIFO = 1;

	/**
	 * Guarded by synchronizing on the set itself. Membership follows the requests' equals and
	 * hashCode: a MessageRequest matches one with the same message id, and other requests match on
	 * media id.
	 */
	private Set<Request> pendingRequests = new HashSet<Request>();

	private Context context;
	private ThreadPoolExecutor executor;
	private WeakReference<OnUploadListener> listenerRef;

	public MediaUploader(Context context , int method, int corePoolSize, int maximumPoolSize) {
		this.context = context;
		executor = new ThreadPoolExecutor(corePoolSize, maximumPoolSize, 0L, TimeUnit.SECONDS, new LinkedBlockingStack(method));
	}

	public void setListener( OnUploadListener listener) {
		this.listenerRef = new WeakReference<OnUploadListener>(listener);
	}

	public boolean isPending(Request request) {
		synchronized (pendingRequests) {
			return pendingRequests.contains(request);
		}
	}

	/**
	 * Returns true when a task was queued and false when an equal request is already pending. A
	 * null request, or a null or empty uri, throws IllegalArgumentException.
	 */
	public boolean loadData(Request request) {
		if (request == null || request.getUri() == null || TextUtils.isEmpty(request.getUri().toString())) {
			throw new IllegalArgumentException("null or empty request");
		}

		synchronized (pendingRequests) {
			if (!pendingRequests.contains(request)) {
				pendingRequests.add(request);
				executor.execute(createUploadTask(request));
				return true;
			}
		}
		return false;
	}

	private Runnable createUploadTask(final Request request) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					Log.d(TAG, "uploading: " + request.getUri().toString());

					File sourceFile = new File(request.getPath());
					final String fileName = sourceFile.getName();

					long totalBytes = sourceFile.length();
					final String boundaryString = Long.toHexString(System.currentTimeMillis());
					String remoteUrl = "";
					int retryCount = 0;
					// up to three attempts until the server replies with a url
					while(true) {
						MultipartUtility multipart = new MultipartUtility(request.getUri().toString(), "UTF-8", null);
						multipart.addFilePart("file", sourceFile, new MultipartUtility.ProgressListener() {
							@Override
							public void onRequestProgressUpdate(long uploadedBytes, long totalBytes) {
								notifyProgress( request , totalBytes, uploadedBytes);
							}
						});

						List<MultipartUtility.UploadResult> result;
						// An exception here, such as a failed connection, leaves the loop at once
						// and is reported as a failure without further attempts.
						result = multipart.finish();
						Log.e(TAG, "SERVER REPLIED:");
						for (MultipartUtility.UploadResult res : result) {
							Log.d(TAG, "Upload Files Response:::" + res.getResponse());
							// Each result overwrites remoteUrl, so only the url from the last
							// response counts.
							remoteUrl = JsonHelper.getStringFromJson(JsonHelper.stringToJSONObject(res.getResponse()), "url");
						}
						// retryCount counts replies without a url. After the third such reply it
						// reaches 3 and the loop stops with remoteUrl still empty. Each attempt
						// builds a fresh MultipartUtility.
						if(!TextUtils.isEmpty( remoteUrl ) || ++retryCount >= 3){
							break;
						}
					}
					if(TextUtils.isEmpty(remoteUrl)){
						notifyFailure( request , new NullPointerException());
					}else {
						// A url without an http or https scheme is treated the same as no url at
						// all.
						if(!remoteUrl.startsWith("http://") && !remoteUrl.startsWith("https://")){
							notifyFailure( request , new NullPointerException());
						}else {
							notifyCompleted( request , remoteUrl );
						}
					}
				} catch (Throwable t) {
					t.printStackTrace();
					Log.e(TAG, "error handling request ", request.getUri());
					notifyFailure(request, t);
				} finally {
					Log.d(TAG, "finished request for: ", request.getUri());
					synchronized (pendingRequests) {
						pendingRequests.remove(request);
						pendingRequests.notifyAll();
					}
				}
			}
		};
	}

	private void notifyProgress( Request request , long totalBytes, long uploadedBytes) {
		Log.d( TAG , "onProgressUpdate:", uploadedBytes, "/", totalBytes);
		if (listenerRef != null) {
			OnUploadListener listener = listenerRef.get();
			if (listener != null) {
				try {
					listener.onUploadProgressUpdate( request , totalBytes, uploadedBytes);
				} catch (Throwable ignored) {}
			}
		}
	}

	/**
	 * success starts as true, so a ForumRequest only forwards the url. For a MessageRequest, a
	 * failed send marks the message STATUS_UPLOAD_FAILED, and the listener gets onUploadError with
	 * a null throwable instead of completion.
	 */
	private void notifyCompleted(Request request , String url) {
        Log.d(TAG, "onUploadCompleted");
		boolean success = true;
		if(request instanceof MessageRequest){
			success = sendUploadedMedia( ((MessageRequest) request ) , url );
			if( !success ) {
				MessagesUtils.setStatus(context, ((MessageRequest) request).getMessageId(), Messages.STATUS_UPLOAD_FAILED);
			}
		}
		if (listenerRef != null) {
			OnUploadListener listener = listenerRef.get();
			try {
				if (listener != null) {
					if(success) {
						listener.onUploadCompleted( request , url );
					}else {
						listener.onUploadError( request , null );
					}
				}
			} catch (Throwable ignored) {}
		}
	}

	/**
	 * Succeeds only when the url is non-empty and both the service manager and its adapter exist.
	 * It then stores the url for the media id, sets the message to STATUS_PENDING and returns
	 * whether sendChatMessage accepted it.
	 */
	private boolean sendUploadedMedia( MessageRequest request , String url) {
		long messageId = request.getMessageId();
		long mediaId = request.getMediaId();
		Log.d(TAG, "sendMedia(", messageId, ",", mediaId, ",", url, ")");
		ServiceManager manager = MainApplication.getServiceManager(context);
		boolean success = false;
		if(!TextUtils.isEmpty( url ) && manager != null && manager.mAdapter != null) {
			MessageMediaUtils.setRemoteUrl(context, mediaId, url);
			MessagesUtils.setStatus(context, messageId, Messages.STATUS_PENDING);
			success = manager.mAdapter.sendChatMessage(messageId);
		}
		return success;
	}

	/**
	 * Marks a message request as upload-failed before telling the listener, so the status changes
	 * even when no listener is set.
	 */
	private void notifyFailure( Request request , Throwable t) {
		Log.d( TAG , "onUploadFailure");
		if( request instanceof MessageRequest ){
			MessagesUtils.setStatus(context, ((MessageRequest) request).getMessageId(), Messages.STATUS_UPLOAD_FAILED);
		}
		if (listenerRef != null) {
			OnUploadListener listener = listenerRef.get();
			if (listener != null) {
				try {
					listener.onUploadError( request , t );
				} catch (Throwable ignored) {}
			}
		}
	}

	public static class MessageRequest extends Request {

		private long messageId;
		public int mBodyType;

		public MessageRequest(long messageId, long mediaId) {
			super(mediaId);
			this.messageId = messageId;
		}

		public MessageRequest(long messageId, long mediaId, Uri uri, String path) {
			super(mediaId, uri, path);
			this.messageId = messageId;
		}

		public long getMessageId() {
			return messageId;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof MessageRequest) {
				return this.messageId == ((MessageRequest) o).getMessageId();
			}
			return false;
		}

		@Override
		public int hashCode() {
			return (int) (messageId ^ (messageId >>> 32));
		}
	}

	/** An image of a forum topic: only uploaded, its url handed to the listener. */
	public static class ForumRequest extends Request {
		public ForumRequest(long mediaId, Uri uri, String path) {
			super(mediaId, uri, path);
		}
	}

	/**
	 * mediaId decides equals and hashCode. uri is the upload target, and path is the local file
	 * the task reads.
	 */
	public static class Request {
		private long mediaId;
		private Uri uri;
		private String path;

		/**
		 * Leaves uri and path null, so loadData rejects such a request, but it can still be used
		 * for isPending lookups.
		 */
		private Request(long mediaId) {
			this.mediaId = mediaId;
		}

		private Request(long mediaId, Uri uri, String path) {
			if (uri == null) {
				throw new NullPointerException("uri must not be null");
			}

			this.mediaId = mediaId;
			this.uri = uri;
			this.path = path;
		}

		public long getMediaId() {
			return mediaId;
		}

		public Uri getUri() {
			return uri;
		}

		public String getPath() {
			return path;
		}

		@Override
		public boolean equals(Object o) {
			Log.d(TAG, "mediaID=", mediaId);
			if (o instanceof Request) {
				Log.d(TAG, "b.mediaID=", ((Request) o).getMediaId());
				return this.mediaId == ((Request) o).getMediaId();
			}
			Log.d(TAG, "b is not instanceof Request ");
			return false;
		}

		@Override
		public int hashCode() {
			return (int) (mediaId ^ (mediaId >>> 32));
		}
	}

	public interface OnUploadListener {
		void onUploadProgressUpdate( Request request , long totalCount , long uploadedCount );
		void onUploadCompleted( Request request , String url );
		void onUploadError( Request request , Throwable e );
	}
}
