/*
 * Shows a full-screen camera preview, records a short video with MediaRecorder, then turns that
 * video into a GIF and closes with a result. The camera is opened in onCreate or onResume and
 * released on pause, destroy or surface loss. surfaceChanged and camera switching run
 * startPreview, which fills the shared profile that prepareRecorder later reads, so a preview must
 * have run before recording. The record button toggles on the recording flag: the first click
 * starts RecordTask, and a second click or the duration cap runs convertToGif, which converts on a
 * worker thread and posts the outcome back to the main thread.
 */
package com.dalmemex.client.app.canopy;

import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.canopy.util.CustomTimer;
import com.dalmemex.util.CameraHelper;
import com.dalmemex.util.Log;

import java.io.File;
import java.io.IOException;

@Deprecated
public class GifCaptureActivity extends RequestPermissionActivity implements SurfaceHolder.Callback, View.OnClickListener {
    private static String TAG = GifCaptureActivity.class.getName();
    /**
     * Set true only after mediaRecorder.start() succeeds inside RecordTask; onClick reads it to
     * choose between starting and stopping.
     */
    private boolean recording = false;

    /**
     * Passed to setMaxDuration; when the cap is hit the info listener calls convertToGif, just as
     * a second click would.
     */
    private static int maxDuration = 10 * 1000;//10s
    /**
     * Applied after setProfile, so it takes the place of the profile's own frame rate.
     */
    private static int frameRate = 20;//frame rate
    private ProgressDialog progressDialog;
    private Camera camera;
    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaRecorder mediaRecorder;
    private Button recordButton;
    private RelativeLayout switchCameraButton;
    private String outputPath;
    private Uri videoUri;
    private boolean previewing = false;
    private CustomTimer timer;
    private ProgressBar progressBar;
    /**
     * Passed to Camera.open and flipped between the back and front facing constants by the switch
     * button.
     */
    private int cameraId;
    /**
     * Built in startPreview and read by prepareRecorder; it stays null until a preview has been
     * configured.
     */
    private CamcorderProfile profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Older platforms hide the status bar with a window flag; newer ones use the system UI
        // flag and also hide the action bar.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
        setContentView(R.layout.activity_capture_gif);
        recordButton = findViewById(R.id.btn_record);
        switchCameraButton = findViewById(R.id.btn_switch_camera);
        progressBar = findViewById(R.id.progressBar);
        surfaceView = findViewById(R.id.surface_view);
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        // Push buffers are needed on older platforms for a camera preview surface.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.setKeepScreenOn(true);
        switchCameraButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        cameraId = CameraHelper.setCameraId(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Opened here so the camera exists by the time surfaceCreated attaches the preview
        // display.
        camera = Camera.open(cameraId);
        // The 10 000 ms span matches maxDuration, with 1 000 ms steps.
        timer = new CustomTimer(progressBar, 10 * 1000L, 1000L);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        try {
            // Only attaches the display; the preview itself starts in surfaceChanged.
            camera.setPreviewDisplay(surfaceView.getHolder());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configure preview. Use a compatible size to avoid distortion and start preview.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged");
        startPreview(cameraId);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(TAG, "surfaceDestroyed");
        // The recorder goes first because releaseRecorder calls camera.lock(), which needs the
        // camera not yet nulled by releaseCamera.
        releaseRecorder();
        releaseCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseRecorder();
        releaseCamera();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause nulls the camera, so it is reopened here with the last selected id; the preview
        // restarts through the surface callbacks.
        if (camera == null) {
            camera = Camera.open(cameraId);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseRecorder();
        releaseCamera();
    }

    /**
     * Prepares and starts the recorder off the main thread; a true result means recording has
     * begun.
     */
    class RecordTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return recordInBackground(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRecordFinished(result);

        }

        protected Boolean recordInBackground(Void... params) {
            if (prepareRecorder()) {
                try {
                    mediaRecorder.start();
                    timer.start();
                    recording = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    releaseRecorder();
                    return false;
                }
                // This is reached only when start() succeeded and recording is true.
                return true;
            } else {
                // On a failed prepare the timer is cancelled before the task reports false.
                timer.cancel();
                releaseRecorder();
                return false;
            }
        }

        /**
         * Runs on the main thread: it re-enables the button, and a false result closes the
         * activity.
         */
        protected void onRecordFinished(Boolean result) {
            recordButton.setEnabled(true);
            if (!result) {
                GifCaptureActivity.this.finish();
            }
            // The label tells the user that the next click stops recording.
            setButtonText("Stop");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_switch_camera:
                // Switching stops and releases the current camera, flips the id (back becomes
                // front, anything else becomes back), opens the new camera and reconfigures the
                // preview.
                if (previewing) {
                    camera.stopPreview();
                }
                releaseCamera();
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    cameraId = Camera.CameraInfo.CAMERA_FACING_BACK;
                }
                // the previous camera was released above, so open the newly selected one
                camera = Camera.open(cameraId);
                startPreview(cameraId);
                break;
            case R.id.btn_record:
                // The button stays disabled while RecordTask runs, so a second click cannot start
                // a second recorder before recording is true.
                if (recording) {
                    convertToGif();
                    timer.cancel();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    recordButton.setEnabled(false);
                    new RecordTask().execute(null, null, null);
                }
                break;
        }
    }

