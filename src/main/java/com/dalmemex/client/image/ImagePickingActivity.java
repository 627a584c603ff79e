/*
 * Runs one image-acquisition flow chosen by the caller. The launching intent supplies the action
 * and an optional crop size, init asks for the permission that action needs, and the granted
 * callback starts a camera app, the in-app CameraCaptureActivity or a gallery pick. Each launch
 * uses an action constant as its request code, so onActivityResult reads the request code as the
 * step that just ended and the action field as the flow in progress. Images go on to
 * ImageEffectActivity, whose result is passed back to the caller with the action extra.
 */
package com.dalmemex.client.image;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.Toast;

import com.dalmemex.R;
import com.dalmemex.SharedConsts;
import com.dalmemex.client.app.base.RequestPermissionActivity;
import com.dalmemex.client.app.base.RunTimePermissionHelper;
import com.dalmemex.util.DialogHelper;
import com.dalmemex.util.FileUtils;
import com.dalmemex.util.Log;

import java.io.File;
import java.net.URLConnection;

public class ImagePickingActivity extends RequestPermissionActivity {
	public static final int CAPTURE_AND_CROP	= 0x00;
	public static final int SELECT_AND_CROP	= 0x01;

	public static final int 		WINK_AND_CROP		= 0x02;
	public static final int 		WINK_ONLY			= 0x03;

	public static final String EXTRA_ACTION 	= "action";
	/**
	 * Optional int array whose entries 0 and 1 are sent to ImageEffectActivity as outputX and
	 * outputY; without it no size extras are sent.
	 */
	public static final String EXTRA_CROP_SIZE 	= "crop_size";

	private static String logTag = ImagePickingActivity.class.getSimpleName();

	private final int captureAndCropAction 		= 0x00;
	private final int selectAndCropAction 		= 0x01;
	private final int winkAndCropAction 		= 0x02;
	private final int winkOnlyAction			= 0x03;

	/**
	 * Target of the camera flow, set only once the capture intent has launched, and the fallback
	 * source when the camera result has no data URI; the wink-and-crop branch also sets it.
	 */
	private File capturedFile;
	private final File captureDirectory 	= 	new File(SharedConsts.DEFAULT_CACHE_DIRECTORY + "/capture");

	private int 	action;
	private int[] 	cropSize;

	private String fileProviderAuthority;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();

		fileProviderAuthority = FileUtils.getFileProvideAuthority(this);

