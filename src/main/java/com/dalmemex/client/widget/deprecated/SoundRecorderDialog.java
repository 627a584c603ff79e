/*
 * Records microphone audio as AMR narrowband to a preset path inside a horizontal progress dialog,
 * for at most 60 seconds. The positive button's listeners call requestStart and requestStop.
 * startRecording creates the file and a MediaRecorder and schedules ProgressTicker on mProgressUI
 * one second later, and progressUpdate advances the elapsed count and the bar and stops at the
 * cap. While the dialog is shown, a call-state listener is registered; setIncomingCall marks a
 * call, and a marked call makes stopRecording delete the file. Each result reaches the caller's
 * Handler as a Message carrying the given what, a RESULT_ code in arg1 and the path in obj, and
 * the dialog then dismisses itself.
 */
package com.dalmemex.client.widget.deprecated;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Button;

import com.dalmemex.client.R;
import com.dalmemex.util.Log;

import java.io.File;
import java.io.IOException;

import unnamed.CallStateListener;
import unnamed.ProgressHandler;
import unnamed.ProgressTicker;
import unnamed.RecorderCancelListener;
import unnamed.StopClickListener;
import unnamed.StopTouchListener;

/**
 * A dialog for audio recording. The format is set MediaRecorder.OutputFormat.AMR_NB.
 */
public class SoundRecorderDialog extends ProgressDialog {

    /**
     * 0 means a usable recording; every failure or discard code is negative and is sent in arg1.
     */
    public final static int RESULT_NO_ERROR = 0;
    public final static int RESULT_USER_CANCEL = -1;
    public final static int RESULT_FILE_ERROR = -2;
    public final static int RESULT_MEDIA_RECORDER_ERROR = -3;
    public final static int RESULT_UNKNOWN_ERROR = -4;
    public final static int RESULT_INCOMING_CALL = -5;

    /**
     * Written as AMR narrowband; mSoundPlaybackFormat is the matching MIME type for playback.
     */
    public static final int mSoundRecordFormat = MediaRecorder.OutputFormat.AMR_NB;
    public static final String mSoundPlaybackFormat = "audio/amr";

    /**
     * Counted in seconds, and also used as the progress maximum, so the bar shows elapsed seconds
     * directly.
     */
    public final static int MAX_VOICE_MESSAGE_LENGTH = 60;
    /**
     * Recordings that stop before one counted second are deleted and reported as a cancel.
     */
    public final static int MIN_VOICE_MESSAGE_LENGTH = 1;

    private Context mContext;
    private Handler mHandler;
    private int mMessageWhat;

    private Button mActionButton;
    private String mOutputPath;
    private File mOutputFile = null;

    /**
     * Raised only by progressUpdate, then compared with both limits in stopRecording.
     */
    private int mElapsedSeconds = 0;
    /**
     * True only between a successful start and the first stop; stopRecording and onStop act only
     * while it is set, so cleanup runs once.
     */
    private boolean mRecording = false;
    private boolean mIncomingCall = false;
    /**
     * Once set, further start requests are ignored, so one dialog never creates a second recorder.
     */
    private boolean mStarted = false;

    private TelephonyManager mTelephonyManager;
    private CallStateListener mCallStateListener;

    private MediaRecorder mMediaRecorder;

    private Handler mProgressUI = new ProgressHandler(this);

    private final Runnable mProgressTicker = new ProgressTicker(this);

    // Accessors used by the dialog's listener and handler classes.
    public static void requestStart(SoundRecorderDialog dialog) {
        dialog.startRecording();
    }

    public static boolean setIncomingCall(SoundRecorderDialog dialog, boolean incomingCall) {
        dialog.mIncomingCall = incomingCall;
        return incomingCall;
    }

    public static void requestStop(SoundRecorderDialog dialog) {
        dialog.stopRecording();
    }

    public static Handler getProgressHandler(SoundRecorderDialog dialog) {
        return dialog.mProgressUI;
    }

    public static boolean isRecording(SoundRecorderDialog dialog) {
        return dialog.mRecording;
    }

    public static boolean isIncomingCall(SoundRecorderDialog dialog) {
        return dialog.mIncomingCall;
    }

