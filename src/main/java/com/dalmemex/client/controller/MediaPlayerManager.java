/*
 * Plays voice-note files and bundled sound resources through a single MediaPlayer and keeps each
 * message's play button, seek bar and duration label in step. Rows call register with their views,
 * and play clicks toggle: the same id stops playback, while another id stops the current clip and
 * starts the new one. During file playback a Timer sends progress messages every 50 ms. updateItem
 * reads live position and duration from the player for the clip that is playing, and cached values
 * for every other row.
 */
package com.dalmemex.client.controller;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Plays one voice clip or sound effect at a time and keeps per-message play controls in step.
 * Progress is reported by sending ChatActivity.MSG_PLAYER_UPDATED with the id as a Long in obj.
 */
public class MediaPlayerManager {
	/**
	 * Caches position and duration in milliseconds so a row that is not playing can still show its
	 * length and last position.
	 */
	class PlayerItemHolder { 
		public long mediaId; 
		public int position;
		public int duration; 
		public ImageView playButton; 
		public SeekBar seekBar; 
		public TextView durationText; 
	}



	public class PlayBackInfo {
		public long mPlayingMediaId = NO_ID;
		public String mFilePath = "";
		public int progress = 0;
	}

	/**
	 * 0 marks "nothing playing" for playingMediaId and PlayBackInfo.
	 */
	public static final long NO_ID = 0;

	private Context context;
	private Handler handler;
	private PlayBackInfo playBackInfo;

	private MediaPlayer player; 
	private Timer progressTimer; 

	private boolean playing = false; 
	private long playingMediaId = NO_ID; 

	private SparseArray<PlayerItemHolder> holders = new SparseArray<PlayerItemHolder>(); 

	/**
	 * The id is captured before stop(false) clears it; the position is reset so the next play
	 * starts from the beginning, and the single update message is sent here because stop(false)
	 * sends none.
	 */
	private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			long mediaId = playingMediaId  ; 
			stop(false);

			PlayerItemHolder holder = holders.get((int) mediaId);
			if (holder != null && holder.mediaId == mediaId) {
				holder.position = 0;				
			}

