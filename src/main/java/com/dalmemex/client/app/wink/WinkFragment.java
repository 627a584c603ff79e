/*
 * Runs a front-camera capture screen: once the camera permission is granted, a background thread
 * opens the front camera, and the preview view is added to the wink area. The send button either
 * takes a picture or, when text is not ready, briefly shows a hint overlay. Camera start/stop,
 * text-ready changes, hint visibility and errors are all sent as messages to one handler, so view
 * and camera changes happen in handleMessage in the order they were queued. The host learns of
 * start, preview, captured bitmap and exit through Callback. A downward fling, the close button, a
 * denied permission, onPause or a finished capture all queue the same camera-stop message.
 */
package com.dalmemex.client.app.wink;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.client.app.base.fragment.RequestPermissionFragment;
import com.dalmemex.client.widget.ViewUtils;
import com.dalmemex.util.Log;

public class WinkFragment extends RequestPermissionFragment implements View.OnClickListener, View.OnTouchListener, MyHandler.Callback {

    public static final String TAG = WinkFragment.class.getSimpleName();

    private Callback callback;

    private ViewGroup winkArea;
    private TextView descriptionText;
    private TextView descriptionOverlay;
    private CameraSurfaceView cameraView;
    private Camera camera;
    /**
     * Set on the main thread before the opener thread starts and cleared in that thread's finally
     * block; volatile so the main thread sees the clear and never starts a second open while one
     * is running.
     */
    private volatile boolean cameraOpening;
    /**
     * Starts from the "text_ready" argument; updateTextReady overwrites it only after the
     * description and send button have been changed to match.
     */
    private boolean textReady;
    /**
     * False until updateTextReady first applies the UI, which lets that first call run even when
     * the requested value equals the current one.
     */
    private boolean textUpdated;
    private View whiteLayer;
    private Animation shutterAnimation;
    private GestureDetectorCompat gestureDetector;
    private View sendButton;
    private View sendBackground;

    /**
     * The obj of each message is a Boolean for MSG_DESCRIPTION, MSG_CAMERA and MSG_TEXT_READY, and
     * a String for MSG_ERROR; handleMessage casts it accordingly.
     */
    private final int MSG_DESCRIPTION = 0;
    private final int MSG_CAMERA = 1;
    private final int MSG_TEXT_READY = 2;
    private final int MSG_ERROR = 10;

    /**
     * The background opener thread, camera callbacks and public setters never touch views
     * directly; they post here and handleMessage does the work.
     */
    private MyHandler handler = new MyHandler(this);

    public static WinkFragment newInstance(boolean textReady) {
        Bundle args = new Bundle();
        // Kept in the arguments so the flag survives fragment recreation; onViewCreated reads it
        // back with false as the default.
        args.putBoolean("text_ready", textReady);
        WinkFragment fragment = new WinkFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public WinkFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wink, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        if (args != null) {
            textReady = args.getBoolean("text_ready", false);
        }

        // The root gets the touch listener; onTouch only feeds the fling detector when the touched
        // view's id is R.id.root.
        view.setOnTouchListener(this);
        winkArea = (ViewGroup) view.findViewById(R.id.wink_area);
        view.findViewById(R.id.btn_close).setOnClickListener(this);
        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);

