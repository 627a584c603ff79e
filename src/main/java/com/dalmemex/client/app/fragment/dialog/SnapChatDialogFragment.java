/*
 * Shows one chat message in a dialog whose window is marked secure, choosing a text, voice-note,
 * image or sticker layout from the message's body type. onCreate reads the row id and countdown
 * from the arguments and opens a message cursor. initView, called from onCreateDialog, reads that
 * cursor once, closes it and fills a ViewStub. For voice notes, onResume plays the local file and,
 * inside a ChatActivity, starts that activity's timer for the row; onPause stops playback, and the
 * handler re-posts a progress runnable that moves the seek bar. The static accessors let the
 * separate listener and runnable objects built around this fragment read and change its player,
 * handler, progress and views.
 */
package com.dalmemex.client.app.fragment.dialog;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalmemex.R;
import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.base.fragment.BaseDialogFragment;
import com.dalmemex.client.http.MediaLoader;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.provider.util.MessagesUtils;
import com.dalmemex.util.Helper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;
import com.dalmemex.util.StickersUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;

import unnamed.SnapChatCompletionListener;
import unnamed.SnapChatDownloadListener;
import unnamed.SnapChatProgressRunnable;
import unnamed.SnapChatStopRunnable;

public class SnapChatDialogFragment extends BaseDialogFragment implements View.OnClickListener {

    private final String logTag = "SnapChatDialogFragment";

    private long msgRowId = 0L;
    /**
     * Countdown value shown in remainTimeView. The default is replaced in onCreate;
     * updateRemainTime changes only the label, never this field.
     */
    private int remainTime = 10;
    private TextView remainTimeView;
    private View closeView;

    /**
     * initView resets this to -1 before reading the cursor, so a missing row matches no layout
     * case and the stub is never inflated.
     */
    private int bodyType;
    /**
     * Key for media lookups: duration and file location for voice notes, local path or thumbnail
     * for images.
     */
    private long mediaId;
    /**
     * Sticker resource id, turned into a hex id by StickersUtils before drawing.
     */
    private int resId;

    /**
     * Holds the play button for voice notes or the picture for images; being weak, every reader
     * must handle get() returning null.
     */
    private WeakReference<ImageView> imageRef;
    private ProgressBar progressBar;

    /**
     * Its max is the voice-note duration × 1000, the same units as playProgress.
     */
    private WeakReference<SeekBar> seekBarRef;

    private AnimationDrawable animation;

    /**
     * Opened in onCreate and closed inside initView, so initView can read it only once and must
     * run after onCreate.
     */
    private Cursor messageCursor;

    /**
     * Posts the progress ticks and the stop runnable; it is set to null in onDestroy.
     */
    private Handler handler = new Handler();
    /**
     * Empty means no playable file, and onResume then skips playback. The image branch of initView
     * uses a local variable of the same name, so only voice notes set this field.
     */
    private String localPath = "";
    /**
     * Last playback position pushed to the seek bar. onClick treats a value above 0 as a paused
     * clip to resume instead of restart.
     */
    private int playProgress = 0;

    /**
     * Null while idle; created in startPlayback and released by stopPlayback, or right away when
     * it fails to start.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * True between pausePlayback and resume or stop; it lets stopPlayback release a paused player
     * whose isPlaying() is false.
     */
    private volatile boolean paused = false;

    private final int progressIntervalMs = 100;

    /**
     * Posted by startPlayback and removed by stopPlayback and onDestroy.
     */
    private Runnable progressRunnable = new SnapChatProgressRunnable(this);

    /**
     * Handed out through getCallBack.
     */
    private MediaLoader.OnDownloadListener downloadListener = new SnapChatDownloadListener(this);

    /**
     * Create the fragment dialog, used to display the snapchat content
     * @param msgRowID to specify the message that need to display
     * @param interval to specify the remaining time to destroy
     * @return SnapChatDialogFragment dialog fragment
     */
    public static SnapChatDialogFragment newInstance(long msgRowID, int interval) {
        SnapChatDialogFragment snapchatFragment = new SnapChatDialogFragment();
        Bundle args = new Bundle();
        // Values go into the argument bundle so they survive fragment re-creation; onCreate reads
        // them back under the same keys.
        args.putLong("msg_row_id", msgRowID);
        args.putInt("remain_time", interval);
        snapchatFragment.setArguments(args);
        return snapchatFragment;
    }

