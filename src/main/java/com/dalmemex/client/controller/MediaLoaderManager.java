/*
 * Keeps the download and upload indicators of image and voice-note chat rows in step with a
 * MediaLoader and a MediaUploader. Each row registers its views under its message id, and
 * registering draws the row's current state at once. Loader and uploader callbacks post work to
 * the handler. That work finds the row's holder, reads the message status from the provider and,
 * in updateItem, asks whether a transfer is still queued. It then sets visibility, text and
 * enabled state, and afterwards sends ChatActivity.MSG_MEDIA_UPDATED. Once release() has run, the
 * callbacks post nothing more.
 */
package com.dalmemex.client.controller;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.http.MediaLoader;
import com.dalmemex.client.http.MediaUploader;
import com.dalmemex.client.widget.ChatRoomCursorAdapter;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.Log;

import java.io.File;

public class MediaLoaderManager implements MediaLoader.OnDownloadListener, MediaUploader.OnUploadListener {
	private static final String TAG = "MediaLoaderManager";

	/**
	 * Views of one chat row: image rows fill progressBar, downloadIcon and thumbnail, voice rows
	 * fill progressBar, downloadButton, adapter, durationText, playButton and seekBar; the fields
	 * a row type does not use stay null, which is why every setter checks each view for null.
	 */
	class MediaItemHolder {
		// 2 = image message, 4 = voice message
		public int messageType;
		public long messageId;
		public long mediaId;

		public ProgressBar progressBar;
		public ImageView downloadIcon;
		public ImageView thumbnail;

		Button downloadButton;
		/**
		 * Only used to reach the adapter's mMediaPlayerManager once a voice file exists locally,
		 * so the row's controls can be wired for playback.
		 */
		ChatRoomCursorAdapter adapter;

		public TextView durationText; 
		public ImageView playButton; 
		public SeekBar seekBar; 
	};

	/**
	 * Keyed by the message id cast to int, so two ids that differ only above 32 bits share a slot
	 * (5 and 4294967301 both become 5); lookups therefore also compare holder.messageId with the
	 * full long before touching any view.
	 */
	private SparseArray<MediaItemHolder> holders = new SparseArray<MediaItemHolder>();

	private Activity activity;
	private Handler handler;

	private MediaLoader mediaLoader;
	private MediaUploader mediaUploader;

	/**
	 * Checked by every post helper so that callbacks arriving after release() schedule nothing.
	 */
	private boolean released = false;

	public MediaLoaderManager(Activity activity, Handler handler, MediaLoader mediaLoader, MediaUploader mediaUploader) {
		released = false;
		this.activity = activity;
		this.handler = handler;

		this.mediaLoader = mediaLoader;
		this.mediaUploader = mediaUploader;

		// Both objects must be non-null here; from now on their progress, error and completion
		// callbacks come to this manager.
		this.mediaLoader.setListener(this);
		this.mediaUploader.setListener(this);
	}

	@Override
	public void onDownloadProgressUpdate(MediaLoader.Request request , long totalBytes , long receivedBytes){
		// Only per-message requests have a row to redraw; other request kinds are ignored.
		if (request instanceof MediaLoader.MessageRequest){
			final long messageId =((MediaLoader.MessageRequest)request).getMessageId();
			postUpdateItem ( messageId ) ;
		}		
	}

	@Override
	public void onDownloadError(MediaLoader.Request request, Throwable error) {
		if ( request instanceof MediaLoader.MessageRequest ) {
			final long messageId =((MediaLoader.MessageRequest)request).getMessageId();
			// A download error gets no look of its own; setDownloadItemFailed redraws the row
			// through updateItem from the stored status.
			postDownloadFailed( messageId );
			notifyUiThread();
		}	
	} 

	@Override
	public void onDownloadCompleted(MediaLoader.Request request) {
		if ( request instanceof MediaLoader.MessageRequest ) {
			final long messageId =((MediaLoader.MessageRequest)request).getMessageId();
			postDownloadCompleted( messageId ) ; 
		}
	}