			Message message = Message.obtain ( handler, ChatActivity.MSG_PLAYER_UPDATED, 0,0,Long.valueOf(mediaId));
			handler.sendMessage(message); 
		}
	};

	private int streamType = AudioManager.STREAM_MUSIC; 

	public MediaPlayerManager(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * Example: duration 12345 ms, not playing, position 12320: since 12320 + 50 > 12345, the
	 * position resets to 0 and the label shows the duration, 12 s as "0:12"; while playing at
	 * 65000 ms the label shows the position, "1:05".
	 */
	public void updateItem(long mediaId) {
		PlayerItemHolder holder = holders.get((int) mediaId); 
		if (holder != null && holder.mediaId == mediaId ) {
			boolean isPlaying = false;

			if (player != null && playingMediaId == mediaId) {
				holder.duration = player.getDuration(); 
				holder.position = player.getCurrentPosition();
				isPlaying = player.isPlaying();      
			}

			if (!isPlaying && holder.position+50>holder.duration) {
				holder.position = 0; 
			}

			if ( holder.seekBar != null ) {
				holder.seekBar.setMax(holder.duration ); 
				holder.seekBar.setProgress(holder.position); 

				if ( playBackInfo!= null && playBackInfo.mPlayingMediaId == mediaId ) {					
					playBackInfo.progress = holder.position ; 
				}
			}

			if ( holder.playButton != null ) {
				holder.playButton.setImageResource(isPlaying ? R.drawable.av_pause : R.drawable.av_play);
			}

			if ( holder.durationText != null ) {
				int seconds = (isPlaying ? holder.position : holder.duration) / 1000;
				holder.durationText.setText(String.format("%d:%02d", seconds / 60, seconds % 60));  
			}
		}
	}

	/**
	 * The id is captured before it is cleared so the notification names the clip that was stopped;
	 * the player is released, and the next play builds a new one.
	 */
	public void stop(boolean notifyUIThread)  {
		final long mediaId = playingMediaId ; 

		playing = false;   
		playingMediaId = NO_ID; 

		if (progressTimer!= null ) {
			progressTimer.cancel();
			progressTimer=null;
		}

		if ( player!= null) {
			player.stop();
			player.reset();
			player.release();	
			player = null; 
		}

		if (notifyUIThread){
			Message message = Message.obtain ( handler, ChatActivity.MSG_PLAYER_UPDATED, 0,0,Long.valueOf(mediaId));
			handler.sendMessage(message); 
		}		
	}

	private void startPlayback(final long mPlayingMediaId, final String mFilePath, final int startPosition, 
			final int streamType) {
		// remember what is being played for getPlayBackInfo()
		playBackInfo = new PlayBackInfo() ;
		playBackInfo.mFilePath = mFilePath;
		playBackInfo.mPlayingMediaId = mPlayingMediaId;
		this.streamType = streamType;

		// Runs before playingMediaId is set to the new id, so its notification carries the
		// previous clip's id.
		stop(true);

		try {
			playingMediaId  = mPlayingMediaId;

			player = new MediaPlayer();
			player.setAudioStreamType(streamType); 
			player.setDataSource(mFilePath); 
			player.prepare();

			int position = startPosition;
			// A negative start, or one within 50 ms of the end, restarts the clip from 0.
			if (position < 0 || position + 50 >= player.getDuration()) {
				position = 0;
			}

			player.setOnCompletionListener(completionListener);
			player.seekTo(position); 
			player.start();    
			playing  = true; 

			progressTimer = new Timer();
			progressTimer.schedule(new TimerTask () {
				public void run() {
					// Runs on the Timer's thread and reads playingMediaId anew on each tick; the
					// handler delivers the message on its own thread.
					Message message = Message.obtain ( handler, ChatActivity.MSG_PLAYER_UPDATED, 0,0,Long.valueOf(playingMediaId ));
					handler.sendMessage(message); 
				}
			}, 50, 50);
		} catch (Exception e) {
			// Any failure in setup shows a toast, and stop(true) tears down the partly built
			// player.
			String text =  context.getString(R.string.toast_file_not_found);
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show(); 
			e.printStackTrace();
			stop(true);
		}
	}	

	/**
	 * Toggles like a play button, but uses MediaPlayer.create, which returns a prepared player or
	 * null; no timer is started, so only completion sends an update.
	 */
	public void playEffect(long mediaId, int resourceId) {
		if (playing && playingMediaId==mediaId) {
			stop(true);
		} else {
			stop(true);
			playingMediaId=mediaId;
			player= MediaPlayer.create(context, resourceId);
			if(player!=null)
			{
				player.setOnCompletionListener(completionListener);
				player.start();
				playing  = true; 				
			}
		}
	}

	public void onPlayButtonClick(long mediaId, String filePath, int startPosition ) {
		onPlayButtonClick(mediaId, filePath, startPosition, AudioManager.STREAM_MUSIC);
	}

	public void onPlayButtonClick(long mediaId, String filePath, int startPosition, int streamType) {
		// For a different id with an empty path nothing happens, and current playback continues.
		if (playingMediaId == mediaId) {
			stop(true);
		} else {
			if (!TextUtils.isEmpty(filePath)) {
				startPlayback(mediaId, filePath, startPosition, streamType );
			}
		}
	}

	public void setPosition(long messageId, int progress) {
		if (player != null && playingMediaId == messageId) {
			try {
				// Seeks only while playing and at least 500 ms before the end; an
				// IllegalStateException from the player is caught and printed.
				if (player.isPlaying() && progress + 500  < player.getDuration()) {
					player.seekTo(progress); 
				}
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Unlike MediaLoaderManager, an existing holder is reused, so the cached position survives.
	 * The duration is probed with a temporary player unless this id is playing with a known
	 * duration; on any error the previous duration is kept, which is 0 for a new holder.
	 */
	public void register(long messageId, ImageView playButton , SeekBar seekBar , TextView durationText, String filePath, boolean loadDuration) {

		PlayerItemHolder holder = holders.get((int) messageId);
		if (holder == null) {
			holder = new PlayerItemHolder();
			holders.put((int) messageId, holder);
		}

		holder.mediaId = messageId;
		holder.playButton = playButton; 
		holder.seekBar = seekBar; 	
		holder.durationText = durationText; 

		if ( loadDuration && 
				!TextUtils.isEmpty(filePath) && ( player==null || playingMediaId != messageId || holder.duration==0)) {

			MediaPlayer mediaPlayer = new android.media.MediaPlayer();
			try {
				mediaPlayer.setDataSource(filePath);
				mediaPlayer.prepare();
				holder.duration = mediaPlayer.getDuration();
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch (SecurityException e) {
				e.printStackTrace();
			}
			catch (IllegalStateException e) {
				e.printStackTrace();
			}
			catch (IOException e) {
				e.printStackTrace();
			}

			finally {
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}

		updateItem(messageId);
	}

	/**
	 * Drops the button, seek bar and duration text but keeps the holder, so position and duration return on the
	 * next register.
	 */
	public void unregister(long messageId) {
		PlayerItemHolder holder = holders.get((int) messageId);
		if (holder != null && holder.mediaId == messageId ) {
			holder.playButton = null;
			holder.seekBar = null;
			holder.durationText = null;
		}
	}

	public void unregisterAll() {
		holders.clear();
	}

	public boolean isPlaying () {
		return playing ; 
	}

	public PlayBackInfo getPlayBackInfo () {
		return playBackInfo;
	}


	public void stop () {
		stop(true);
	}

	public void release() {
		// stop(false) sends no message, since the handler is being dropped.
		stop(false);
		handler = null;
		context = null;
		handler = null;
		player = null;
		unregisterAll();
	}

	public int getStreamType() {
		return streamType;
	}
}
