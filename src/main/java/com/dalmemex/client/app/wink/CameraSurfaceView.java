/*
 * Shows a live preview from an already opened camera and captures square photos from it. The
 * constructor sets focus mode, picture size, preview size, rotation and JPEG quality. It also
 * computes the aspect ratio that onMeasure uses to size the view. The SurfaceHolder callbacks
 * follow the surface lifecycle: surfaceCreated attaches the preview display, surfaceChanged starts
 * the preview and marks it ready after a delay, and surfaceDestroyed stops and releases the
 * camera. takePicture either captures directly or runs autofocus first. The JPEG bytes are then
 * decoded, rotated, mirrored when needed and cropped to a square on a background task. The result
 * goes to Callback.onPictureTaken on the main thread.
 */
package com.dalmemex.client.app.wink;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dalmemex.util.CameraHelper;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.util.List;

public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    private final String tag = CameraSurfaceView.class.getSimpleName();
    /**
     * The view owns this camera: it is released and set to null when attaching the preview fails
     * or the surface is destroyed. Once it is null, surfaceChanged and takePicture do nothing.
     */
    private Camera camera;

    private SurfaceHolder holder;
    private Callback callback;
    private int cameraId;

    /**
     * Width-to-height ratio of the preview as drawn, with the sides swapped for 90 and 270 degree
     * sensors; onMeasure uses it only when positive.
     */
    private float aspectRatio;
    /**
     * Set true half a second after each preview start by a separate thread and cleared on surface
     * destruction; takePicture refuses to capture until it is true.
     */
    private boolean previewReady;
    /**
     * True when one of the three preferred focus modes was applied; it decides whether takePicture
     * captures directly or runs autoFocus first.
     */
    private boolean focusModeSupported;

    /**
     * Receives preview start success or failure, preview stop, and the captured square bitmap,
     * which is null when capture or decoding fails.
     */
    public interface Callback {
        void onCameraPreviewStart(boolean success);

        void onCameraPreviewStop();

        void onPictureTaken(Bitmap bitmap);
    }

    public CameraSurfaceView(Context context, Camera camera, int cameraId, int pictureWidth, int pictureHeight,
                             int widthPx, int heightPx) {
        super(context);
        this.camera = camera;
        this.cameraId = cameraId;

        // Install a surface holder to receive surface state events:
        holder = getHolder();
        holder.addCallback(this);

        // Keep screen on, for viewfinder mode:
        setKeepScreenOn(true);

        CameraHelper.setCameraDisplayOrientation(context, cameraId, camera);

        // All changes go into this one Parameters object and are applied together by the single
        // setParameters call below.
        final Camera.Parameters parameters = camera.getParameters();

        // Set auto-focus mode:
        final String[] focusModes = new String[]{Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, Camera
                .Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, Camera.Parameters.FOCUS_MODE_AUTO};
        // Modes are tried in preference order: continuous picture, then continuous video, then
        // auto. The first supported one wins; if none is supported, the camera's default stays and
        // focusModeSupported remains false.
        for (String focusMode : focusModes) {
            if (camera.getParameters().getSupportedFocusModes().contains(focusMode)) {
                parameters.setFocusMode(focusMode);
                focusModeSupported = true;
                break;
            }
        }
        Log.d(tag, "Auto focus: " + parameters.getFocusMode());
        List<Camera.Size> previewSources = camera.getParameters().getSupportedPreviewSizes();
        List<Camera.Size> pictureSources = camera.getParameters().getSupportedPictureSizes();
        // When the camera reports no picture sizes, the preview sizes are used as candidates
        // instead.
        if (pictureSources == null) {
            pictureSources = previewSources;
        }

        // Get the best default picture size:
        if (widthPx == heightPx) {
            // A square target is widened to 16:9, e.g. 1080x1080 becomes 1920x1080.
            widthPx = (int) (heightPx * 16f / 9f);
        } else if (widthPx < heightPx) {
            // A portrait target is swapped so the wider side comes first, e.g. 1080x1920 becomes
            // 1920x1080.
            final int t = widthPx;
            widthPx = heightPx;
            heightPx = t;
        }
        final Camera.Size pictureSize = CameraHelper.getOptimalPreviewSize(pictureSources, widthPx,
                heightPx);
        parameters.setPictureSize(pictureSize.width, pictureSize.height);
        Log.d(tag, "Picture size: " + pictureSize.width + "x" + pictureSize.height);

        // Get the best default preview size:
        final int optimalWidth = pictureWidth < widthPx ? widthPx : pictureWidth;
        // The preview width above is the larger of pictureWidth and the landscape width, and the
        // height keeps the chosen picture's proportions: with width 1920 and a 4000x3000 picture,
        // the request is 1920x1440.
        final int optimalHeight = (int) (optimalWidth * (float) pictureSize.height / pictureSize.width);
        final Camera.Size previewSize = CameraHelper.getOptimalPreviewSize(previewSources, optimalWidth,
                optimalHeight);
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        Log.d(tag, "Preview size: " + previewSize.width + "x" + previewSize.height);

        // Set the rotation degree:
        final Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        Log.d(tag, "Rotation: " + info.orientation);
        // The sensor orientation is passed as the JPEG rotation, and processImage later reads it
        // back from the JPEG.
        parameters.setRotation(info.orientation);

        // Set the quality to maximum:
        parameters.setJpegQuality(100);

        camera.setParameters(parameters);

        // With a 90 or 270 degree sensor the preview appears rotated, so a 1920x1080 preview gives
        // a ratio of 1080/1920 = 0.5625; other angles give 1920/1080.
        switch (info.orientation) {
            case 90:
            case 270:
                aspectRatio = (float) previewSize.height / previewSize.width;
                break;

            default:
                aspectRatio = (float) previewSize.width / previewSize.height;
                break;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(tag, "surfaceCreated()");

        try {
            camera.setPreviewDisplay(holder);

        } catch (IOException | RuntimeException e) {
            // On failure the camera is released and nulled here, so later surfaceChanged and
            // takePicture calls do nothing, and the callback hears false.
            Log.d(tag, "Error setting camera preview: " + e.getMessage());
            camera.release();
            camera = null;

            if (callback != null) {
                callback.onCameraPreviewStart(false);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(tag, "surfaceDestroyed()");
        // Unregistering stops further surface events after destruction.
        getHolder().removeCallback(this);

        if (callback != null) {
            callback.onCameraPreviewStop();
        }

        if (camera != null) {
            previewReady = false;
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(tag, "surfaceChanged() " + w + "x" + h);

        if (holder.getSurface() == null || camera == null) {
            // Preview surface or camera does not exist
            return;
        }

        // The preview is restarted on every surface change, including the first one after
        // creation.
        camera.startPreview();

        // Capture is allowed only after a half-second delay. Because success is reported right
        // away, takePicture can still return false during that first half second.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                    previewReady = true;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        if (callback != null) {
            callback.onCameraPreviewStart(true);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (aspectRatio > 0) {
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int width = MeasureSpec.getSize(widthMeasureSpec);

            // Example: ratio 0.5625 with a 1080x1600 spec gives 1080 > 900, so height becomes
            // (int)(1080 / 0.5625 + 0.5) = 1920. The view fills the width and overflows the given
            // height.
            if (width > height * aspectRatio) {
                // The specified width is wider than the ratio allows: grow the height to match it
                height = (int) (width / aspectRatio + 0.5f);

            } else {
                // Otherwise grow the width to match the specified height
                width = (int) (height * aspectRatio + 0.5f);
            }

            setMeasuredDimension(width, height);

        } else {
            // Without a positive ratio, normal measuring applies.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * Returns true only when a capture was requested; the bitmap arrives later through
     * Callback.onPictureTaken. It returns false with no surface, no camera, a preview that is not
     * ready, or an exception from the camera.
     */
    public boolean takePicture() {
        if (holder.getSurface() == null || camera == null || !previewReady) {
            return false;
        }

        try {
            if (focusModeSupported) {
                camera.takePicture(null, null, pictureCallback);
            } else {
                // Without one of the preferred focus modes, autoFocus runs first and its callback
                // performs the capture.
                camera.autoFocus(autoFocusCallback);
            }

            return true;

        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                Log.d(tag, "onAutoFocus() success=" + success);
                // The capture runs whether focusing succeeded or not. If it throws, the callback
                // receives null so the caller is not left waiting.
                camera.takePicture(null, null, pictureCallback);

            } catch (RuntimeException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onPictureTaken(null);
                }
            }
        }
    };

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding and rotating run on an AsyncTask background thread, and onPostExecute
            // delivers the result on the main thread.
            new PictureProcessTask().execute(data);
        }
    };

    class PictureProcessTask extends AsyncTask<byte[], Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(byte[]... jpegs) {
            return processImage(jpegs);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            notifyPictureTaken(bitmap);
        }

        /**
         * Decodes the first JPEG, then rotates and crops it using the orientation read by
         * Exif.getOrientation. It returns null when decoding fails. The full decoded bitmap is
         * recycled unless createBitmap handed back that same instance.
         */
        protected Bitmap processImage(byte[]... jpegs) {
            final long st = System.currentTimeMillis();
            final byte[] jpeg = jpegs[0];

            final Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, new BitmapFactory.Options());
            Bitmap bitmap = null;

            if (decoded != null) {
                final int orientation = Exif.getOrientation(jpeg);
                bitmap = rotateAndCropSquare(decoded, orientation);
            }

            final long elapsed = System.currentTimeMillis() - st;
            Log.d(tag, "Process elapsed: " + elapsed / 1000.0f + "s");
            if (decoded != bitmap) {
                ImageUtil.recycleBitmap(decoded);
            }
            return bitmap;
        }

        /**
         * Runs on the main thread from onPostExecute and also forwards a null result.
         */
        protected void notifyPictureTaken(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (callback != null) {
                callback.onPictureTaken(bitmap);
            }
        }

        /**
         * The square's side is the shorter edge and is normally cut from the left. For orientation
         * 270 it is cut from the right: a 4000x3000 image gives side 3000 and x = 1000. Rotation,
         * plus a horizontal mirror when cameraId equals CAMERA_FACING_FRONT, is applied to that
         * cropped region, with filtering on.
         */
        private Bitmap rotateAndCropSquare(Bitmap bitmap, int orientation) {
            final Matrix matrix = new Matrix();

            // Rotate the picture if necessary:
            matrix.postRotate(orientation);

            // Flip the picture if using front-facing camera:
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                matrix.postScale(-1.0f, 1.0f);
            }

            final int dimension = Math.min(bitmap.getWidth(), bitmap.getHeight());
            int x = 0;
            int y = 0;

            switch (orientation) {
                case 270:
                    x = bitmap.getWidth() - dimension;
                    break;

                default:
                    break;
            }

            Log.d(tag, "Orientation: " + orientation + " Size: " + bitmap.getWidth() + "x" + bitmap.getHeight() + " -> " +
                    dimension + "x" + dimension);

            return Bitmap.createBitmap(bitmap, x, y, dimension, dimension, matrix, true);
        }
    }
}