    @SuppressLint("NewApi")
	public SoundRecorderDialog(Context context, Handler handler, int what, String presetFilePath) {
        super(context);

        mContext = context;
        mHandler = handler;
        mMessageWhat = what;

        mOutputPath = presetFilePath;

        this.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.setMax(MAX_VOICE_MESSAGE_LENGTH);
        this.setProgressNumberFormat(mContext.getString(R.string.progress_dialog_progress));
        this.setTitle(mContext.getString(R.string.sound_recorder_dialog_title));
        this.setCancelable(true);
        this.setButton(DialogInterface.BUTTON_POSITIVE, mContext.getString(R.string.sound_recorder_dialog_button), new RecorderCancelListener(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        mCallStateListener = new CallStateListener(this, null);
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Watches call state while shown; sendResult or onStop removes the listener.
        mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStarted = false;

        // The positive button exists only after super.onCreate, so it is looked up here and not in
        // the constructor.
        mActionButton = this.getButton(DialogInterface.BUTTON_POSITIVE);
        mActionButton.setOnClickListener(new StopClickListener(this));
        mActionButton.setOnTouchListener(new StopTouchListener(this));
    }

    private void startRecording() {
        if (!mStarted) {
            mOutputFile = new File(mOutputPath);
            // If the file cannot be created, RESULT_FILE_ERROR is sent and the dialog closes
            // before any recorder exists.
            if (!mOutputFile.exists()) {
                try {
                    mOutputFile.createNewFile();
                } catch (IOException e) {
                    sendResult(RESULT_FILE_ERROR);
                    return;
                }
            }

            mMediaRecorder = new MediaRecorder();

            // MediaRecorder requires this order: audio source, then output format, then encoder,
            // all before prepare. Here that means mono, 8000 Hz and 3200 bps.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mMediaRecorder.setOutputFormat(mSoundRecordFormat);
            mMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            mMediaRecorder.setAudioChannels(1);
            mMediaRecorder.setAudioSamplingRate(8000);
            mMediaRecorder.setAudioEncodingBitRate(3200);

            mMediaRecorder.setOutputFile(mOutputFile.getAbsolutePath());

            try {
                mMediaRecorder.prepare();
                mMediaRecorder.start();

                mStarted = true;
            } catch (Exception e) {
                Log.d("SoundRecorderDialog", "Sound recorder error msg=", e.getMessage());
                e.printStackTrace();
                // If prepare or start fails, the recorder is released here because mRecording
                // stays false and onStop will not release it.
                mMediaRecorder.release();

                sendResult(RESULT_MEDIA_RECORDER_ERROR);
                return;
            }

            mRecording = true;
            mElapsedSeconds = 0;

            // The first tick comes one second after start.
            mProgressUI.postDelayed(mProgressTicker, 1000);
            mActionButton.setText(mContext.getString(R.string.sound_recorder_dialog_stop_button));
        }
    }

    private void stopRecording() {
        if (mRecording) {
            // Cleared first, so a later stop request or onStop does not stop or release the
            // recorder a second time.
            mRecording = false;

            try {
                // MediaRecorder.stop throws RuntimeException when no valid audio was captured;
                // that case is logged and cleanup continues.
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.d("SoundRecorderDialog", "Sound recorder stop error");
            }
            mMediaRecorder.reset();
            mMediaRecorder.release();

            // Example: stopped at 0 seconds with no call, 0 < 1, so the file is deleted and
            // RESULT_USER_CANCEL is sent; stopped at 5 seconds with no call, RESULT_NO_ERROR is
            // sent with the path. An incoming call always deletes the file.
            if (mElapsedSeconds < MIN_VOICE_MESSAGE_LENGTH || mIncomingCall) {
                if (mOutputFile != null) {
                    try {
                        if (mOutputFile.delete()) {
                            Log.d("SoundRecorderDialog", "File deleted.");
                        }
                    } catch (Exception e) {
                        Log.d("SoundRecorderDialog", "Delete file error");
                    }
                }

                /**
                 * Set the send result.
                 */
                if (mIncomingCall) {
                    sendResult(RESULT_INCOMING_CALL);
                } else {
                    sendResult(RESULT_USER_CANCEL);
                }
            } else {
                sendResult(RESULT_NO_ERROR);
            }
        }
    }

    private void sendResult(int result) {
        // Unregisters before replying and nulls both fields, so onStop, which runs on dismiss,
        // skips this step.
        if ((mTelephonyManager != null) && (mCallStateListener != null)) {
            mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
            mCallStateListener = null;
            mTelephonyManager = null;
        }

        Message message = new Message();
        message.what = mMessageWhat;
        message.arg1 = result;
        message.obj = mOutputPath;

        mHandler.sendMessage(message);

        this.dismiss();
    }

    @Override
    protected void onStop() {
        // Covers a cancel by back press or outside touch, where no result is sent.
        if (mRecording) {
            mRecording = false;
            // The pending tick is removed so progressUpdate does not run after the dialog has
            // closed.
            mProgressUI.removeCallbacks(mProgressTicker);
            try {
                mMediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.d("SoundRecorderDialog", "Sound recorder stop error");
            }
            mMediaRecorder.release();
        }
        if ((mTelephonyManager != null) && (mCallStateListener != null)) {
            mTelephonyManager.listen(mCallStateListener, PhoneStateListener.LISTEN_NONE);
            mCallStateListener = null;
            mTelephonyManager = null;
        }
        super.onStop();
    }

    public void progressUpdate() {
        // One call per elapsed second; on reaching 60, stopRecording sends RESULT_NO_ERROR unless
        // a call was marked.
        mElapsedSeconds++;
        this.setProgress(mElapsedSeconds);

        if (mElapsedSeconds == MAX_VOICE_MESSAGE_LENGTH)
            stopRecording();
    }

}
