/*
 * Hold-to-record voice-message bar. A touch on the record icon, with the hit area widened by a
 * slop margin, posts start, stop or cancel messages to a handler, which drives a MediaRecorder
 * writing mono AAC into an .m4a file. While recording, a runnable ticks once a second to advance a
 * counter and stops the recording at the length limit, and a phone-state listener stops it when a
 * call rings. Each finish path reports a result code and the file path to the single registered
 * listener, then clears the file. show() must run first, since it inflates the views, installs the
 * touch listener and registers for call state; hide() and release() undo that registration.
 */
package com.dalmemex.client.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.InputAwareLayout;
import com.dalmemex.util.Log;

import java.io.File;
import java.io.IOException;

@SuppressLint("ClickableViewAccessibility")
public class RecorderView extends RelativeLayout implements InputAwareLayout.InputView {

    /**
     * Result codes handed to RecorderEventListener.onRecorderFinished; zero means the recording is
     * kept, and the negative values give the reason no usable recording resulted.
     */
    public static final int RESULT_NO_ERROR = 0;
    public static final int RESULT_USER_CANCEL = -1;
    public static final int RESULT_FILE_ERROR = -2;
    public static final int RESULT_MEDIA_RECORDER_ERROR = -3;
    public static final int RESULT_UNKNOWN_ERROR = -4;
    public static final int RESULT_INCOMING_CALL = -5;

    /**
     * Container and encoder passed to MediaRecorder in startRecording; MPEG-4 with AAC matches the
     * .m4a extension chosen in prepareOutputFile.
     */
    @SuppressLint("InlinedApi")
    public final int mSoundRecordFormat = MediaRecorder.OutputFormat.MPEG_4;
    public final int mSoundAudioEncoding = MediaRecorder.AudioEncoder.AAC;
    private static final String className = "RecorderView";

    private View rootView;
    private ImageView recordIcon;
    private TextView titleView;

    private RecorderEventListener eventListener;
    /**
     * Period in ms of the progress tick; elapsedSeconds counts ticks, so it equals whole seconds
     * only because this is 1000.
     */
    private final int updateIntervalMs = 1000;
    private Chronometer counter;

    /**
     * Target of the current recording; set by prepareOutputFile or setCustomfilePath, and reset to
     * null by notifyFinished after each result.
     */
    private File outputFile = null;
    private int elapsedSeconds = 0;
    private boolean recording = false;
    /**
     * Set by CallStateListener when a call rings during a recording, so stopRecording deletes the
     * file and reports RESULT_INCOMING_CALL; cleared on each successful start.
     */
    private boolean interruptedByCall = false;
    private TelephonyManager telephonyManager;
    private CallStateListener callStateListener = new CallStateListener();
    /**
     * True from a successful recorder.start() until teardown; it keeps startRecording from
     * starting twice, while recording is what gates the progress ticks and stop/cancel.
     */
    private boolean started = false;
    private MediaRecorder recorder;
    private float density;
    /**
     * Limits in seconds: recordings under the minimum are discarded on stop, and mVoiceLength (60,
     * or 10 after setSnapChat(true)) is the tick count at which progressUpdate stops recording.
     */
    public final int MAX_VOICE_MESSAGE_LENGTH = 60;
    public final int MIN_VOICE_MESSAGE_LENGTH = 1;
    /** less 60 seconds */
    public int mVoiceLength = MAX_VOICE_MESSAGE_LENGTH;
    public final int SNAP_CHAT_VOICE_MESSAGE_LENGTH = 10;


    /**
     * Message codes for handler; touch, call-state and forceStop events all go through these, so
     * recorder work runs on the handler's thread in posting order.
     */
    private final int msgProgress = 1;
    private final int msgStart = 2;
    private final int msgStop = 3;
    private final int msgCancel = 4;

    /**
     * At field initialisation density is still 0, so this yields 0 until initViews recomputes it;
     * for example, density 2.0 gives a 24 px margin around the icon.
     */
    private int touchSlop = Math.round(12 * density);
    private boolean customPath = false;

