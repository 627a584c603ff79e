/*
 * Shows a live camera preview in a square container and passes captured bitmaps or exit requests
 * to its Callback. Camera state changes run as messages on one handler. An open message (obj true)
 * opens the camera on a background thread, then re-posts itself so the handler builds the
 * CameraSurfaceView. A close message (obj false) removes the view or releases a camera that has
 * none. onResume asks for the permission and a grant posts the first open; onPause posts a close,
 * and a switch is a close followed by an open.
 */
package com.dalmemex.client.image;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.client.app.MyHandler;
import com.dalmemex.client.app.base.fragment.RequestPermissionFragment;
import com.dalmemex.client.app.wink.CameraSurfaceView;

public class CameraCaptureFragment extends RequestPermissionFragment implements View.OnClickListener, MyHandler.Callback, CameraSurfaceView.Callback {

    public interface Callback {
        public void onCaptureExit();

        public void onImageCaptured(Bitmap bitmap);
    }

    /**
     * Message codes; whatOpenCamera also serves as the permission request code passed to
     * checkPermission.
     */
    private final int whatOpenCamera = 100;
    private final int whatSwitchCamera = 101;
    private final int whatShowError = 110;

    private ViewGroup squareContainer;
    private CameraSurfaceView cameraView;

    private Camera camera;
    private int cameraId;

    private MyHandler handler = new MyHandler(this);

    private Callback callback;

    /**
     * Set once per process by the static block below; the switch button is shown only when both
     * are true.
     */
    private static boolean hasFrontCamera;
    private static boolean hasBackCamera;

    static {
        // A facing other than front or back sets neither flag.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            switch (info.facing) {
                case Camera.CameraInfo.CAMERA_FACING_FRONT:
                    hasFrontCamera = true;
                    break;
                case Camera.CameraInfo.CAMERA_FACING_BACK:
                    hasBackCamera = true;
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_camera_capture, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        squareContainer = (ViewGroup) view.findViewById(R.id.square_view);

        view.findViewById(R.id.close_camera).setOnClickListener(this);
        view.findViewById(R.id.img_capture).setOnClickListener(this);

        View switchCameraBtn = view.findViewById(R.id.switch_camera);
        if (hasFrontCamera && hasBackCamera) {
            switchCameraBtn.setOnClickListener(this);
            switchCameraBtn.setVisibility(View.VISIBLE);
        } else {
            switchCameraBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Request code 0 is what the grant and failure handlers check before acting.
        checkPermission(whatOpenCamera, 0);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Drops any queued open or switch so the close posted here cannot be followed by a stale
        // open after pause.
        handler.removeMessages(whatOpenCamera);
        handler.removeMessages(whatSwitchCamera);
        Message.obtain(handler, whatOpenCamera, false).sendToTarget();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_camera:
                // Disabled so repeated taps cannot send a second exit.
                v.setEnabled(false);
                notifyCaptureExit();
                break;
            case R.id.switch_camera:
                handler.removeMessages(whatSwitchCamera);
                // Targets the opposite of cameraId, passed as the index in arg1; clearing pending
                // switches and delaying 200 ms turns a burst of taps into one switch.
                Message msg = Message.obtain(null, whatSwitchCamera, cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT, 0);
                handler.sendMessageDelayed(msg, 200);
                break;
            case R.id.img_capture:
                if (cameraView != null) {
                    cameraView.takePicture();
                }
                break;

        }
    }

    @Override
    public void onCameraPreviewStart(boolean front) {

    }

    @Override
    public void onCameraPreviewStop() {

    }

    @Override
    public void onPictureTaken(Bitmap bitmap) {

        // Without a callback the bitmap is dropped.
        if (callback != null) {
            callback.onImageCaptured(bitmap);
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case whatSwitchCamera:
                int cameraIndex = msg.arg1;
                // Close is queued before open, so the old camera and view are gone before the new
                // camera opens.
                Message.obtain(handler, whatOpenCamera, false).sendToTarget();
                Message.obtain(handler, whatOpenCamera, cameraIndex, 0, true).sendToTarget();
                break;
            case whatOpenCamera:
                // obj is true to open and false to close. arg1 is the camera index when opening. An
                // open that arrives after onPause, from a thread still opening then, closes instead.
                final boolean open = (boolean) msg.obj && isResumed();
                final int requestedCameraIndex = msg.arg1;
                if (open) {
                    if (camera == null) {
                        // Clears every queued open or close, so nothing posted earlier runs
                        // against the camera being opened.
                        handler.removeMessages(whatOpenCamera);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    camera = Camera.open(requestedCameraIndex);
                                    // Re-posting with camera now set takes the branch below, which
                                    // builds the view on the handler's thread.
                                    Message.obtain(handler, whatOpenCamera, requestedCameraIndex, 0, true).sendToTarget();
                                } catch (Exception e) {
                                    Context context = getContext();
                                    if (context != null) {
                                        String errorMessage;
                                        // With a front camera reported, the exception's own text
                                        // is shown; otherwise the no-front-camera string is shown.
                                        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                                            errorMessage = e.getLocalizedMessage();
                                        } else {
                                            errorMessage = getString(R.string.no_front_camera_message);
                                        }
                                        Message.obtain(handler, whatShowError, errorMessage).sendToTarget();
                                    }
                                }
                            }
                        }).start();
                    } else if (cameraView == null) {
                        cameraId = requestedCameraIndex;
                        // Sized from the container's current width and height plus 600 by 600;
                        // index 0 places the view beneath the container's other children.
                        cameraView = new CameraSurfaceView(getContext(), camera, requestedCameraIndex, squareContainer.getWidth(), squareContainer.getHeight(),600,600);
                        cameraView.setCallback(this);
                        if (squareContainer != null) {
                            squareContainer.addView(cameraView, 0);
                        }
                    }
                } else {
                    if (cameraView != null) {
                        cameraView.setVisibility(View.INVISIBLE);
                        if (squareContainer != null) {
                            squareContainer.removeView(cameraView);
                        }
                        cameraView = null;
                    } else if (camera != null) {
                        // A camera that no view has taken yet is released here; a view releases
                        // its own when its surface goes.
                        camera.release();
                    }
                    // Cleared in both branches, so the next open creates a new camera.
                    camera = null;
                }
                break;
            case whatShowError:
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionGranted(int permissionRequestCode, int requestCode) {
        switch (permissionRequestCode) {
            case whatOpenCamera:
                // Prefers the front camera when both exist; with no camera at all nothing opens.
                if (requestCode == 0 && (hasFrontCamera || hasBackCamera)) {
                    int id = hasFrontCamera ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
                    Message.obtain(handler, whatOpenCamera, id, 0, true).sendToTarget();
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionFailed(int permissionRequestCode, int requestCode) {
        switch (permissionRequestCode) {
            case whatOpenCamera:
                if (requestCode == 0) {
                    // A denied permission ends capture through the same path as the close button.
                    notifyCaptureExit();
                }
                break;
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    private void notifyCaptureExit() {
        if (callback != null) {
            callback.onCaptureExit();
        }
    }
}