    /**
     * Initialize data used in the dialog
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //get the data from arguments
        Bundle args = getArguments();
        // getArguments() is used without a null check, so instances must come from newInstance.
        msgRowId = args.getLong("msg_row_id");
        remainTime = args.getInt("remain_time");
        //query for message to display
        messageCursor = MessagesUtils.getMessageByRowID(getActivity(), msgRowId, null);
    }

    /**
     * create the dialog fragment
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), R.style.SnapChatDialog);
        // remove the default title bar of the dialog
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With no background drawable, the inflated layout alone defines how the dialog looks.
        dialog.getWindow().setBackgroundDrawable(null);
        // initView reads the cursor opened in onCreate, which the fragment lifecycle runs before
        // onCreateDialog.
        dialog.setContentView(initView());
        return dialog;
    }

    /**
     * Start the audio playback and the parent's timer, or refresh the remaining time for images
     */
    @Override
    public void onResume() {
        super.onResume();

        // bodyType is already set, because onCreateDialog ran initView before the fragment
        // resumed.
        if (Messages.TYPE_VOICE_NOTE == bodyType) {
            //play audio
            if (!TextUtils.isEmpty(localPath)) {
                // onPause releases the player and resets progress, so each resume plays the clip
                // from the start.
                startPlayback();
                FragmentActivity parentActivity = getActivity();
                if (parentActivity instanceof ChatActivity) {
                    ChatActivity chatAct = (ChatActivity)parentActivity;
                    chatAct.startTimer(msgRowId);
                }
            }
        } else if (Messages.TYPE_IMAGE == bodyType) {
            // Puts the label back to the field's value, which is the countdown passed in the
            // arguments.
            remainTimeView.setText(remainTime + "");
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (Messages.TYPE_VOICE_NOTE == bodyType) {
            // The player is released rather than paused, so nothing keeps playing while the dialog
            // is hidden.
            stopPlayback();
        }
    }

    /**
     * override onActivityCreated in order to mark the dialog window as secure
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // FLAG_SECURE keeps the dialog's contents out of screenshots and non-secure displays;
            // the API check limits it to Honeycomb and later.
            getDialog().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // Clears the flag on the host activity's window, not on the dialog's.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * In order to destroy the image in ImageView to Avoid the memory leak.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        ViewUtils.finalizeView(remainTimeView);
        remainTimeView = null;
        ViewUtils.finalizeView(closeView);
        closeView = null;

        if (null != imageRef) {
            ImageView imageView = imageRef.get();
            if (null != imageView) {
                // Only image messages recycle the bitmap; for voice notes the view shows the
                // play-button drawable and is only reset.
                if (bodyType == Messages.TYPE_IMAGE) {
                   ImageUtil.resetImageViewAndRecycle(imageView);
                } else {
                   ImageUtil.resetImageView(imageView);
                }
            }
        }

        if (null != animation) {
            animation.setCallback(null);
            animation = null;
        }

        progressBar = null;

        mediaPlayer = null;
        if (handler != null) {
            // Drops any pending progress tick so the runnable does not run after teardown.
            handler.removeCallbacks(progressRunnable);
            progressRunnable = null;
        }
        handler = null;
    }

    /**
     * According to the different message type, initialize the view.
     */
    @SuppressLint("InflateParams")
    public View initView() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with no parent because setContentView in onCreateDialog attaches it.
        View v = inflater.inflate(R.layout.dialog_snapchat, null);

        // close button
        closeView = v.findViewById(R.id.snapchat_close);
        closeView.setOnClickListener(this);

        //Picture remain time
        remainTimeView = (TextView) v.findViewById(R.id.snapchat_remain_time);
        remainTimeView.setText(remainTime + "");

        //Get ViewStub
        ViewStub contentStub = (ViewStub) v.findViewById(R.id.snapchat_content_stub);

        // Get message information
        String description = "";
        String bodyTxt = "";
        int resourceId = 0;
        bodyType = -1;
        if (null != messageCursor) {
            // Only the first row is read; with no row, every value keeps its default and bodyType
            // stays -1.
            if (messageCursor.moveToFirst()) {
                bodyType = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("body_type"));
                bodyTxt = messageCursor.getString(messageCursor.getColumnIndexOrThrow("body_text"));
                mediaId = messageCursor.getLong(messageCursor.getColumnIndexOrThrow("body_media_id"));
                resId = messageCursor.getInt(messageCursor.getColumnIndexOrThrow("body_res_id"));
                description = messageCursor.getString(messageCursor.getColumnIndexOrThrow("description"));
            }
            messageCursor.close();
        }