    @SuppressWarnings("deprecation")
	public RecorderView(Context context) {
        super(context);
    }

    public RecorderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecorderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Builds the bar from chat_bar_recorder and installs the touch handling; show() calls this
     * lazily on first display, so no touch listener exists before then.
     */
    private void initViews() {
        density = getContext().getResources().getDisplayMetrics().density;
        // the density is only known here
        touchSlop = Math.round(12 * density);
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.chat_bar_recorder, this, true);
        titleView = (TextView) rootView.findViewById(R.id.title);
        recordIcon = (ImageView) rootView.findViewById(R.id.imageView1);
        counter = (Chronometer) rootView.findViewById(R.id.count);
        counter.setText(getContext().getString(R.string.soundRecorderActivity_second, elapsedSeconds));

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                boolean handled = false;
                // Hit box is the icon bounds grown by touchSlop on each side, compared against the
                // event's view-relative x and y.
                int top = recordIcon.getTop() - touchSlop;
                int left = recordIcon.getLeft() - touchSlop;
                int right = recordIcon.getRight() + touchSlop;
                int bottom = recordIcon.getBottom() + touchSlop;
                float x = motionEvent.getX();
                float y = motionEvent.getY();
                // Only DOWN, UP and CANCEL are consumed. Every other action returns false.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Log.d(className, "action down ");
                        // DOWN is consumed even outside the icon, so the view keeps receiving the
                        // gesture's later UP or CANCEL; only a DOWN inside the box starts
                        // recording.
                        handled = true;
                        if (y >= top && y <= bottom && x >= left && x <= right) {
                            onPressChanged(true);
                            handler.sendEmptyMessage(msgStart);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        Log.d(className, "action up");
                        // Releasing over the icon keeps the recording, and releasing elsewhere
                        // (such as after swiping up) discards it; both do nothing when no
                        // recording is running, because stop and cancel check the recording flag
                        // first.
                        handled = true;
                        onPressChanged(false);
                        if (y >= top && y <= bottom && x >= left && x <= right)
                            handler.sendEmptyMessage(msgStop);
                        else
                            handler.sendEmptyMessage(msgCancel);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        handled = true;
                        onPressChanged(false);
                        handler.sendEmptyMessage(msgCancel);
                        break;
                }

