/*
 * Builds cache paths for profile pictures keyed by uuid, keeps one compressed thumbnail blob per
 * uuid in the profile-media table, and creates camera output files under the public
 * Pictures/Messenger folder. saveThumbnail with a file path renders a rounded, JPEG-compressed
 * thumbnail and passes the bytes to the byte-array overload, which inserts or updates the row for
 * that uuid; getThumbnail decodes it back. For camera capture, a fixed temp file name is handed
 * out first, and renameTempOutputMediaFileUri later moves it to a timestamped name.
 */
package com.dalmemex.provider.util;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;

import com.dalmemex.SharedConsts;
import com.dalmemex.provider.MediaContract;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class ProfileMediaUtils extends DatabaseUtils {
	private static final String[] THUMBNAIL_PROJECTION = {
		"_id",
		"pic_tn_bin"
	};


	private static final String[] THUMBNAIL_BLOB_PROJECTION = {
		"pic_tn_bin",
	};
	
	public static final int MEDIA_TYPE_IMAGE = 1;
	public static final int MEDIA_TYPE_VIDEO = 2;
	
	public static String getProfilePicCacheDir() {
		return SharedConsts.DEFAULT_PROFILE_PICTURE_DIRECTORY + "/";
	}
	
	public static String getCanopyCacheDir() {
		return SharedConsts.DEFAULT_PROFILE_CANOPY_DIRECTORY + "/";
	}
	
	public static String getProfilePicCacheName(Context context, String uuid) {
		Log.v("com.dalmemex.provider.util", "ProfileMediaUtils.getProfilePicCacheName(context," + uuid + ")");
		String path = null;
		
		// An empty or null uuid gives a null path, while a non-empty uuid shorter than five
		// characters throws NullPointerException instead of returning.
		if (TextUtils.isEmpty(uuid)) {
			// Do nothing
		} else if (uuid.length() < 5) {
			throw new NullPointerException();
		} else {
			path = getProfilePicCacheDir() + uuid + ".jpg";
		}
		
		return path;
	}
	
	public static String getProfileIconPicCacheName(Context context, String uuid) {
		Log.v("com.dalmemex.provider.util", "ProfileMediaUtils.getProfilePicCacheName(context," + uuid + ")");
		String path = null;
		
		// Same rules as getProfilePicCacheName; only the _icon suffix differs, so both files share
		// one cache directory.
		if (TextUtils.isEmpty(uuid)) {
			// Do nothing
		} else if (uuid.length() < 5) {
			throw new NullPointerException();
		} else {
			path = getProfilePicCacheDir() + uuid + "_icon.jpg";
		}
		
		return path;
	}
	
	public static Bitmap getThumbnail(Context context, String uuid) {
		Bitmap thumbnail = null;
		byte[] compressData = null;
		
		// Returns null for an empty uuid, no row, a null blob, or undecodable bytes.
		if (!TextUtils.isEmpty(uuid)) {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(MediaContract.ProfileMedia.CONTENT_URI, THUMBNAIL_BLOB_PROJECTION, "uuid=?", new String[] { uuid }, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					compressData = cursor.getBlob(cursor.getColumnIndex("pic_tn_bin"));
				}
				
				cursor.close();
			}
			
			if (compressData != null) {
				thumbnail = BitmapFactory.decodeByteArray(compressData, 0, compressData.length);
			}
		}
		
		return thumbnail;
	}
	
	public static void saveThumbnail(Context context, String uuid, byte[] compressData) {
		if (!TextUtils.isEmpty(uuid)) {
			// An id below 1 is taken to mean no row exists yet for this uuid, so a new row is
			// inserted; otherwise the blob is replaced in place, keeping at most one insert per
			// call.
			long id = getRowId(context, MediaContract.ProfileMedia.CONTENT_URI, "uuid", uuid);
			if (id < 1) {
				ContentValues values = new ContentValues();
				values.put("uuid", uuid);
				values.put("pic_tn_bin", compressData);
				ContentResolver cr = context.getContentResolver();
				cr.insert(MediaContract.ProfileMedia.CONTENT_URI, values);
			} else {
				ContentValues values = new ContentValues();
				values.put("pic_tn_bin", compressData);
				ContentResolver cr = context.getContentResolver();
				cr.update(MediaContract.ProfileMedia.CONTENT_URI, values, "uuid=?", new String[] { uuid });
			}
		}
	}
	
	public static void saveThumbnail(Context context, String uuid, String picLocalUri) {
		if (!TextUtils.isEmpty(picLocalUri) && !TextUtils.isEmpty(uuid)) {
			int edgeDp = 160;
			// The thumbnail edge is 160 dp in pixels, with corner radius edgePx/20. At density 2.0
			// that is 320 px with a 16 px radius. JPEG quality is 40.
			int edgePx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, edgeDp, context.getResources().getDisplayMetrics());
			Bitmap bitmap = ImageUtil.createRoundRectBitmap(picLocalUri, edgePx, edgePx / 20);
			// If the bitmap cannot be built or encoded, nothing is stored and any previous
			// thumbnail stays.
			if (bitmap != null) {
				ByteArrayOutputStream compressStream = ImageUtil.encodeToJpegBytes(bitmap, 40);
				if (compressStream != null) {
					byte[] compressData = compressStream.toByteArray();
					Log.d("com.dalmemex.provider.util", "uploadPhoto:", "thumbnail binary size:", compressData.length);
					
					try {
						compressStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}

					saveThumbnail(context, uuid, compressData);
				}
			}
		}
	}
	
	public static String getIconFilename(String filename) {
		String path = null;
		
		// Returns null when external storage has no usable root path; the given name gets a .jpg
		// suffix.
		File root = Environment.getExternalStorageDirectory();
        if (root != null) {
        	String sdPath = root.getPath();
        	if (!TextUtils.isEmpty(sdPath)) {
        		path = sdPath + "/Messenger/Profiles/Profile Icon/" + filename + ".jpg";
        	}
        }
		
		return path;
	}
	
	public static Uri getTempOutputMediaFileUri(int type) {
		// The temp name is fixed per type, so every capture reuses and overwrites the same file.
		File tempFile = getOutputMediaFile(type, true);
		return tempFile != null ? Uri.fromFile(tempFile) : null;
	}
	
	public static Uri renameTempOutputMediaFileUri(int type) {
		Uri uri = null;
		
		File tempFile = getOutputMediaFile(type, true);
		File realFile = getOutputMediaFile(type, false);
        // A URI is produced only when the temp file exists; the real name comes from the current
        // time, so it is distinct only to the second.
        if (tempFile != null && tempFile.exists()) {
        	tempFile.renameTo(realFile);
        	uri = Uri.fromFile(realFile);
        }
        
        return uri;
	}
	
	/** Create a File for saving an image or video */
    @SuppressLint("SimpleDateFormat")
	public static File getOutputMediaFile(int type, boolean temp) {
        // Creates the Pictures/Messenger folder on demand and returns null if it cannot be made.
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "Messenger");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        // Only the two MEDIA_TYPE constants produce a file; any other type returns null.
        if (type == ProfileMediaUtils.MEDIA_TYPE_IMAGE){
        	mediaFile = temp ? new File(mediaStorageDir.getPath() + File.separator + "~IMG.jpg") : new File(mediaStorageDir.getPath() + File.separator +
                    "IMG_"+ timeStamp + ".jpg");
        } else if(type == ProfileMediaUtils.MEDIA_TYPE_VIDEO) {
        	mediaFile = temp ? new File(mediaStorageDir.getPath() + File.separator + "~VID.mp4") : new File(mediaStorageDir.getPath() + File.separator +
                    "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
	
}