		Intent 	intent 	= getIntent();
		cropSize 		= intent.getIntArrayExtra(EXTRA_CROP_SIZE);
		action 			= intent.getIntExtra(EXTRA_ACTION, CAPTURE_AND_CROP);
		init();
	}

	public void init() {
		int code = 0x00;
		// The three camera actions fall through to one checkPermission call with the photo request
		// code, the gallery action asks for storage, and any other value throws and aborts
		// onCreate. The action travels with the request and comes back as captureAction in the
		// permission callbacks; the denial dialog's allow button runs this method again.
		switch (action) {
			case captureAndCropAction:
				code = RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO;
			case winkAndCropAction:
				code = RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO;
			case winkOnlyAction:
				code = RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO;
				checkPermission(code, action);
				break;
			case selectAndCropAction:
				code = RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE;
				checkPermission(code, action);
				break;
			default:
				throw new IllegalArgumentException();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		overridePendingTransition(0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancel or failure at any step ends the whole flow with RESULT_CANCELED.
		if (resultCode != RESULT_OK) {
			setResult(RESULT_CANCELED);
			finish();
		} else {
			switch (requestCode) {
				case captureAndCropAction:
					// Some camera apps return the image URI in data; when it resolves to a
					// non-empty path that file is used, otherwise the file passed as EXTRA_OUTPUT
					// in startCapture.
					File tmpCapturedFile = null;
					if (data != null) {
						String path = FileUtils.getRealPathFromURI(this, data.getData());
						if (!TextUtils.isEmpty(path)) {
							tmpCapturedFile = new File(path);
						}
					}
					if (tmpCapturedFile == null) {
						tmpCapturedFile = capturedFile;
					}
					try {
						startImageEffect(tmpCapturedFile);
					} catch (Exception ex) {
						ex.printStackTrace();
						finish();
					}
					break;
				// startImageEffect always uses request code 2, which equals this action value, so
				// the effect screen's result lands here in every flow. Without data no result is
				// set and the caller gets the default RESULT_CANCELED.
				case winkAndCropAction:
					if (data != null) {
						Intent 	backIntent = new Intent();
						backIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, action);
						backIntent.setData(data.getData());
						setResult(RESULT_OK, backIntent);
					}
					finish();
					break;
				case winkOnlyAction:
					// Both wink flows launch CameraCaptureActivity with this request code; the
					// action field decides whether the file goes on to the effect screen or
					// straight back to the caller as a file URI.
					File file = new File(data.getData().getPath());
					if (action == winkAndCropAction) {
						try {
							capturedFile = file;
							startImageEffect(capturedFile);
						} catch (Exception ex) {
							ex.printStackTrace();
							finish();
						}
					} else if (action == winkOnlyAction) {
						Intent 	backIntent = new Intent();
						backIntent.setData(Uri.fromFile(file));
						backIntent.putExtra(ImagePickingActivity.EXTRA_ACTION, action);
						setResult(RESULT_OK, backIntent);
						finish();
					}
					break;
				case selectAndCropAction:
					String 	filePath = null;
					// The picked URI is resolved to a path through the MediaStore DATA column; a
					// null cursor or empty result finishes without setting a result.
					Cursor cursor = getContentResolver().query(data.getData(), new String[]{MediaStore.Images.Media.DATA},
							null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							filePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
						}
						cursor.close();
					}
					if (filePath == null) {
						finish();
						return;
					}
					// The type is guessed from the file name's extension only; a GIF is refused
					// with a toast, any other type goes to the effect screen.
					switch (URLConnection.guessContentTypeFromName(filePath)) {
						case "image/gif":
							Toast.makeText(this, R.string.image_picking_jpeg_only, Toast.LENGTH_SHORT).show();
							finish();
							return;
						default:
							startImageEffect(new File(filePath));
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onRequestPermissionGranted(int requestCode, int captureAction) {
		/* Log */
		for (String shouldAsk : getGrantedPermissions()) {
			Log.d(logTag, "GRANTED: " + shouldAsk);
		}
		/* End Log */
		switch (requestCode) {
			case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO:
				// Wink-and-crop opens the camera screen with its defaults, while wink-only sets
				// EXTRA_SHOW_CLOSE_BUTTON to false.
				if (captureAction == winkAndCropAction) {
					// Both wink flows report back through the camera request code
					startActivityForResult(new Intent(this, CameraCaptureActivity.class), winkOnlyAction);
				} else if (captureAction == winkOnlyAction) {
					Intent wIntent = new Intent(this, CameraCaptureActivity.class);
					wIntent.putExtra(CameraCaptureActivity.EXTRA_SHOW_CLOSE_BUTTON, false);
					startActivityForResult(wIntent, winkOnlyAction);
				} else if (captureAction == captureAndCropAction) {
					startCapture(captureAndCropAction, FileUtils.newJpegFile(getApplicationContext(), captureDirectory));
				}
				break;
			case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE:
				if (captureAction == selectAndCropAction) {
					startGalleryPick(selectAndCropAction);
				}
				break;
		}
	}

	@Override
	public void onRequestPermissionFailed(int requestCode, int captureAction) {
		/* Log */
		for (String shouldAsk : getGrantedPermissions()) {
			Log.d(logTag, "GRANTED: " + shouldAsk);
		}
		for (String shouldNotAsk : getDeniedPermissions()) {
			Log.d(logTag, "DENIED:  " + shouldNotAsk);
		}
		for (String block : getBlockedPermissions()) {
			Log.d(logTag, "BLOCKED: " + block);
		}
		/* End Log */
		switch (requestCode) {
			case RunTimePermissionHelper.PERMISSION_REQUEST_TAKE_PHOTO: // fallthrough
			case RunTimePermissionHelper.PERMISSION_REQUEST_STORAGE: {
				AlertDialog.Builder builder = DialogHelper.getAlertBuilder(ImagePickingActivity.this)
						.setTitle(R.string.image_picking_permission_handling_title)
						.setMessage(R.string.image_picking_permission_handling_body)
						.setCancelable(false)
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										finish();
									}
								});
				// Both request codes show the same non-cancelable dialog whose cancel button
				// finishes. If no permission is permanently blocked, the positive button asks
				// again through init; otherwise it opens the app's settings page and finishes,
				// since the runtime prompt can no longer appear.
				if (getBlockedPermissions().size() == 0) {
					builder.setPositiveButton(R.string.image_picking_permission_handling_allow,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									init();
								}
							});
				} else { // for blocked items go to app settings
					builder.setPositiveButton(R.string.action_settings,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									RunTimePermissionHelper.startAppInfoActivity(ImagePickingActivity.this);
									finish();
								}
							});
				}
				builder.show();
				break;
			}
		}
	}

	private void startCapture(int requestCode, File file) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// Up to API 23 a plain file URI is passed; from API 24 a file URI handed to another app
		// can raise FileUriExposedException, so a FileProvider content URI with a read grant is
		// used.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		} else {
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					FileProvider.getUriForFile(this, fileProviderAuthority, file));
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		try {
			startActivityForResult(intent, requestCode);
			// The file is recorded only after the launch succeeds; with no camera app,
			// ActivityNotFoundException finishes the activity.
			this.capturedFile = file;
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			finish();
		}
	}

	private void startGalleryPick(int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		try {
			startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException ex) {
			ex.printStackTrace();
			finish();
		}
	}

	private void startImageEffect(File imageFile) {
		Intent 	intent = new Intent(this, ImageEffectActivity.class);
		Uri 	desUri = Uri.fromFile(FileUtils.newJpegFile(getApplicationContext(), captureDirectory));
		intent.setDataAndType(Uri.fromFile(imageFile), "image/*");
		if (cropSize != null) {
			intent.putExtra("outputX", cropSize[0]);
			intent.putExtra("outputY", cropSize[1]);
		}
		intent.putExtra(MediaStore.EXTRA_OUTPUT, desUri);
		startActivityForResult(intent, 2);
	}


}