        // View elevation exists only from API 21, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            sendButton.setElevation(ViewUtils.dpToPx(getContext(), 10));
        }

        descriptionText = (TextView) view.findViewById(R.id.description);
        descriptionOverlay = (TextView) view.findViewById(R.id.description_overlay);
        whiteLayer = view.findViewById(R.id.white_layer);
        sendBackground = view.findViewById(R.id.bg_send);

        shutterAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.wink_shutter);

        gestureDetector = new GestureDetectorCompat(getContext(), new SwipeDownListener());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Posts through setTextReady rather than changing views here; on the first resume
        // textUpdated is still false, so the UI is applied even though the value is unchanged.
        setTextReady(textReady);

        // The request code and index 0 must match the checks in onRequestPermissionGranted and
        // onRequestPermissionFailed.
        checkPermission(RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO, 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops any camera start or stop still queued, so the stop posted next is the last camera
        // message handled.
        handler.removeMessages(MSG_CAMERA);
        Message.obtain(handler, MSG_CAMERA, false).sendToTarget();
    }

    @Override
    public void onRequestPermissionGranted(int type, int index) {
        switch (type) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:

                if (index == 0) {
                    // Skips the open if one is in flight or a camera is already held, so repeated
                    // grants on later resumes do not open it twice.
                    if (!cameraOpening && camera == null) {
                        handler.removeMessages(MSG_CAMERA);
                        cameraOpening = true;
                        // Captured here so the thread never calls getContext(), which returns null
                        // once the fragment is detached.
                        final Context context = getContext();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Opened off the main thread because Camera.open can block;
                                    // the field is written here and then read by handleMessage
                                    // when the start message arrives.
                                    camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
                                    // arg1 = 1 becomes cameraId in handleMessage, and obj true
                                    // selects the start branch.
                                    Message.obtain(handler, MSG_CAMERA, 1, 0, true).sendToTarget();
                                } catch (Exception e) {
                                    String message;

                                    // With a front camera present, the exception's own text is
                                    // shown; without one, a fixed message explains why the open
                                    // failed.
                                    if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                                        message = e.getLocalizedMessage();
                                    } else {
                                        message = context.getString(R.string.no_front_camera_message);
                                    }

                                    Message.obtain(handler, MSG_ERROR, message).sendToTarget();
                                } finally {
                                    // Cleared on success and failure alike, so a later grant can
                                    // try again after an error.
                                    cameraOpening = false;
                                }
                            }
                        }).start();
                    }

                    // Called on every grant with index 0, even when the camera was already open
                    // and no new thread started.
                    if (callback != null) {
                        callback.onWinkStart();
                    }
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int type, int index) {
        switch (type) {
            case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:

                if (index == 0) {
                    exitWink();
                }

                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_close:

                // Disabled so repeated taps cannot queue further exits.
                v.setEnabled(false);
                exitWink();

                break;
            case R.id.btn_send:

                if (textReady) {
                    // Only when a preview exists and takePicture reports it started: send is
                    // disabled so a second tap cannot fire another shot, and the white layer
                    // flashes with the shutter animation.
                    if (cameraView != null && cameraView.takePicture()) {
                        v.setEnabled(false);

                        whiteLayer.setAlpha(1);
                        whiteLayer.startAnimation(shutterAnimation);
                    }
                } else {
                    // Shows the hint now and hides it 3000 ms later; removing pending messages
                    // first makes each tap restart the full 3 s window. Handler.sendMessageDelayed
                    // sets the message target, so the null target from obtain is filled in.
                    handler.removeMessages(MSG_DESCRIPTION);
                    Message.obtain(handler, MSG_DESCRIPTION, true).sendToTarget();
                    handler.sendMessageDelayed(Message.obtain(null, MSG_DESCRIPTION, false), 3000);
                }

                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean consumed;

        switch (v.getId()) {
            case R.id.root:

                gestureDetector.onTouchEvent(event);
                // Returning true keeps the gesture coming to this view from ACTION_DOWN onward,
                // which the detector needs in order to recognise a fling.
                consumed = true;

                break;

            default:
                consumed = false;
        }

        return consumed;
    }

    @Override
    public void handleMessage(Message msg) {
        // Every message is dropped while the fragment is not attached to an activity.
        if (getActivity() != null && isAdded()) {
            switch (msg.what) {
                case MSG_DESCRIPTION:

                    boolean show = (boolean) msg.obj;

                    if (descriptionOverlay != null) {
                        descriptionOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
                    }

                    break;

                case MSG_CAMERA:

                    boolean start = (boolean) msg.obj;
                    int cameraId = msg.arg1;

                    if (start) {
                        if (cameraView == null) {
                            // Created at most once per open; the preview is sized from the wink
                            // area's current width and height, with 600 by 600 passed as the last
                            // two arguments.
                            cameraView = new CameraSurfaceView(getContext(), camera, cameraId,
                                    winkArea.getWidth(), winkArea.getHeight(),
                                    600, 600);
                            cameraView.setCallback(cameraCallback);

                            // -- add camera preview
                            if (winkArea != null) {
                                // Index 0 puts the preview beneath the area's other children.
                                winkArea.addView(cameraView, 0);
                            }
                        }

                        if (callback != null) {
                            callback.onWinkPreview();
                        }

                    } else {
                        // With no preview built yet, the opened camera has no view holding it, so
                        // it is released here.
                        if (cameraView == null && camera != null) {
                            camera.release();
                        }

                        if (cameraView != null) {
                            cameraView.setVisibility(View.INVISIBLE);

                            if (winkArea != null) {
                                winkArea.removeView(cameraView);
                            }

                            cameraView = null;
                        }

                        // Cleared in every stop so the next permission grant passes the camera ==
                        // null check and reopens.
                        camera = null;
                    }

                    break;

                case MSG_TEXT_READY:

                    updateTextReady((boolean) msg.obj);

                    break;

                case MSG_ERROR:

                    Toast.makeText(getContext(), (String) msg.obj, Toast.LENGTH_SHORT).show();

                    break;
            }
        }
    }

    /**
     * Calls arrive in this order in a normal run: onWinkStart after the permission grant,
     * onWinkPreview when the preview is added, onWinkMessageReady with the captured bitmap, and
     * onWinkExit when the preview reports it stopped.
     */
    public interface Callback {
        void onWinkMessageReady(Bitmap bitmap);

        void onWinkPreview();

        void onWinkStart();

        void onWinkExit();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void setTextReady(boolean textReady) {
        // Removing pending messages first means only the latest value of a burst of calls is
        // applied.
        handler.removeMessages(MSG_TEXT_READY);
        Message.obtain(handler, MSG_TEXT_READY, textReady).sendToTarget();
    }

    private void updateTextReady(boolean textReady) {
        // Runs on the first update while added, or whenever the value flips; e.g. stored false and
        // new true gives false ^ true = true, so it runs, while a repeat of true after the first
        // update is ignored.
        if ((isAdded() && !textUpdated) || this.textReady ^ textReady) {
            textUpdated = true;

            descriptionText.setText(textReady ?
                    R.string.new_wink_description_ready :
                    R.string.new_wink_description_no_text);

            if (textReady) {
                revealSendButton();
            } else {
                hideSendButton();
            }

            if (textReady) {
                // Once text is ready the hint is hidden at once, cancelling any pending delayed
                // hide.
                handler.removeMessages(MSG_DESCRIPTION);
                Message.obtain(handler, MSG_DESCRIPTION, false).sendToTarget();
            }

            this.textReady = textReady;
        }
    }

    public void exitWink() {
        // Only queues the stop; onWinkExit reaches the host later, from the preview's
        // onCameraPreviewStop.
        handler.removeMessages(MSG_CAMERA);
        Message.obtain(handler, MSG_CAMERA, false).sendToTarget();
    }

    private final CameraSurfaceView.Callback cameraCallback = new CameraSurfaceView.Callback() {
        @Override
        public void onCameraPreviewStart(boolean success) {
            Log.d(TAG, "onCameraPreviewStart() " + success);
        }

        @Override
        public void onCameraPreviewStop() {
            Log.d(TAG, "onCameraPreviewStop()");

            if (callback != null) {
                callback.onWinkExit();
            }
        }

        @Override
        public void onPictureTaken(final Bitmap bitmap) {
            Log.d(TAG, "onPictureTaken() bitmap=" + bitmap);

            // Posted before exitWink queues its stop message, so the handler delivers the bitmap
            // to the host before the preview is torn down.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onWinkMessageReady(bitmap);
                    }
                }
            });

            exitWink();
        }
    };

    class SwipeDownListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Screen y grows downward, so a positive vertical velocity means a downward fling;
            // upward flings are consumed without effect.
            if (velocityY > 0) {
                exitWink();
            }

            return true;
        }
    }

    private void revealSendButton() {
        int cx = sendBackground.getWidth() / 2;
        int cy = sendBackground.getHeight() / 2;
        // Half the diagonal reaches the corners from the centre; a 100 by 60 view gives cx 50, cy
        // 30 and radius about 58.3.
        float radius = (float) Math.hypot(cx, cy);

        Animator animator;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            animator = android.view.ViewAnimationUtils.createCircularReveal(sendBackground, cx, cy, 0, radius);
        } else {
            // Below API 21 the platform circular reveal does not exist, so the io.codetail
            // backport builds the same animator.
            animator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(sendBackground, cx, cy, 0, radius);
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // After the circle fully grows, the button takes the send drawable and the
                // background layer becomes transparent.
                sendButton.setBackgroundResource(R.drawable.btn_send_wink);
                sendBackground.setBackgroundResource(R.color.transparent);
            }
        });

        sendBackground.setVisibility(View.VISIBLE);
        animator.start();
    }

    private void hideSendButton() {
        int cx = sendBackground.getWidth() / 2;
        int cy = sendBackground.getHeight() / 2;
        float radius = (float) Math.hypot(cx, cy);

        Animator animator;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The same circle run in reverse, shrinking from the half diagonal to zero.
            animator = android.view.ViewAnimationUtils.createCircularReveal(sendBackground, cx, cy, radius, 0);
        } else {
            animator = io.codetail.animation.ViewAnimationUtils.createCircularReveal(sendBackground, cx, cy, radius, 0);
        }

        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);

                if (sendBackground != null) {
                    // Drawables are swapped when the shrink starts, so the shrinking circle shows
                    // the enabled look while the button shows its normal one.
                    sendBackground.setBackgroundResource(R.drawable.btn_send_wink_enabled);
                }

                if (sendButton != null) {
                    sendButton.setBackgroundResource(R.drawable.btn_send_wink_normal);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                if (sendBackground != null) {
                    // Hidden at the end so the collapsed layer no longer shows; revealSendButton
                    // makes it visible again.
                    sendBackground.setVisibility(View.INVISIBLE);
                }
            }
        });

        animator.start();
    }
}