    /**
     * Stops and releases the recorder and camera, shows a dialog that cannot be cancelled, then
     * converts on a new thread and reports through a Handler bound to the main looper.
     */
    private void convertToGif() {
        try {
            // MediaRecorder.stop() throws a RuntimeException when no valid data was recorded; it
            // is logged so cleanup still runs.
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop fails when no data has been recorded yet
            Log.d(TAG, "RuntimeException stopping MediaRecorder: " + e.getMessage());
        }
        releaseRecorder();
        camera.lock();
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Converting your video to gif ");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Cleared before the camera is released, so a later click is read as a start.
        recording = false;
        releaseCamera();


        // The source path comes from the same CameraHelper.getOutputMediaFile(MEDIA_TYPE_VIDEO) call
        // used for the recorder's output file.
        setOutputPath(CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO).toString());
        videoUri = Uri.parse(getOutputPath());
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Fixed file name, so each conversion targets the same path in the canopy
                // directory.
                final File file = new File(SharedConsts.DEFAULT_PROFILE_CANOPY_DIRECTORY
                        + File.separator + "0.gif");
                GifMaker maker = new GifMaker(2);
                // Bound to the main looper so the dialog, toast and finish() run on the UI thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override public void run() {
                        Log.v(TAG,
                                "GifMaker started, data source => " + GifCaptureActivity.this.videoUri);
                    }
                });
                final boolean success;
                final long start = System.currentTimeMillis();
                // Blocks this worker thread; integer division later reports whole seconds, so 3
                // 500 ms shows as 3 s.
                success = maker.makeGifFromVideo(GifCaptureActivity.this, videoUri, 0L, 10 * 1000L,
                        200L, file.getAbsolutePath());
                handler.post(new Runnable() {
                    @Override public void run() {
                        if (success) {
                            long end = System.currentTimeMillis();
                            progressDialog.dismiss();
                            Toast.makeText(GifCaptureActivity.this,
                                    "make gif success. time cost: " + (end - start) / 1000 + " s",
                                    Toast.LENGTH_SHORT).show();
                            Log.v(TAG,
                                    "make gif success. File stored at:" + file.getAbsolutePath()
                                            + " cost time:" + (end - start) / 1000 + "s");
                            Intent resultIntent = new Intent();
                            // The caller receives result code 203 with an empty intent.
                            setResult(203, resultIntent);
                            finish();
                        } else {
                            progressDialog.dismiss();
                            Toast.makeText(GifCaptureActivity.this, "failed to make gif",
                                    Toast.LENGTH_SHORT).show();
                            // The camera was released for the conversion, so recording cannot go on.
                            finish();
                        }
                    }
                });
            }
        }.start();
    }

    private void setButtonText(String text) {
        recordButton.setText(text);
    }

    /**
     * The preview size best suited to the view is written into the high-quality profile's frame
     * size and then set as the preview size; previewing becomes true only when no IOException
     * occurs.
     */
    private void startPreview(int cameraId) {
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size previewSize = CameraHelper.getOptimalPreviewSize(parameters.getSupportedPreviewSizes(),
                surfaceView.getWidth(), surfaceView.getHeight());
        profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        profile.videoFrameWidth = previewSize.width;
        profile.videoFrameHeight = previewSize.height;
        parameters.setPreviewSize(profile.videoFrameWidth, profile.videoFrameHeight);
        camera.setParameters(parameters);
        try {
            CameraHelper.setCameraDisplayOrientation(this, cameraId, camera);
            camera.setPreviewDisplay(surfaceView.getHolder());
            camera.startPreview();
            previewing = true;
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
        }
    }

    /**
     * Setup follows MediaRecorder's required order: unlock the camera before setCamera, set the
     * sources before setProfile, then the output and prepare; on a failed prepare it releases
     * itself and returns false.
     */
    private boolean prepareRecorder() {
        mediaRecorder = new MediaRecorder();
        camera.unlock();
        mediaRecorder.setCamera(camera);
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mediaRecorder.setProfile(profile);
        mediaRecorder.setMaxDuration(GifCaptureActivity.maxDuration);
        mediaRecorder.setVideoFrameRate(GifCaptureActivity.frameRate);
        // Requests an output path from CameraHelper for the recording.
        mediaRecorder.setOutputFile(CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO).toString());
        mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
                // Hitting the cap stops the recording and converts it, the same path a second
                // click takes.
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                    convertToGif();
                }
            }
        });
        try {
            CameraHelper.setMediaRecorderOrientation(mediaRecorder);
            // Set after setProfile, so 320×240 replaces the preview-derived size the profile
            // carried.
            mediaRecorder.setVideoSize(320, 240);
            mediaRecorder.prepare();
        } catch (IllegalStateException e) {
            Log.d(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        } catch (IOException e) {
            Log.d(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            return false;
        }
        return true;
    }

    /**
     * Does nothing without a recorder; otherwise it resets and releases it, then relocks the
     * camera so this process can use it again, which requires the camera to still be open.
     */
    private void releaseRecorder() {
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
            camera.lock();
        }
    }

    /**
     * Null-safe, so the several lifecycle callbacks can call it in any order.
     */
    private void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void setOutputPath(String fileOutput) {
        outputPath = fileOutput;
    }

    private String getOutputPath() {
        return outputPath;
    }

    @Override
    public void onRequestPermissionGranted(int requestCode, int requestAction) {

    }

    @Override
    public void onRequestPermissionFailed(int requestCode, int requestAction) {

    }
}
