/*
 * Records a voice clip while the user holds a touch area, plays back the saved or the temporary
 * clip, and uploads it together with the profile. Touch down starts a MediaRecorder writing to a
 * temporary file and a polling Runnable that shows elapsed seconds; touch up or cancel stops both.
 * The upload dialog copies the temporary file to a uniquely named path through FileUtil, whose
 * result arrives in handleMessage, which stores the voice URL and submits the profile; the submit
 * result comes back as a second message. The static payload carries the handler and the result
 * bundle between this activity and the requests; onResume sets its handler and onPause clears it.
 */
package com.dalmemex.client.app.info;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import android.view.MenuItem;
import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.provider.util.ProfilesUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.SubmitProfileRequest;
import com.dalmemex.resource.progresswheel.ProgressWheel;
import com.dalmemex.util.FileUtil;
import com.dalmemex.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

/**
 * Implements MyHandler.Callback because handler is built with this activity, and handleMessage
 * receives the event codes passed to the copy and submit requests.
 */
public class VoiceActivity extends BaseActivity implements MyHandler.Callback {

	private final String tag = "VoiceActivity";
	private String accountUuid;

	private ProgressWheel progressWheel;
	private TextView hintText;
	private TextView statusText;
	private TextView nameText;
	private RelativeLayout touchLayout;

	/**
	 * Static, so it is shared by every instance; onCreate replaces it with a new Payload each time
	 * an activity is created.
	 */
	private static AsyncRequest.Payload payload = null;

	private final int audioSource = MediaRecorder.AudioSource.MIC;
	private final int outputFormat = MediaRecorder.OutputFormat.MPEG_4;
	private final int audioEncoder = MediaRecorder.AudioEncoder.AAC;
	private final int spareCode = 4;
	/**
	 * Passed to SubmitProfileRequest.start and matched as message.what in handleMessage.
	 */
	private final int eventUpdateCompleted = 100;

	/**
	 * Passed to FileUtil.copyTempVoice and matched as message.what in handleMessage.
	 */
	private final int eventUploadVoiceIntro = 101;

	/**
	 * True from the start of a copy until its result message or onPause; while set, the delete
	 * button does not open the confirm dialog.
	 */
	private volatile boolean uploading;

	private float density;
	private String tempVoicePath = "";
	private String voiceFilePath = "";
	private MyHandler handler = new MyHandler(this);
	private MediaPlayer player = null;
	private MediaRecorder recorder = null;
	private volatile boolean playing;
	private int elapsed = 0;
	private boolean active;

	private int marginPx = Math.round(12 * density);

	/**
	 * Milliseconds per tick; statusText shows elapsed / 1000, so the count reaches 1 after 8 ticks
	 * (1000 ms).
	 */
	private final int pollInterval = 125;