                return handled;
            }
        });
    }


    /**
     * Switches the title between the idle prompt in white and the swipe-up-to-cancel hint in
     * orange, and holds the screen on only while the icon is pressed.
     */
    private void onPressChanged(boolean pressed) {
        recordIcon.setPressed(pressed);
        int titleStrId = R.string.soundrecorder_buttom_record;
        int titleColor = getResources().getColor(R.color.white);

        if (!pressed) {
            allowScreenOff();
        } else {
            titleColor = getResources().getColor(R.color.orange);
            titleStrId = R.string.chat_swipe_up_to_cancel;
            keepScreenOn();
        }

        titleView.setText(titleStrId);
        titleView.setTextColor(titleColor);
    }

    /**
     * Picks a fresh file in the voice-note media directory, regenerating the timestamped name
     * until no file by that name exists, then has FileUtils create the parent directories.
     */
    private void prepareOutputFile() {
        // 4 is the media type of voice recordings
        String mediaDir = MessageMediaUtils.getMediaDir(Messages.TYPE_VOICE_NOTE, System.currentTimeMillis());
        String fileName;
        do {
            fileName = MessageMediaUtils.getMediaName(getContext(), Messages.TYPE_VOICE_NOTE, System.currentTimeMillis(),
                    ".m4a");
            outputFile = new File(mediaDir, fileName);
        } while (outputFile.exists());
        FileUtils.createDirsAndNoMedia(outputFile.getParent());
        Log.d(className, "record to:", outputFile.getAbsolutePath());
    }



    /**
     * The context must be an Activity; the cast throws ClassCastException otherwise.
     */
    private void keepScreenOn() {
        ((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void allowScreenOff() {
        ((Activity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Tears down the recorder and reports the outcome, and does nothing unless recording. Failures
     * of stop() are only printed; the finally block still resets and releases the recorder.
     */
    private void stopRecording() {
        Log.d(className, "onRecording() ", "mRecording =", recording);
        if (recording) {
            recording = false;
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                recorder.reset();   // set state to idle
                recorder.release();
            }

            recorder = null;
            started = false;
            counter.setText(getContext().getString(R.string.soundRecorderActivity_second, 0));
            // Example: releasing at 0 ticks (under one second) deletes the file and reports
            // RESULT_USER_CANCEL, and a ring at 5 s deletes it and reports RESULT_INCOMING_CALL;
            // only 1 or more ticks with no call keeps the file and reports RESULT_NO_ERROR.
            if (elapsedSeconds < MIN_VOICE_MESSAGE_LENGTH || interruptedByCall) {
                if (outputFile != null) {
                    try {
                        if (outputFile.delete())
                            Log.d(className, "File deleted.");
                    } catch (Exception e) {
                        Log.d(className, "Delete file error");
                    }
                }
            }
            // success
            if (elapsedSeconds >= MIN_VOICE_MESSAGE_LENGTH && !interruptedByCall)
                notifyFinished(RESULT_NO_ERROR);
            else {
                if (interruptedByCall)
                    notifyFinished(RESULT_INCOMING_CALL);
                else
                    notifyFinished(RESULT_USER_CANCEL); // cancel
            }


        }
    }

    /**
     * Same teardown as stopRecording, but it deletes the file and reports RESULT_USER_CANCEL
     * whatever the elapsed time; reached by UP outside the icon, by ACTION_CANCEL and by
     * forceStop.
     */
    private void cancelRecording() {
        if (recording) {
            recording = false;
            try {
                recorder.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                recorder.reset();   // set state to idle
                recorder.release();
            }

            recorder = null;
            started = false;
            counter.setText(getContext().getString(R.string.soundRecorderActivity_second, 0));
            if (outputFile != null) {
                try {
                    if (outputFile.delete())
                        Log.d(className, "File deleted.");
                } catch (Exception e) {
                    Log.d(className, "Delete file error");
                }
            }
            notifyFinished(RESULT_USER_CANCEL);
        }
    }

    /**
     * Holds a single listener, and a later call replaces it; it must be set before any recording
     * ends, since notifyFinished calls it without a null check.
     */
    public void addRecorderListener(RecorderEventListener listener) {
        this.eventListener = listener;
    }

    /**
     * Reads outputFile's path before clearing it, so outputFile must be non-null here; with no
     * custom path, the next start then generates a new file.
     */
    private void notifyFinished(int result) {
        String path = outputFile.getAbsolutePath();
        eventListener.onRecorderFinished(result, path);
        outputFile = null;
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case msgProgress:
                    progressUpdate();
                    break;
                case msgStart:
                    Log.d(className, "Handler : msgID MSG_ID_RECORD_START");
                    startRecording();
                    break;
                case msgStop:
                    Log.d(className, "Handler : msgID MSG_ID_RECORD_STOP");
                    stopRecording();
                    break;
                case msgCancel:
                    Log.d(className, "Handler : msgID MSG_ID_RECORD_CANCEL");
                    cancelRecording();
                    break;
            }
        };
    };

    /**
     * Called on each tick; it stops at exactly mVoiceLength ticks, so with setSnapChat(true) the
     * tenth tick ends the recording as a normal stop.
     */
    public synchronized void progressUpdate() {
        elapsedSeconds++;
        counter.setText(getContext().getString(R.string.soundRecorderActivity_second, elapsedSeconds));
        if (elapsedSeconds == mVoiceLength) stopRecording();
    }

    /**
     * Re-posts itself every updateIntervalMs while recording; once a stop or cancel clears
     * recording, the next run posts nothing and the chain ends.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (recording) {
                handler.sendEmptyMessage(msgProgress);
                handler.postDelayed(this, updateIntervalMs);
            }
        }
    };

    /**
     * Runs only when no recorder is started. It creates the output file if needed and configures
     * mic input as mono at 44100 Hz and 96000 bit/s. If prepare or start throws, it releases the
     * recorder and reports RESULT_MEDIA_RECORDER_ERROR.
     */
    private void startRecording() {
        if (!started) {
            if (!customPath)
                prepareOutputFile();
            if (!outputFile.exists()) {
                try {
                    outputFile.createNewFile();
                } catch (IOException e) {
                    notifyFinished(RESULT_FILE_ERROR);
                    return;
                }
            }

            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(mSoundRecordFormat);
            recorder.setAudioEncoder(mSoundAudioEncoding);
            recorder.setAudioChannels(1);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);
            recorder.setOutputFile(outputFile.getAbsolutePath());
            try {
                recorder.prepare();
                recorder.start();
                started = true;
            } catch (Exception e) {
                Log.d(className, "Sound recorder error msg=", e.getMessage());
                e.printStackTrace();
                recorder.release();
                recorder = null;
                notifyFinished(RESULT_MEDIA_RECORDER_ERROR);
                return;
            }

            // State is reset only after start succeeds; removing pending callbacks first keeps a
            // single tick chain, and the first tick lands one interval after start.
            interruptedByCall = false;
            recording = true;
            elapsedSeconds = 0;
            handler.removeCallbacks(progressRunnable);
            handler.postDelayed(progressRunnable, updateIntervalMs);
        }
    }

    /**
     * Hiding stops call-state callbacks but leaves any running recording going.
     */
    @Override
    public void hide(boolean animated) {
        setVisibility(View.GONE);
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Requires layout params, so the view must already sit in a parent. It inflates on the first
     * call, applies the given height, and registers for call-state changes each time it is shown.
     */
    @Override
    public void show(int height, boolean animated) {
        if (rootView == null)
            initViews();
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.height = height;
        this.setLayoutParams(params);
        this.setVisibility(View.VISIBLE);

        telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public boolean isShowing() {
        return (getVisibility() == View.VISIBLE);
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Posts a cancel instead of cancelling directly, so it runs after any queued start or stop; it
     * does nothing if not recording.
     */
    public void forceStop() {
        handler.sendEmptyMessage(msgCancel);
    }

    /**
     * Replaces the generated path, so startRecording skips prepareOutputFile and records into
     * parent/path.
     */
    public void setCustomfilePath(String parent, String path) {
        customPath = true;
        outputFile = new File(parent, path);
        FileUtils.createDirsAndNoMedia(outputFile.getParent());
        Log.d(className, "record to:", outputFile.getAbsolutePath());
    }

    public void setSnapChat(boolean snapchat) {
        mVoiceLength = snapchat ? SNAP_CHAT_VOICE_MESSAGE_LENGTH : MAX_VOICE_MESSAGE_LENGTH;
    }


    class CallStateListener extends PhoneStateListener {

        private CallStateListener() {
        }

        /**
         * Only the ringing state is handled; the interruptedByCall check sends one stop per ring,
         * and the stop goes through handler like the touch-driven messages.
         */
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Log.d(className, "state: ", state, " Incoming Call: ", incomingNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    if (!interruptedByCall && recording) {
                        interruptedByCall = true;
                        handler.sendEmptyMessage(msgStop);
                    }
                    break;
            }
        }
    }

    /**
     * Final teardown: it releases any live recorder without stopping it, unregisters call
     * listening and drops the handler; afterwards the message-posting paths have no handler, so
     * this must be the last call on the view.
     */
    public void release() {
        if (recorder != null) {
            recorder.release();
        }
        recorder = null;
        if (telephonyManager != null && callStateListener != null) {
            telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        }
        callStateListener = null;
        telephonyManager = null;
        setOnTouchListener(null);
        handler.removeMessages(msgProgress);
        handler.removeCallbacks(progressRunnable);
        handler = null;
    }

    /**
     * Callback contract; within this class only onRecorderFinished is invoked, with a RESULT_ code
     * and the output file's absolute path.
     */
    public interface RecorderEventListener {
        void onRecorderFinished(int result, String path);
        void onRecorderStart();
        void onRecorderCancel();
    }
}