	@Override
	public void onUploadProgressUpdate(MediaUploader.Request request , long totalBytes , long receivedBytes){
		if (request instanceof MediaUploader.MessageRequest){
			final long messageId =((MediaUploader.MessageRequest)request).getMessageId();
			postUpdateItem ( messageId ) ;
		}
	}

	@Override
	public void onUploadError(MediaUploader.Request request, Throwable error) {
		if ( request instanceof MediaUploader.MessageRequest ) {
			final long messageId =((MediaUploader.MessageRequest)request).getMessageId();
			// An upload error is handled like progress: updateItem sees STATUS_UPLOADING with no
			// pending upload and switches the row to the failed state.
			postUpdateItem( messageId );
		}	
	} 

	@Override
	public void onUploadCompleted(MediaUploader.Request request,String url) {
		if ( request instanceof MediaUploader.MessageRequest ) {
			final long messageId =((MediaUploader.MessageRequest)request).getMessageId();
			postUpdateItem( messageId );			
		}
	}

	/**
	 * Runs updateItem on the handler's thread, then sends ChatActivity.MSG_MEDIA_UPDATED. handler is checked again
	 * inside run because release() may null it after posting but before the runnable runs.
	 */
	private void postUpdateItem( final long  messageId ) {	
		// The field is copied into a local so that release() nulling it between the check and
		// post() cannot cause a NullPointerException.
		final Handler h = handler;
		if ( !released && h != null ) {
			h.post(new Runnable() {
				public void run() {
					updateItem(messageId);
					if (handler != null) {
						handler.sendEmptyMessage(ChatActivity.MSG_MEDIA_UPDATED);
					}
				}
			});
		}
	}

	/**
	 * Same posting pattern as postUpdateItem, but the row is redrawn through
	 * setDownloadItemFailed.
	 */
	private void postDownloadFailed( final long messageId ){
		final Handler h = handler;
		if ( !released && h != null ) {
			h.post(new Runnable() {
				public void run() {
					setDownloadItemFailed(messageId);
					if (handler != null) {
						handler.sendEmptyMessage(ChatActivity.MSG_MEDIA_UPDATED);
					}
				}
			});
		}
	}

	/**
	 * Redraws through updateItemDownloaded, which never asks the loader whether a download is
	 * pending, so the row cannot be left showing a spinner after completion.
	 */
	private void postDownloadCompleted( final long messageId ){
		final Handler h = handler;
		if ( !released && h != null ) {
			h.post(new Runnable() {
				public void run() {
					updateItemDownloaded(messageId);
					if (handler != null) {
						handler.sendEmptyMessage(ChatActivity.MSG_MEDIA_UPDATED);
					}
				}
			});
		}
	}