        // According to the different message type, set the resource to the view stub.
        switch (bodyType) {
            case Messages.TYPE_VOICE_NOTE:
                resourceId = R.layout.snapchat_audio;
                break;
            case Messages.TYPE_STICKER:
                resourceId = R.layout.snapchat_sticker;
                break;
            case Messages.TYPE_IMAGE:
                resourceId = R.layout.snapchat_image;
                break;
            case Messages.TYPE_TEXT:
            case Messages.TYPE_PLAIN_TEXT:
                resourceId = R.layout.snapchat_text;
                break;
            default:
                break;
        }

        switch (bodyType) {
            // Initialize the layout of text
            case Messages.TYPE_TEXT:
            case Messages.TYPE_PLAIN_TEXT:
                if (0 != resourceId) {
                    contentStub.setLayoutResource(resourceId);
                    View textView = contentStub.inflate();

                    // get text view and set the text
                    TextView text = (TextView) textView.findViewById(R.id.text);
                    if (bodyType == Messages.TYPE_TEXT) {
                        // TYPE_TEXT goes through emoji rendering, while plain text is set
                        // unchanged.
                        ViewUtils.setEmojiText(text, bodyTxt, true);
                    } else {
                        text.setText(bodyTxt);
                    }
                }
                break;
            // Initialize the layout of audio
            case Messages.TYPE_VOICE_NOTE:
                if (0 != resourceId) {
                    //inflate the view by the stub's layout resource id.
                    contentStub.setLayoutResource(resourceId);
                    View audioView = contentStub.inflate();

                    //initialize the components in the layout.
                    final ImageView imageView = (ImageView) audioView.findViewById(R.id.play_button);
                    // Clicks on the play button reach the play_button case of onClick.
                    imageView.setOnClickListener(this);
                    imageRef = new WeakReference<ImageView>(imageView);
                    SeekBar seekbar = (SeekBar) audioView.findViewById(R.id.seekbar);
                    TextView durationTextView = (TextView) audioView.findViewById(R.id.duration);

                    // execute the query to get audio local information
                    Cursor audioMediaCursor = MessageMediaUtils.getMediaInfo(getActivity(), mediaId, new String[]{
                            "duration",
                            "local_file_dir",
                            "local_file_name"});
                    //get local path by cursor
                    int duration = 0;
                    String recordedDir = "";
                    String recordedName = "";
                    if (null != audioMediaCursor) {
                        if (audioMediaCursor.moveToFirst()) {
                            recordedDir = audioMediaCursor.getString(audioMediaCursor.getColumnIndex("local_file_dir"));
                            recordedName = audioMediaCursor
                                    .getString(audioMediaCursor.getColumnIndex("local_file_name"));
                            // A path is built only when both directory and file name are present;
                            // otherwise localPath stays empty and onResume does not play.
                            if (!TextUtils.isEmpty(recordedDir) && !TextUtils.isEmpty(recordedName)) {
                                localPath = new File(recordedDir, recordedName).getAbsolutePath();
                            }
                            duration = audioMediaCursor.getInt(audioMediaCursor.getColumnIndexOrThrow("duration"));
                        }
                        audioMediaCursor.close();
                    }

                    // A duration of 7 gives "0:07" and 42 gives "0:42".
                    String timeStr = duration < 10 ? "0:0" + duration : "0:" + duration;

                    durationTextView.setText(timeStr);
                    // The max is in the seek bar's units, so a duration of 7 gives 7000.
                    seekbar.setMax(duration * 1000);
                    seekBarRef = new WeakReference<SeekBar>(seekbar);
                }
                break;
            // Initialize the layout of image
            case Messages.TYPE_IMAGE:
                if (0 != resourceId) {
                    contentStub.setLayoutResource(resourceId);
                    View inflateView = contentStub.inflate();
                    ImageView imageView = (ImageView) inflateView.findViewById(R.id.image);
                    imageRef = new WeakReference<ImageView>(imageView);
                    progressBar = (ProgressBar) inflateView.findViewById(R.id.progressBar);
                    // With no media id the image view stays empty.
                    if (mediaId > 0) {
                        String localPath = MessageMediaUtils.getLocalPath(getActivity().getApplicationContext(), mediaId);
                        // With no local file, the thumbnail is shown under a visible progress bar;
                        // showImage can later pass a path into loadImage.
                        if (TextUtils.isEmpty(localPath)) {
                            // If no local path, load the thumbnail, but don't recycle it
                            Bitmap thumbnail = MessageMediaUtils.getThumbnail(getActivity().getApplicationContext(), mediaId);
                            if (thumbnail != null) {
                                progressBar.setVisibility(View.VISIBLE);
                                imageView.setImageBitmap(thumbnail);
                            }
                        } else {
                            // Load the image from the local recorded path
                            loadImage(localPath);
                        }
                    }
                }
                break;
            case Messages.TYPE_STICKER:
                if (0 != resourceId) {
                    contentStub.setLayoutResource(resourceId);
                    View stickerView = contentStub.inflate();
                    ImageView stickerImgView = (ImageView) stickerView.findViewById(R.id.image);
                    TextView txtDescription = (TextView) stickerView.findViewById(R.id.description);

                    // Only hex ids that start with "10001" are drawn; any other id leaves the
                    // image view empty.
                    if (resId > 0) {
                        String hexID = StickersUtils.revertResourceID(resId);
                        if (!TextUtils.isEmpty(hexID) && hexID.startsWith("10001")) {
                            int imageResId = StickersUtils.getDrawableID(getActivity().getApplicationContext(), hexID);

                            // If no drawable is found, slim builds clear the image with id 0 and
                            // other builds use the default sticker; in both cases the message
                            // description is shown as text.
                            if (imageResId == 0) {
                                if (Helper.isSlimVersion()) {
                                    imageResId = 0;
                                } else {
                                    imageResId = R.drawable.sticker_default;
                                }
                                txtDescription.setText(description);
                                txtDescription.setVisibility(View.VISIBLE);
                            } else {
                                txtDescription.setVisibility(View.GONE);
                            }

                            // Load Static Image Resource
                            stickerImgView.setImageResource(imageResId);
                        }
                    }

                    View frameView = v.findViewById(R.id.snapchat_frame);
                    // Removes the frame background so the sticker is not drawn on it.
                    frameView.setBackgroundResource(0);
                }
            // The sticker case falls through into default, which only breaks.
            default:
                break;
        }

