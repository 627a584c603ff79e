package com.dalmemex.client.app.canopy;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.media.CameraProfile;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;

import com.dalmemex.R;
import com.dalmemex.client.app.base.BaseActivity;
import com.dalmemex.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Records a video with the legacy Camera and MediaRecorder APIs. It reads EXTRA_SPECS {width,
 * height, max duration in ms} and the EXTRA_OUTPUT path. The file Uri is returned as RESULT_OK
 * data.
 */
public class CameraActivity extends BaseActivity implements OnClickListener {
	private final String logTag = getClass().getSimpleName();
	public final static String EXTRA_OUTPUT = "output";
	public final static String EXTRA_SPECS = "specs";
	/**
	 * requested video width
	 */
	private int requestedWidth;
	/**
	 * requested video height
	 */
	private int requestedHeight;
	/**
	 * max duration
	 */
	private int maxDuration;
	/**
	 * output file path
	 */
	private String outputPath;
	/**
	 * {@link Camera}
	 */
	private Camera camera;
	/**
	 * {@link CameraPreview}
	 */
	private CameraPreview preview;
	/**
	 * {@link MediaRecorder}
	 */
	private MediaRecorder recorder;
	/**
	 * is recording video
	 */
	private boolean recording;
	/**
	 * start recording time
	 */
	private long recordStartTime;
	/**
	 * orientation
	 */
	private int orientation;
	/**
	 * {@link AutoFocusListener}
	 */
	private AutoFocusListener autoFocusListener;
	/**
	 * is focusing
	 */
	private boolean focusing;
	/**
	 * sensor manager
	 */
	private SensorManager sensorManager;
	/**
	 * sensor listener
	 */
	private SensorListener sensorListener;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.camcorder_shutter:
			// The second shutter tap stops recording and ends the activity with the result.
			if (recording) {
				stopRecord();
				finishWithResult();
			} else {
				startRecord();
			}
			break;

		case R.id.camera_preview_lay:
			// Taps are ignored while a sensor-triggered focus is pending. AutoFocusListener clears
			// the flag.
			if (!focusing) {
				autoFocus(autoFocusListener);
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);
		setTitle(R.string.ready_to_record);