	private void notifyUiThread(){
		final Activity currentActivity = activity;
		if ( !released && currentActivity != null ) {
			currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	/**
	 * Shows the arrow icon for an image, or the download button with its download label for a
	 * voice note, and hides the progress bar; rows of any other type are left as they are.
	 */
	private void setItemToDownload(MediaItemHolder holder){
		Log.d( TAG, "setItemToDownload");
		Log.d( TAG, "holder.type" , holder.messageType);
		if (holder.messageType==Messages.TYPE_IMAGE) {
			if(holder.downloadIcon !=null ){
				holder.downloadIcon.setImageResource(R.drawable.ic_arrow);
				Log.d( TAG, "holder.downloadIcon.setVisibility( View.VISIBLE );" );
				holder.downloadIcon.setVisibility( View.VISIBLE );
			}
			if (holder.progressBar !=null ){
				Log.d( TAG, "holder.progressBar.setVisibility( View.GONE );" );
				holder.progressBar.setVisibility( View.GONE );
			}
		}

		if (holder.messageType==Messages.TYPE_VOICE_NOTE) {	
			if (holder.progressBar !=null ){
				holder.progressBar.setVisibility( View.GONE );
			}
			if ( holder.downloadButton != null ){
				holder.downloadButton.setText(R.string.chat_download);
				holder.downloadButton.setVisibility(View.VISIBLE);
			}			
		}
	}

	/**
	 * The reverse of setItemToDownload: progress bar shown, download icon or button hidden, with
	 * invalidate() forcing an immediate redraw.
	 */
	private void setItemDownloading( MediaItemHolder holder ) {
		Log.d( TAG, "setItemDownloading");
		Log.d( TAG, "holder.type" , holder.messageType);
		if (holder.messageType==Messages.TYPE_IMAGE) {
			if(holder.downloadIcon !=null ){
				Log.d( TAG, "holder.downloadIcon.setVisibility( View.GONE");
				holder.downloadIcon.setVisibility( View.GONE);
				holder.downloadIcon.invalidate();
			}
			if (holder.progressBar !=null ){
				Log.d( TAG, "holder.progressBar.setVisibility( View.VISIBLE");
				holder.progressBar.setVisibility( View.VISIBLE );
				holder.progressBar.setEnabled(true);
				holder.progressBar.invalidate();
			}
		}

		if (holder.messageType==Messages.TYPE_VOICE_NOTE) {
			if (holder.progressBar !=null ){
				Log.d( TAG,"");
				holder.progressBar.setVisibility( View.VISIBLE );
				holder.progressBar.invalidate();
			}
			if ( holder.downloadButton != null ){
				holder.downloadButton.setVisibility(View.GONE);
				holder.downloadButton.invalidate();
			}			
		}		
	}	

	/**
	 * For an image, hides the indicators, loads the thumbnail for mediaId and passes the local
	 * file to FileUtils.scanMediaFile. For a voice note, it first puts the row into a disabled
	 * state with the download button shown. Only when the local file really exists on disk does it
	 * enable playback and register the controls with the adapter's player manager, so a missing
	 * file leaves the download button in view.
	 */
	private void setItemDownloaded ( MediaItemHolder holder ) {
		Log.d( TAG, "setItemDownloaded");
		Log.d( TAG, "holder.type" , holder.messageType);
		if (holder.messageType==Messages.TYPE_IMAGE) {
			if(holder.downloadIcon !=null ){
				holder.downloadIcon.setVisibility( View.GONE);
			}
			if ( holder.progressBar !=null ) {
				holder.progressBar.setVisibility( View.GONE );
			}
			Bitmap thumbnail = MessageMediaUtils.getThumbnail (activity,holder.mediaId);
			// A null thumbnail keeps whatever image the view already shows.
			if (thumbnail != null && holder.thumbnail!=null){
				holder.thumbnail.setImageBitmap(thumbnail);           
			}

			String path = MessageMediaUtils.getLocalPath(activity, holder.mediaId);
			if (!TextUtils.isEmpty(path)) {
				FileUtils.scanMediaFile(activity, new File(path));
			}
		}

		if (holder.messageType==Messages.TYPE_VOICE_NOTE) {
			if (holder.progressBar !=null ){
				holder.progressBar.setVisibility( View.GONE );
			}
			if (holder.durationText !=null ){
				holder.durationText.setVisibility( View.GONE );
			}

			if (holder.playButton !=null ){
				holder.playButton.setEnabled(false);
			}

			if (holder.seekBar !=null ){
				holder.seekBar.setEnabled(false);
			}

			if ( holder.downloadButton != null ){
				holder.downloadButton.setVisibility(View.VISIBLE);
			}	

			if (holder.seekBar !=null ){
				holder.seekBar.setVisibility(View.INVISIBLE);
			}	

			String localPath = MessageMediaUtils.getLocalPath(activity, holder.mediaId);			
			if(!TextUtils.isEmpty(localPath) && ( new File ( localPath )).exists()) {
				if ( holder.downloadButton != null ){
					holder.downloadButton.setVisibility(View.GONE);
				}		
				if (holder.durationText !=null ){
					holder.durationText.setVisibility( View.VISIBLE );
				}

				if (holder.seekBar !=null ){
					holder.seekBar.setEnabled(true);
					holder.seekBar.setVisibility( View.VISIBLE );
				}	

				if (holder.playButton !=null ){
					holder.playButton.setEnabled(true);
				}

				// Without an adapter or player manager the controls are enabled but the play
				// button is not wired to any player.
				if (holder.adapter != null && holder.adapter.mMediaPlayerManager != null) {
					holder.adapter.mMediaPlayerManager.register(holder.messageId, holder.playButton, holder.seekBar, holder.durationText, localPath, true);
				}
			}
		}
	}

	/**
	 * Both the image and the voice branch call updateItem, so the outcome equals updateItem for
	 * those types; any other type, or a holder whose full id does not match, changes nothing.
	 */
	public void setDownloadItemFailed ( long messageId ) {
		MediaItemHolder holder = holders.get((int) messageId);
		if (holder!=null && holder.messageId==messageId ){
			Log.d( TAG, "holder.id ", holder.messageId ,", holder.mediaID " ,holder.mediaId);
			if (holder.messageType==Messages.TYPE_IMAGE) {
				updateItem (messageId);
			}

			if (holder.messageType==Messages.TYPE_VOICE_NOTE) {
				updateItem (messageId);
			}
		}
	}

	/**
	 * Same as setItemDownloaded except that no media scan is made and the voice progress bar is
	 * not touched.
	 */
	private void setItemUploaded( MediaItemHolder holder ) {
		Log.d( TAG, "setItemUploaded");
		if (holder.messageType==Messages.TYPE_IMAGE) {
			if(holder.downloadIcon !=null ){
				holder.downloadIcon.setVisibility( View.GONE);
			}
			if ( holder.progressBar !=null ) {
				holder.progressBar.setVisibility( View.GONE );
			}					
			Bitmap thumbnail = MessageMediaUtils.getThumbnail (activity,holder.mediaId);
			if (thumbnail != null && holder.thumbnail!=null){
				holder.thumbnail.setImageBitmap(thumbnail);           
			}
		}

		if (holder.messageType==Messages.TYPE_VOICE_NOTE) {
			if (holder.durationText !=null ){
				holder.durationText.setVisibility( View.GONE );
			}
			if (holder.playButton !=null ){
				holder.playButton.setEnabled(false);
			}
			if (holder.seekBar !=null ){
				holder.seekBar.setEnabled(false);
			}					

			if ( holder.downloadButton != null ){
				holder.downloadButton.setVisibility(View.VISIBLE);
			}	

			if (holder.seekBar !=null ){
				holder.seekBar.setVisibility(View.INVISIBLE);
			}	

			String localPath = MessageMediaUtils.getLocalPath(activity, holder.mediaId);			
			if(!TextUtils.isEmpty(localPath) && ( new File ( localPath )).exists()) {
				if ( holder.downloadButton != null ){
					holder.downloadButton.setVisibility(View.GONE);
				}		
				if (holder.durationText !=null ){
					holder.durationText.setVisibility( View.VISIBLE );
				}
				if (holder.seekBar !=null ){
					holder.seekBar.setEnabled(true);
					holder.seekBar.setVisibility( View.VISIBLE );
				}	
				if (holder.playButton !=null ){
					holder.playButton.setEnabled(true);
				}

				if (holder.adapter != null && holder.adapter.mMediaPlayerManager != null) {
					holder.adapter.mMediaPlayerManager.register(holder.messageId, holder.playButton, holder.seekBar, holder.durationText, localPath, true);
				}
			}
		}
	}

	/**
	 * For a voice note only the button text changes, to the uploading label; its visibility is
	 * kept.
	 */
	private void setItemUploading( MediaItemHolder holder ) {
		Log.d( TAG, "setItemUploading");

		if (holder.messageType==Messages.TYPE_IMAGE) {
			if(holder.downloadIcon !=null ){
				holder.downloadIcon.setVisibility( View.GONE);
			}

			if ( holder.progressBar !=null ) {
				holder.progressBar.setVisibility( View.VISIBLE );
			}
		}

		if (holder.messageType==Messages.TYPE_VOICE_NOTE) {	
			if ( holder.downloadButton != null ){
				holder.downloadButton.setText(R.string.uploading);
			}			
		}
	}

	/**
	 * Writes STATUS_SEND_FAILED to the provider, so later redraws of this row take the failed
	 * branch.
	 */
	private void setItemUploadFailed( MediaItemHolder holder ) {
		Log.d( TAG, "setItemUploadFailed");
		MessagesUtils.setStatus(activity, holder.messageId, Messages.STATUS_SEND_FAILED);

		if (holder.messageType==Messages.TYPE_IMAGE) {
			if(holder.downloadIcon !=null ){
				holder.downloadIcon.setVisibility( View.GONE);
			}

			if ( holder.progressBar !=null ) {
				holder.progressBar.setVisibility( View.GONE );
			}
		}

		if (holder.messageType==Messages.TYPE_VOICE_NOTE) {	
			if ( holder.downloadButton != null ){
				holder.downloadButton.setText(R.string.chat_download);
			}			
		}
	}


	/**
	 * Chooses the row's look from the stored message status, and for some statuses also from
	 * whether a matching download or upload request is still queued. Example: an incoming voice
	 * note with STATUS_NEW and an empty local path shows the download button while no download is
	 * pending, and the spinner once one is queued. Statuses not listed in the switch leave the row
	 * unchanged.
	 */
	public void updateItem ( long messageId ) {
		MediaItemHolder holder = holders.get((int) messageId);
		if (holder!=null && holder.messageId==messageId ){
			Log.d( TAG, "holder.id ", holder.messageId ,", holder.mediaID " ,holder.mediaId);

			// The requests are built from the message and media ids only to ask whether the same
			// transfer is already queued; they are never submitted.
			MediaLoader.MessageRequest download_request = new MediaLoader.MessageRequest(messageId, holder.mediaId);
			Log . d ( TAG, "mMediaDownloader.isPending( download_request ) :" , mediaLoader.isPending(download_request)) ;
			boolean willDownload = mediaLoader.isPending(download_request);


			MediaUploader.MessageRequest upload_request = new MediaUploader.MessageRequest(messageId, holder.mediaId);
			boolean willUpload = mediaUploader.isPending(upload_request);

			switch(MessagesUtils.getStatus(activity, holder.messageId)) {
			case Messages.STATUS_READ:
				setItemDownloaded(holder);
				break;				

			// Incoming media: a non-empty local path is taken to mean the file has already been
			// fetched.
			case Messages.STATUS_NEW: {
				String localPath = MessageMediaUtils.getLocalPath(activity, holder.mediaId);
				if(TextUtils.isEmpty(localPath)) {
					if ( willDownload ) {
						setItemDownloading(holder);
					}
					else {
						setItemToDownload(holder);
					}  
				}	
				else {
					setItemDownloaded(holder);
				}
				break;
			}

			// Outgoing messages that are past the upload step show their media as ready to view or
			// play.
			case Messages.STATUS_ACKED:  
			case Messages.STATUS_PENDING:	    
			case Messages.STATUS_SENDING:   
			case Messages.STATUS_SENT:
				setItemUploaded(holder);
				break;

			case Messages.STATUS_READY_TO_UPLOAD: 
				setItemUploading(holder);
				break;

			// UPLOADING with no queued upload means the transfer stopped; setItemUploadFailed also
			// stores STATUS_SEND_FAILED.
			case Messages.STATUS_UPLOADING:  
				if ( willUpload ){
					setItemUploading(holder);
				} else {
					setItemUploadFailed(holder);
				}
				break;	

			// Failed sends hide the image indicators, and a voice row's button returns to the
			// download label.
			case Messages.STATUS_SEND_FAILED:   
			case Messages.STATUS_UPLOAD_FAILED:

				if (holder.messageType==Messages.TYPE_IMAGE) {
					if(holder.downloadIcon !=null ){
						holder.downloadIcon.setVisibility( View.GONE);
					}
					if ( holder.progressBar !=null ) {
						holder.progressBar.setVisibility( View.GONE );
					}

				}
				if (holder.messageType==Messages.TYPE_VOICE_NOTE) {	
					if ( holder.downloadButton != null ){
						holder.downloadButton.setText(R.string.chat_download);
					}	
				}
				break;

			}
		}
	}

	/**
	 * Uses the same status mapping as updateItem but without querying the loader or uploader:
	 * STATUS_NEW never shows downloading, and UPLOADING is always drawn as uploading.
	 */
	public void updateItemDownloaded ( long messageId ) {
		MediaItemHolder holder = holders.get((int) messageId);
		if (holder!=null && holder.messageId==messageId ){
			Log.d( TAG, "holder.id ", holder.messageId ,", holder.mediaID " ,holder.mediaId);

			switch(MessagesUtils.getStatus(activity, holder.messageId)) {
			case Messages.STATUS_READ:				
				setItemDownloaded(holder);
				break;				

			case Messages.STATUS_NEW: {
				String localPath = MessageMediaUtils.getLocalPath(activity, holder.mediaId);
				if(TextUtils.isEmpty(localPath)) {
					setItemToDownload(holder);   
				}	
				else {
					setItemDownloaded(holder);
				}
				break;
			}

			case Messages.STATUS_ACKED:             	
			case Messages.STATUS_PENDING:	    
			case Messages.STATUS_SENDING:     	
			case Messages.STATUS_SENT:
				setItemUploaded(holder);
				break;

			case Messages.STATUS_READY_TO_UPLOAD:
			case Messages.STATUS_UPLOADING: 
				setItemUploading(holder);
				break;

			case Messages.STATUS_SEND_FAILED:   
			case Messages.STATUS_UPLOAD_FAILED:  

				if (holder.messageType==Messages.TYPE_IMAGE) {
					if(holder.downloadIcon !=null ){
						holder.downloadIcon.setVisibility( View.GONE);
					}
					if ( holder.progressBar !=null ) {
						holder.progressBar.setVisibility( View.GONE );
					}
				}
				if (holder.messageType==Messages.TYPE_VOICE_NOTE) {	
					if ( holder.downloadButton != null ){
						holder.downloadButton.setText(R.string.chat_download);
					}	
				}
				break;

			}
		}
	}	

	public void registerImage ( long messageId, long mediaId, ProgressBar progressBar, 
			ImageView downloadIcon, ImageView thumbnail ) {

		MediaItemHolder holder = null;

		// Any earlier holder for this slot is dropped so views from a recycled row cannot linger;
		// since holder starts as null, a fresh one is always created and stored.
		if ( holders.get((int) messageId)!= null ) {
			holders . remove ( (int) messageId ) ;
		}

		if ( holder == null ) {
			Log.e(TAG,"new holder:", messageId, "," ,mediaId);
			holder = new MediaItemHolder();
			holders.put((int) messageId, holder);
		}		


		holder.messageType = Messages.TYPE_IMAGE;
		holder.messageId = messageId;
		holder.mediaId = mediaId;

		holder.progressBar = progressBar;
		holder .downloadIcon = downloadIcon;
		holder.thumbnail = thumbnail;
		// Draws the row's state as soon as it is registered, without waiting for a callback.
		updateItem(messageId);
	}

	/**
	 * Voice-row counterpart of registerImage: it also replaces any existing holder and draws the
	 * row at once.
	 */
	public void registerVoice ( long messageId, long mediaId, ProgressBar progressBar, Button downloadButton, 
			ChatRoomCursorAdapter adapter ,   TextView durationText, ImageView playButton,  SeekBar seekBar) {

		MediaItemHolder holder = null;

		if ( holders.get((int) messageId)!= null ) {
			holders . remove ( (int) messageId ) ;
		}

		if ( holder == null ) {
			Log.e(TAG,"new holder:", messageId, "," ,mediaId);
			holder = new MediaItemHolder();
			holders.put((int) messageId, holder);
		}				

		holder.messageType = Messages.TYPE_VOICE_NOTE;
		holder.messageId = messageId;
		holder.mediaId = mediaId;

		holder.progressBar = progressBar;
		holder.downloadButton = downloadButton;

		holder.adapter = adapter;

		holder.durationText=durationText;
		holder.playButton=playButton;
		holder.seekBar=seekBar;

		updateItem(messageId);
	}	

	/**
	 * Later callbacks for this message find no holder and leave the views alone.
	 */
	public void unregister ( long messageId ) {
		if (holders.get((int) messageId)!= null ) {
			holders . remove ( (int) messageId ) ;
		}
	}

	public void unregisterAll() {
		holders.clear();
	}

	/**
	 * released is set first so that the post helpers stop scheduling; runnables already posted
	 * re-check handler before sending their message.
	 */
	public void release() {
		released = true;
		handler = null;
		activity = null;
		mediaLoader = null;
		mediaUploader = null;
		unregisterAll();
	}
}
