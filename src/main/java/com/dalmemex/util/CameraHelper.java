package com.dalmemex.util;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.Surface;
import android.view.WindowManager;

import com.dalmemex.SharedConsts;

import java.io.File;
import java.util.List;

/**
 * Camera choice, preview sizing and orientation, and the fixed capture files.
 */
public final class CameraHelper {
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;

	private static final double ASPECT_TOLERANCE = 0.1;

	/** The camera chosen by setCameraId, whose mounting setMediaRecorderOrientation applies. */
	private static int cameraId;

	private CameraHelper() {
	}

	/** Picks the first camera facing that way (else camera 0), remembers it and returns its id. */
	public static int setCameraId(int facing) {
		int id = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				id = i;
				break;
			}
		}
		cameraId = id;
		return id;
	}

	/**
	 * The size whose aspect is within 0.1 of w/h and whose height is closest to h; when none is,
	 * the size with the closest height. Null only for no sizes.
	 */
	public static Camera.Size getOptimalPreviewSize(List<Camera.Size> sizes, int w, int h) {
		if (sizes == null || sizes.isEmpty()) {
			return null;
		}
		double targetRatio = h > 0 ? (double) w / h : 0;
		Camera.Size optimal = null;
		double minDiff = Double.MAX_VALUE;
		for (Camera.Size size : sizes) {
			if (Math.abs((double) size.width / size.height - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}
			if (Math.abs(size.height - h) < minDiff) {
				optimal = size;
				minDiff = Math.abs(size.height - h);
			}
		}
		if (optimal == null) {
			for (Camera.Size size : sizes) {
				if (Math.abs(size.height - h) < minDiff) {
					optimal = size;
					minDiff = Math.abs(size.height - h);
				}
			}
		}
		return optimal;
	}

	/** Degrees to turn the preview so it is upright for the display's rotation. */
	static int displayOrientation(Camera.CameraInfo info, int displayDegrees) {
		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			// The front camera is mirrored, so its turn is counted the other way.
			return (360 - (info.orientation + displayDegrees) % 360) % 360;
		}
		return (info.orientation - displayDegrees + 360) % 360;
	}

	public static void setCameraDisplayOrientation(Context context, int cameraId, Camera camera) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		int rotation = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		int degrees = 0;
		switch (rotation) {
		case Surface.ROTATION_90:
			degrees = 90;
			break;
		case Surface.ROTATION_180:
			degrees = 180;
			break;
		case Surface.ROTATION_270:
			degrees = 270;
			break;
		default:
			break;
		}
		camera.setDisplayOrientation(displayOrientation(info, degrees));
	}

	public static void setMediaRecorderOrientation(MediaRecorder recorder) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		Camera.getCameraInfo(cameraId, info);
		recorder.setOrientationHint(info.orientation);
	}

	/**
	 * The capture file of the type (one per type, so recorder and reader meet at the same path),
	 * in the app's cache folder; null for other types.
	 */
	public static File getOutputMediaFile(int type) {
		File dir = new File(SharedConsts.DEFAULT_CACHE_DIRECTORY);
		dir.mkdirs();
		if (type == MEDIA_TYPE_IMAGE) {
			return new File(dir, "capture.jpg");
		} else if (type == MEDIA_TYPE_VIDEO) {
			return new File(dir, "capture.mp4");
		}
		return null;
	}
}