		// decode intent
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// Specs are used only when exactly three values are given. Otherwise width, height and
			// duration stay 0. A size of 0 selects the smallest size. MediaRecorder treats a max
			// duration of 0 as no limit.
			int specs[] = bundle.getIntArray(EXTRA_SPECS);
			if (specs != null && specs.length == 3) {
				requestedWidth = specs[0];
				requestedHeight = specs[1];
				maxDuration = specs[2];
			}
			outputPath = bundle.getString(EXTRA_OUTPUT);
		}

		// create sensor listener
		sensorListener = new SensorListener();

		// get sensor manager
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Cleared first so the info listener no longer stops a recorder that is being released.
		recording = false;
		// Unregistered so motion can no longer call autoFocus on a released camera.
		sensorManager.unregisterListener(sensorListener);
		// Must run before releaseCamera, because releaseRecorder calls camera.lock() on the
		// still-open camera.
		releaseRecorder();
		releaseCamera();
		// The old preview is removed because onResume adds a new one around a freshly opened
		// camera.
		removeCameraPreview();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The camera is reopened on every resume, since onPause always releases it.
		openCameraPreview();
	}

	/**
	 * open camera and show preview
	 */
	private void openCameraPreview() {
		if (hasCameraFeature(this)) {
			camera = getCameraInstance();
			if (camera != null) {
				// The preview configures the camera only once its surface exists, in
				// surfaceCreated.
				preview = new CameraPreview(this, camera);
				ViewGroup group = (ViewGroup) findViewById(R.id.camera_preview_lay);
				if (group != null) {
					group.addView(preview);
				}
			} else {
				Log.d(logTag, "Camera is already in use!");
			}
		}
	}

	/**
	 * remove preview
	 */
	private void removeCameraPreview() {
		ViewGroup group = (ViewGroup) findViewById(R.id.camera_preview_lay);
		if (group != null) {
			group.removeView(preview);
		}
	}

	/**
	 * has camera
	 * @param context
	 * @return
	 */
    private boolean hasCameraFeature(Context context) {
        return context.getPackageManager(). hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }
    
    /**
     * get camera instance
     * @return
     */
    public static Camera getCameraInstance(){  
        Camera c = null;  
        try {  
            c = Camera.open(); 
        } catch (Exception e){  
        }  
        return c;
    }
    
    /**
     * prepare recorder
     * @return
     */
    private boolean prepareRecorder() {
		// find preview size
		List<Size> sizes = camera.getParameters().getSupportedVideoSizes();
		// getSupportedVideoSizes returns null when video uses the preview sizes.
		if (sizes == null) {
			sizes = camera.getParameters().getSupportedPreviewSizes();
		}
		// Sizes are sorted by area, smallest first. The first size whose width or height reaches
		// the request wins. For a request of 640x480 with 320x240, 720x480 and 1280x720 available,
		// 720x480 is chosen.
		Collections.sort(sizes, new Comparator<Size>() {
			@Override
			public int compare(Size lhs, Size rhs) {
				return compareSizes(lhs, rhs);
			}

			public int compareSizes(Size lhs, Size rhs) {
				Integer lArea = Integer.valueOf(lhs.width * lhs.height);
				Integer rArea = Integer.valueOf(rhs.width * rhs.height);
				return lArea.compareTo(rArea);
			}
		});
		// falls back to the smallest size when none is large enough
		Size selectedSize = sizes.get(0);
		for (Size size : sizes) {
			if (size.width >= requestedWidth || size.height >= requestedHeight) {
				selectedSize = size;
				Log.d(logTag, "size: " + size.width + "x" + size.height);
				break;
			}
		}

		recorder = new MediaRecorder();
		
		// MediaRecorder can take the camera only after it is unlocked. releaseRecorder locks it
		// again.
		camera.stopPreview();
		camera.unlock();

		// MediaRecorder needs this order: the sources, then setProfile (output format and
		// encoders), then the file and size, then prepare.
		recorder.setCamera(camera);
		recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        
		// The low-quality profile supplies the format, encoders, frame rate and bit rate.
		// setVideoSize below replaces its frame size.
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
        recorder.setProfile(profile);
        recorder.setOutputFile(outputPath);
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
        // 90 in portrait and 0 in landscape, as set in surfaceCreated. It is only a playback hint
        // stored in the file.
        recorder.setOrientationHint(orientation);
        recorder.setVideoSize(selectedSize.width, selectedSize.height);
        // In milliseconds. For example, 15000 is logged below as 15.0s.
        recorder.setMaxDuration(maxDuration);
        
        recorder.setOnInfoListener(new OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// Any of these events ends the activity the same way as a second shutter tap.
				switch (what) {
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
				case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
				case MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN:
					if (recording) {
						stopRecord();
						finishWithResult();
					}
					break;
				}
			}
        });
        
        Log.d(logTag, "Camcorder: " + requestedWidth + "x" + requestedHeight + " " + profile.videoFrameRate + "fps" + " duration=" + (float)maxDuration / 1000 + "s");

		// Try preparing the mediarecorder, releasing it if it fails
		boolean result = true;
		try {
			// On failure the recorder is released here. The later releaseRecorder in startRecord
			// then finds it null.
			recorder.prepare();
		} catch (IllegalStateException e) {
	     	Log.d(logTag, "IllegalStateException preparing MediaRecorder: " +  e.getMessage());
            releaseRecorder();
            result = false;
		} catch (IOException e) {
         	Log.d(logTag, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseRecorder();
            result = false;
		}

		return result;
	}

	/**
	 * release recorder
	 */
	private void releaseRecorder() {
		if (recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
			// Reclaims the camera from MediaRecorder. This needs the camera to still be open.
			camera.lock();
		}
	}

	/**
	 * release camera
	 */
	private void releaseCamera() {
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * start recording
	 */
	private void startRecord() {
		Log.d(logTag, "startRecord()");

		// Motion no longer triggers autofocus once recording starts. The listener comes back on
		// the next surfaceCreated, or at once if the recorder cannot be prepared.
		sensorManager.unregisterListener(sensorListener);

		if (prepareRecorder()) {
			// Taken just before start, because it drives the elapsed time in the title.
			recordStartTime = System.currentTimeMillis();
			recorder.start();
			recording = true;
			updateRecordingTitle();
		} else {
			releaseRecorder();
			camera.startPreview();
			sensorManager.registerListener(sensorListener,
					sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
	}

	/**
	 * stop recording
	 */
	private void stopRecord() {
		Log.d(logTag, "stopRecord()");

		try {
			recorder.stop();
		} catch (RuntimeException e) {
			// stop fails when no data has been recorded yet
			Log.d(logTag, "RuntimeException stopping MediaRecorder: " + e.getMessage());
		}
		recording = false;
	}

	/**
	 * update record time
	 */
	private void updateRecordingTitle() {
		// The title refreshes every 500 ms while recording and stops once a positive maxDuration
		// is reached. With maxDuration
		// 10000, an elapsed time of 10400 ms shows 10.0s and ends the loop.
		float duration = maxDuration;
		float elapsedTime = (float) (System.currentTimeMillis() - recordStartTime);
		if (maxDuration > 0 && elapsedTime >= duration) {
			elapsedTime = duration;
		}
		setTitle(getString(R.string.recording) + " "
				+ String.format(Locale.US, "%.1f", elapsedTime / 1000) + "s");
		if (recording && (maxDuration <= 0 || elapsedTime < duration)) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					updateRecordingTitle();
				}
			}, 500);
		}
	}

	/**
	 * auto focus
	 */
	private boolean autoFocus(AutoFocusCallback callback) {
		boolean result = false;
		// Focus is requested only in AUTO or MACRO mode. Otherwise it returns false and no
		// callback follows.
		if (camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO) ||
					camera.getParameters().getFocusMode().equals(Camera.Parameters.FOCUS_MODE_MACRO)) {
			camera.autoFocus(callback);
			result = true;
		}
		return result;
	}

	/**
	 * finish with result
	 */
	private void finishWithResult() {
		Intent intent = new Intent();
		File file = new File(outputPath);
		// The result is a file Uri built from outputPath.
		Uri uri = Uri.fromFile(file);
		intent.setData(uri);
		setResult(RESULT_OK, intent);
		
		finish();
	}

	/**
	 * autofocus listener
	 */
	class AutoFocusListener implements AutoFocusCallback {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// The result is ignored. Clearing the flag lets the next tap or motion refocus.
			focusing = false;
		}
	}

	/**
	 * sensor listener
	 */
	class SensorListener implements SensorEventListener {
		/**
		 * Starts at 0, so the first reading usually counts as a large change.
		 */
		private float last_x = 0, last_y = 0, last_z = 0;

		@Override
		public void onSensorChanged(SensorEvent event) {
			float x = event.values[0];
			float y = event.values[1];
			float z = event.values[2];
			float changeX = Math.abs(last_x - x);
			float changeY = Math.abs(last_y - y);
			float changeZ = Math.abs(last_z - z);

			if (!focusing) {
				// A change above 1.0 on any magnetic-field axis since the previous event triggers
				// a refocus. For example, x going from 20.0 to 21.5 triggers one.
				if (changeX > 1.0f || changeY > 1.0f || changeZ > 1.0f) {
					// Set before autoFocus so that further events do not request another focus
					// meanwhile.
					focusing = true;
					autoFocus(autoFocusListener);
				}
			}
			
			// Updated on every event, so the change is measured per event, not since the last
			// focus.
			last_x = x;
			last_y = y;
			last_z = z;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	}

	/**
	 * preview
	 */
	public class CameraPreview extends SurfaceView implements
			SurfaceHolder.Callback {
		/**
		 * {@link Camera}
		 */
		private Camera camera;
		/**
		 * holder
		 */
		private SurfaceHolder holder;

		public CameraPreview(Context context, Camera camera) {
			super(context);
			this.camera = camera;
			holder = getHolder();
			holder.addCallback(this);
			// deprecated setting, but required on Android versions prior to 3.0
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			setKeepScreenOn(true);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			// If your preview can change or rotate, take care of those events
			// here.
			// Make sure to stop the preview before resizing or reformatting it.

			if (this.holder.getSurface() == null) {
				// preview surface does not exist
				return;
			}

			// stop preview before making changes
			try {
				// Fails harmlessly when no preview is running yet.
				camera.stopPreview();
			} catch (Exception e) {
				// ignore: tried to stop a non-existent preview
			}

			// start preview with new settings
			try {
				camera.setPreviewDisplay(this.holder);
				camera.startPreview();
			} catch (Exception e) {
				Log.d(logTag,
						"Error starting camera preview: " + e.getMessage());
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// The Surface has been created, now tell the camera where to draw
			// the preview.
			int rotation = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE ? 90
					: 0;
			orientation = rotation;

			camera.setDisplayOrientation(rotation);
			Camera.Parameters parameters = camera.getParameters();

			// AUTO is set only if supported. Otherwise the default mode stays, and autoFocus acts
			// only when that mode is MACRO.
			if (camera.getParameters().getSupportedFocusModes()
					.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
				parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			}

			// Uses the same smallest-sufficient-size rule as prepareRecorder.
			List<Size> sizes = camera.getParameters().getSupportedPictureSizes();
			if (sizes == null) {
				sizes = camera.getParameters().getSupportedPreviewSizes();
			}
			Collections.sort(sizes, new Comparator<Size>() {
				@Override
				public int compare(Size lhs, Size rhs) {
					return compareSizes(lhs, rhs);
				}

				public int compareSizes(Size lhs, Size rhs) {
					Integer lArea = Integer.valueOf(lhs.width * lhs.height);
					Integer rArea = Integer.valueOf(rhs.width * rhs.height);
					return lArea.compareTo(rArea);
				}
			});

			// falls back to the smallest size when none is large enough
			Size selectedSize = sizes.get(0);
			for (Size size : sizes) {
				if (size.width >= requestedWidth || size.height >= requestedHeight) {
					selectedSize = size;
					Log.d(logTag, "size: " + size.width + "x" + size.height);
					break;
				}
			}

			parameters.setPictureSize(selectedSize.width, selectedSize.height);

			// Maps to a device-specific JPEG quality between 1 and 100.
			int quality = CameraProfile.getJpegEncodingQualityParameter(CameraProfile.QUALITY_HIGH);
			parameters.setJpegQuality(quality);
			parameters.setRotation(orientation);

			Log.d(logTag, "Picture orientation=" + orientation + " size=" + selectedSize.width + "x"
					+ selectedSize.height + " q=" + quality);

			// Applied before the preview starts.
			camera.setParameters(parameters);

			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				// Created here, after the preview starts, and one focus is attempted right away.
				autoFocusListener = new AutoFocusListener();
				autoFocus(autoFocusListener);

				// Registered again on every surface creation. onPause and startRecord unregister
				// it.
				sensorManager.registerListener(sensorListener,
						sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
						SensorManager.SENSOR_DELAY_NORMAL);
			} catch (IOException e) {
				Log.d(logTag, "Error setting camera preview: " + e.getMessage());
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// empty. Take care of releasing the Camera preview in your
			// activity.
		}
	}
}