	// counts the recording time while the record area is pressed
	private final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			// Each tick adds one interval, asks progressHandler to redraw, then schedules itself
			// again; it stops only when removeCallbacks is called on touch up or cancel.
			elapsed += pollInterval;
			progressHandler.sendEmptyMessage(0);
			progressHandler.postDelayed(this, pollInterval);
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Integer division truncates, e.g. elapsed 1875 shows "1".
			statusText.setText(String.valueOf(elapsed / 1000));
		}
	};

	@Override
	@SuppressLint("ClickableViewAccessibility")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			// accountUuid names the profile whose voice file and URL this screen handles;
			// onSaveInstanceState and onRestoreInstanceState keep it when the activity is
			// recreated.
			accountUuid = intent.getStringExtra("uuid");
		}
		setContentView(R.layout.activity_voice_intro);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		this.density = getResources().getDisplayMetrics().density;

		// create ui
		progressWheel = (ProgressWheel) findViewById(R.id.progress_wheel);
		hintText = (TextView) findViewById(R.id.text_hint);
		statusText = (TextView) findViewById(R.id.text_status);
		touchLayout = (RelativeLayout) findViewById(R.id.layout_touch);
		nameText = (TextView) findViewById(R.id.text_voice_partner_name);

		payload = new AsyncRequest.Payload();

		// show the account name
		if (!TextUtils.isEmpty(accountUuid)) {
			String name = AccountsUtils.getProfileName(this, accountUuid);
			nameText.setText(name);
		}
		touchLayout.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true for ACTION_DOWN keeps the gesture, so the matching ACTION_UP or
				// ACTION_CANCEL is delivered here and recording stops.
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					Log.v(tag, "onTouch: ACTION_DOWN");
					toggleRecording(true);
					// Reset after the recorder starts; the first tick fires one interval later, so
					// the display starts at 0.
					elapsed = 0;
					progressHandler.postDelayed(pollTask, pollInterval);
					return true;
				case MotionEvent.ACTION_UP:
					Log.v(tag, "onTouch: ACTION_UP");
					toggleRecording(false);
					progressHandler.removeCallbacks(pollTask);
					return true;
				case MotionEvent.ACTION_CANCEL:
					Log.v(tag, "onTouch: ACTION_CANCEL");
					toggleRecording(false);
					progressHandler.removeCallbacks(pollTask);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onRestoreInstanceState(", savedInstanceState, ")");
		super.onRestoreInstanceState(savedInstanceState);

		accountUuid = savedInstanceState.getString("uuid");
	}

	@Override
	public void onResume() {
		super.onResume();
		payload.handler = handler;

		// create directory
		File dir = new File(SharedConsts.DEFAULT_VOICE_INTRO_DIRECTORY);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The file name is accountUuid with each "*" replaced by "cn", e.g. "a*b" gives
		// "acnb.m4a"; if that file exists, the play and delete buttons are shown.
		File voiceIntroFile = new File(
				SharedConsts.DEFAULT_VOICE_INTRO_DIRECTORY + "/"
						+ accountUuid.replace("*", "cn") + ".m4a");
		if (voiceIntroFile.exists()) {
			voiceFilePath = SharedConsts.DEFAULT_VOICE_INTRO_DIRECTORY + "/"
					+ accountUuid.replace("*", "cn") + ".m4a";
			btnVoiceVisible(true);
		} else {
			btnVoiceVisible(false);
		}
		// Fixed name, so each new recording replaces the previous temporary clip.
		tempVoicePath = SharedConsts.DEFAULT_VOICE_INTRO_DIRECTORY
				+ "/temp.m4a";
	}

	@Override
	public void onPause() {
		super.onPause();
		// Detaches the handler, then releases recorder and player and resets the flags and
		// progress wheel, so nothing keeps recording or playing in the background.
		payload.handler = null;

		if (recorder != null) {
			recorder.release();
			recorder = null;
		}
		if (player != null) {
			player.release();
			player = null;
		}
		playing = false;

		elapsed = 0;
		uploading = false;
		progressWheel.stopSpinning();
		progressWheel.resetCount();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		Log.d(tag, "onSaveInstanceState()");
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putString("uuid", accountUuid);
	}

	/**
	 * Prepares synchronously and starts; the completion listener releases the player and clears
	 * the field, and an IOException releases it the same way. Callers call stopPlayVoice first.
	 */
	private void playVoice(String path) {
		playing = true;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				playing = false;
				if (mp != null) {
					mp.release();
				}
				player = null;
			}

		});
		try {
			player.setDataSource(path);
			player.prepare();
			player.start();
		} catch (IOException e) {
			Log.e(tag, "prepare() failed");
			playing = false;
			player.release();
			player = null;
		}
	}

	/**
	 * Acts only while playing; after completion the listener has already released the player and
	 * set it to null.
	 */
	public void stopPlayVoice() {
		if (player != null && player.isPlaying()) {
			playing = false;
			player.release();
			player = null;
		}
	}

	/**
	 * true starts a new recording into tempVoicePath and false stops it; any playback is stopped
	 * first so player and recorder are not used together.
	 */
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	private void toggleRecording(boolean isRecording) {
		if (playing) {
			stopPlayVoice();
		}
		if (isRecording) {
			// remove the previous temporary recording
			deleteVoiceFile(tempVoicePath);

			recorder = new MediaRecorder();
			// MediaRecorder needs this order: source, output format, encoder, encoder settings,
			// output file, then prepare and start.
			recorder.setAudioSource(audioSource);
			// specify default audio settings
			recorder.setOutputFormat(outputFormat);
			recorder.setAudioEncoder(audioEncoder);
			// The 5000 ms limit is set only on versions below Honeycomb.
			if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				recorder.setMaxDuration(5000);
			}

			// Mono, 16 kHz sampling, 16 kbit/s AAC in an MPEG-4 container, matching the .m4a
			// names.
			recorder.setAudioChannels(1);
			recorder.setAudioSamplingRate(16000);
			recorder.setAudioEncodingBitRate(16000);

			recorder.setOutputFile(tempVoicePath);
			// start recording audio
			try {
				// A failed prepare or start is only logged, so the recorder stays set and is
				// released by the stop branch or onPause.
				recorder.prepare();
			} catch (IOException e) {
				Log.e(tag, "prepare() failed");
			}
			try {
				recorder.start();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		} else {
			if (recorder != null) {
				try {
					// stop throws a RuntimeException when no valid audio was captured, e.g. a very
					// short press; finally releases the recorder in every case.
					recorder.stop();
					recorder.reset();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (RuntimeException e) {
					e.printStackTrace();
				} finally {
					recorder.release();
				}
				recorder = null;
			}
		}
	}

	/**
	 * Shows or hides the play and delete buttons, which only make sense when a saved clip exists.
	 */
	public void btnVoiceVisible(Boolean visible) {
		if (visible) {
			findViewById(R.id.btn_play_cloud).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_delete).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.btn_play_cloud).setVisibility(View.GONE);
			findViewById(R.id.btn_delete).setVisibility(View.GONE);
		}
	}

	/**
	 * file delete
	 */
	private void deleteVoiceFile(String strPath) {
		Log.d(tag, "fileDelete url = " + strPath);
		File delFile = new File(strPath);
		// Returns false when the file does not exist; the result is only logged.
		boolean delState = delFile.delete();
		Log.d(tag, " deleted = " + delState);
	}

	public void onClick(View v) {
		Log.d(tag, "onClick(", v.getId(), ")");
		// btn_play_cloud plays the saved clip and btn_play_temp the latest recording; both stop
		// any current playback first.
		switch (v.getId()) {
		case R.id.btn_play_cloud:
			// stop the previous playing
			stopPlayVoice();
			if (!TextUtils.isEmpty(voiceFilePath)) {
				playVoice(voiceFilePath);
			}
			break;
		case R.id.btn_play_temp:
			// stop the previous playing
			stopPlayVoice();
			if (!TextUtils.isEmpty(tempVoicePath)) {
				playVoice(tempVoicePath);
			}
			break;
		case R.id.btn_delete:
			// The confirm dialog opens only when nothing is playing or uploading.
			if (!playing && !uploading) {
				// clear voice intro dialog
				this.showDialog(1002);
			}
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
		// Home and save both go back; the call then falls through to the superclass.
		case R.id.save: {
			onBackPressed();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Log.d(tag, "onCreateDialog(", id, ")");
		Dialog dialog = null;
		switch (id) {
		case 1002: // clear voice intro
			dialog = new AlertDialog.Builder(this).setTitle(R.string.title_recorder)
					.setMessage(R.string.hint_recorder_delete).setCancelable(false)
					.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes both the saved and temporary clips and stores the string
							// "null" as the voice URL; nothing is sent to the server here.
							deleteVoiceFile(voiceFilePath);
							deleteVoiceFile(tempVoicePath);
							ProfilesUtils.setVoiceUrl(VoiceActivity.this, accountUuid,
									"null");

							btnVoiceVisible(false);
						}
					}).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					}).create();
			break;
		case 1100: // processing
			// The progress dialog comes from the base class and is filled by onPrepareDialog.
			dialog = onCreateProgressDialog(args);
			break;
		// "only_profile" submits the profile without the recording; "both" copies the recording to
		// a new unique name and uploads it, and the profile is submitted when the copy result
		// arrives.
		case 1001: // upload choice
			LayoutInflater inflater = getLayoutInflater();
			View layout = inflater.inflate(R.layout.dialog_progress_choice,
					(ViewGroup) findViewById(R.id.layout_root));
			dialog = new AlertDialog.Builder(this).setTitle(R.string.title_upload).setCancelable(false)
					.setView(layout).setPositiveButton(R.string.only_profile, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							updateToServer(false);
						}
					}).setNegativeButton(R.string.both, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {

							// With no saved clip yet, the path is derived from accountUuid the
							// same way onResume does.
							if (TextUtils.isEmpty(voiceFilePath)) {
								voiceFilePath = SharedConsts.DEFAULT_VOICE_INTRO_DIRECTORY + "/"
										+ accountUuid.replace("*", "cn") + ".m4a";
							}
							showDialog(1100);
							uploading = true;
							// Builds a new name from the saved path, e.g. ".../abc.m4a" becomes
							// ".../abc" plus a random UUID plus ".m4a".
							VoiceUrlNameGenerator nameGenerator = new VoiceUrlNameGenerator(
									voiceFilePath);
							FileUtil.copyTempVoice(
									tempVoicePath,
									nameGenerator.getUniqueVoiceUrl(),
									handler,
									eventUploadVoiceIntro,
									VoiceActivity.this);
							// The copy targets the new unique name, so removing the previous saved
							// file does not touch its destination.
							deleteVoiceFile(voiceFilePath);
						}
					}).create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Deprecated
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		Log.d(tag, "onPrepareDialog(", id, ")");
		super.onPrepareDialog(id, dialog, args);
		switch (id) {
		case 1100:
			// Called on every showDialog(1100), so the base helper can refresh the dialog with the
			// current args.
			onPrepareProgressDialog(dialog, args);
			break;
		}
	}

	@Override
	public void handleMessage(Message message) {
		switch (message.what) {
		case eventUpdateCompleted: {
			Log.i(tag, "EVENT_UPDATE_COMPLETED");
			tryDismissDialog(1100);
			// The bundle is read before reset clears the payload; only a bundle with "success"
			// true counts as success.
			Bundle data = payload.bundle;
			payload.reset();
			if (data != null && data.getBoolean("success")) {
				Toast.makeText(this, getString(R.string.text_f_set_account),
						Toast.LENGTH_SHORT).show();
			} else {
				showServerError();
			}
			break;
		}
		case eventUploadVoiceIntro: {
			Log.i(tag, "EVENT_UPLOAD_VOICE_INTRO");
			uploading = false;
			// This arg is the response code
			if (message.arg1 == 200) {
				// Success
				tryDismissDialog(1100);
				String voiceUrl = message.obj.toString();
				if (!TextUtils.isEmpty(voiceUrl)) {
					Log.d(tag,
							"EVENT_UPLOAD_VOICE_INTRO url = " + voiceUrl);
					// store the voice url
					ProfilesUtils.setVoiceUrl(this, accountUuid, voiceUrl);
					// Stores the new URL first, because updateToServer reads the voice URL back
					// from ProfilesUtils.
					updateToServer(false);
				}
			} else {
				// Failure
				tryDismissDialog(1100);
				Toast.makeText(this,
						getString(R.string.text_f_submit_voice_intro),
						Toast.LENGTH_SHORT).show();
			}
			break;
		}
		}
	}

	/**
	 * Collects name, status, both picture URLs and the stored voice URL, and passes the flag
	 * through unchanged to the request.
	 */
	private void updateToServer(boolean isNotSendToPushNotification) {
		Log.d(tag, "updateToServer");
		// Any shown progress dialog is dismissed before it is shown again for the submit.
		tryDismissDialog(1100);
		Log.d(tag, " mAccountUuid : ", accountUuid, "status : ",
				AccountsUtils.getProfileStatus(this, accountUuid));
		showDialog(1100);
		String displayName = AccountsUtils.getProfileName(this, accountUuid);
		String imageUrlPreview = AccountsUtils.getProfilePicPreviewURL(this, accountUuid);
		String imageUrlLarge = AccountsUtils.getProfilePicURL(this, accountUuid);
		String voiceUrl = ProfilesUtils.getVoiceUrl(this, accountUuid);
		Log.d(tag, "mAccountUuid : " + accountUuid
				+ " voiceUrl = " + voiceUrl);
		submitProfile(displayName,
				AccountsUtils.getProfileStatus(this, accountUuid),
				imageUrlLarge, imageUrlPreview, voiceUrl,
				isNotSendToPushNotification);
	}

	private void submitProfile(String nick, String status, String imageUrlLarge,
			String imageUrlPreview, String voiceUrl, boolean isNotSendToPushNotification) {
		// Only enabled accounts are submitted; otherwise the progress dialog is closed and an
		// error toast shown.
		if (AccountsUtils.isEnabledAccount(this, accountUuid)) {
			// Sets the handler again so the submit result reaches handleMessage as
			// eventUpdateCompleted.
			payload.handler = handler;
			Log.d(tag, "updateToServer status : ", status);
			SubmitProfileRequest.start(this, payload, eventUpdateCompleted,
					accountUuid, nick, status, imageUrlLarge, imageUrlPreview, voiceUrl, isNotSendToPushNotification);

		} else {
			showServerError();
		}
	}

	/**
	 * Dismisses the progress dialog so the user is not left waiting, then shows a long toast.
	 */
	private void showServerError() {
		tryDismissDialog(1100);
		Toast.makeText(getBaseContext(),
				getBaseContext().getString(R.string.errorServer),
				Toast.LENGTH_LONG).show();

		Log.e(tag, "Server error. Cannot setProfile.");
	}

	public class VoiceUrlNameGenerator {
		private String appendedUUID;
		private String origin;
		private String format;

		/**
		 * The path must contain a dot: origin is everything before the last dot and format the
		 * extension with the dot, so lastIndexOf returning -1 would make substring throw.
		 */
		public VoiceUrlNameGenerator(String url) {
			this.origin = url.substring(0, url.lastIndexOf("."));
			this.format = url.substring(url.lastIndexOf("."));
		}

		public String getUniqueVoiceUrl() {
			// A new random UUID on every call, so repeated uploads never reuse a file name.
			appendedUUID = UUID.randomUUID().toString();
			return origin + appendedUUID.replace("*", "cn") + format;
		}
	}

}