        return v;
    }

    /**
     * Load Image with the local path, downsampled to the snapshot bounds
     */
    private void loadImage(String localPath) {
        ImageView imageView = imageRef.get();
        if (null != imageView) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode reads the width and height without allocating pixels.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(localPath, opts);

            int photoWidth = opts.outWidth;
            int photoHeight = opts.outHeight;

            int maxWidth;
            int maxHeight;
            // Landscape photos get the long dimension as width; portrait and square photos get it
            // as height.
            if (photoWidth > photoHeight) {
                maxWidth = (int) getResources().getDimension(R.dimen.snapchat_image_long_side);
                maxHeight = (int) getResources().getDimension(R.dimen.snapchat_image_short_side);
            } else {
                maxWidth = (int) getResources().getDimension(R.dimen.snapchat_image_short_side);
                maxHeight = (int) getResources().getDimension(R.dimen.snapchat_image_long_side);
            }
            // Scale ratio
            opts.inSampleSize = 1;
            // The scale is the larger side divided by its limit. For a 3000×2000 photo and a long
            // side of 600 px, the division gives 5, and BitmapFactory rounds that down to a power
            // of two, 4.
            if (photoWidth > photoHeight) {
                if (photoWidth > maxWidth) {
                    opts.inSampleSize = photoWidth / maxWidth;
                }
            } else {
                if (photoHeight > maxHeight) {
                    opts.inSampleSize = photoHeight / maxHeight;
                }
            }

            opts.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(localPath, opts);
            // Rotation is applied after decoding, from the EXIF orientation stored in the file.
            bitmap = ImageUtil.rotateBitmapByExifOrientation(localPath, bitmap);

            // The view is sized to the full limit box, whatever size the decoded bitmap has.
            imageView.getLayoutParams().width = maxWidth;
            imageView.getLayoutParams().height = maxHeight;

            imageView.setImageBitmap(bitmap);
        }
    }

    public long getMsgRowID() {
        return msgRowId;
    }

    /**
     * Changes only the label; the remainTime field keeps its earlier value.
     */
    public void updateRemainTime(int remainTime) {

        if (null != remainTimeView) {
            remainTimeView.setText(remainTime + "");
        }
    }

    /**
     * Does nothing for non-audio messages, where seekBarRef is never set.
     */
    private void updateSeekBar() {
        if (null != seekBarRef) {
            SeekBar seekBar = seekBarRef.get();
            if (null != seekBar) {
                seekBar.setProgress(playProgress);
            }
        }
    }

    public MediaLoader.OnDownloadListener getCallBack() {
        return downloadListener;
    }

    /**
     * Static accessors used by the listener and runnable classes.
     */
    public static Handler getHandler(SnapChatDialogFragment fragment) {
        return fragment.handler;
    }

    public static MediaPlayer getMediaPlayer(SnapChatDialogFragment fragment) {
        return fragment.mediaPlayer;
    }

    public static void setMediaPlayer(SnapChatDialogFragment fragment, MediaPlayer mediaPlayer) {
        fragment.mediaPlayer = mediaPlayer;
    }

    public static int getProgressInterval(SnapChatDialogFragment fragment) {
        return fragment.progressIntervalMs;
    }

    /**
     * Also moves the seek bar right away, so every progress report is visible.
     */
    public static void setPlayProgress(SnapChatDialogFragment fragment, int playProgress) {
        fragment.playProgress = playProgress;
        fragment.updateSeekBar();
    }

    public static ImageView getImageView(SnapChatDialogFragment fragment) {
        return null != fragment.imageRef ? fragment.imageRef.get() : null;
    }

    public static ProgressBar getProgressBar(SnapChatDialogFragment fragment) {
        return fragment.progressBar;
    }

    public static void showImage(SnapChatDialogFragment fragment, String localPath) {
        fragment.loadImage(localPath);
    }

    public boolean isPlayingMedia() {
        // Reports false when no player exists.
        return null != mediaPlayer ? mediaPlayer.isPlaying() : false;
    }

    private void startPlayback() {
        Log.d(logTag, "playingMedia = ", isPlayingMedia());
        // Does nothing if audio is already playing.
        if (!isPlayingMedia()) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setOnCompletionListener(new SnapChatCompletionListener(this));
            try {
                if (Messages.TYPE_VOICE_NOTE == bodyType) {
                    File file = new File(localPath);
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // If the file cannot be opened, the player is never prepared, isPlaying()
                    // stays false below, and the player is released.
                    if (fis != null) {
                        try {
                            mediaPlayer.setDataSource(fis.getFD());
                        } finally {
                            // The stream can be closed right after setDataSource, because the
                            // player keeps its own reference to the file.
                            fis.close();
                        }
                        mediaPlayer.prepare();
                        mediaPlayer.start();
                    }
                }
                playProgress = 0;
                updateSeekBar();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (mediaPlayer.isPlaying()) {
                // Removing first keeps at most one progress tick pending.
                handler.removeCallbacks(progressRunnable);
                handler.postDelayed(progressRunnable, progressIntervalMs);
            } else {
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private void pausePlayback() {
        if (isPlayingMedia()) {
            mediaPlayer.pause();
            // Records the pause so stopPlayback still releases this player.
            paused = true;
        }
    }

    private void resumePlayback() {
        if (!isPlayingMedia()) {
            mediaPlayer.start();
            paused = false;
        }
    }

    private void stopPlayback() {
        // Only a playing or paused player is released.
        if (isPlayingMedia() || paused) {
            mediaPlayer.stop();
            // The player is stopped, reset and released in that order, then dropped, so the next
            // start builds a new one.
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            paused = false;
            playProgress = 0;
            // Clearing happens first, then the stop runnable is posted to the handler and handed
            // this fragment.
            handler.post(new SnapChatStopRunnable(this));
        }

        if (handler != null) {
            handler.removeCallbacks(progressRunnable);
        }
    }

    /**
     * click event
     * @param v the cliked view
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image:
                stopPlayback();
                startPlayback();
                break;
            case R.id.snapchat_close:
                getDialog().dismiss();
                FragmentActivity activity = getActivity();
                if (activity instanceof ChatActivity) {
                    ChatActivity chatAct = (ChatActivity)activity;
                    chatAct.clearDialogReference();
                }
                break;
            case R.id.play_button:
                if (null != imageRef) {
                    // The icon follows the state before the toggle: a playing clip is about to
                    // pause, so it gets the play icon.
                    int resId = isPlayingMedia() ? R.drawable.btn_voice_play : R.drawable.btn_voice_pause;
                    ImageView playImageView = imageRef.get();
                    if (null != playImageView) {
                        playImageView.setImageResource(resId);
                    }
                }

                if (isPlayingMedia()) {
                    pausePlayback();
                } else {
                    // stopPlayback and startPlayback both reset playProgress to 0, so a positive
                    // value means the clip was paused part-way.
                    if (playProgress > 0) {
                        resumePlayback();
                    } else {
                        startPlayback();
                    }
                }
                break;
            default:
                break;
        }
    }
}
