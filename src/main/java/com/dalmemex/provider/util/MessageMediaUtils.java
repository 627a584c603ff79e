/*
 * Records, looks up and names the media files attached to chat messages, and stores each file's
 * location, remote URL, preview blob and duration as a row in the message-media table through the
 * content resolver. A sender first adds a row with addLocalFile or addRemoteUrl, which both go
 * through insertMedia, and later links it to a message with setOwner and fills in the remaining
 * fields with publicUpdate, saveDownloadedMedia or setRemoteUrl. getMediaDir and getMediaName
 * produce the storage folder and a unique file name for new media. The name is built from a
 * per-prefix serial kept in a separate names table and checked against local file names already
 * recorded as media.
 */
package com.dalmemex.provider.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.dalmemex.provider.ChatsContract.Messages;
import com.dalmemex.provider.MediaContract;
import com.dalmemex.util.ImageUtil;
import com.dalmemex.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;

public final class MessageMediaUtils extends DatabaseUtils {
	/**
	 * Columns read from the names table by getMediaName: the row id, so the counter can be updated
	 * in place, and the last serial handed out for a prefix.
	 */
	private static final String[] MEDIA_NAME_PROJECTION = {
			"_id",
			"serial",
	};
	
	/**
	 * Directory and file name are stored separately; getLocalPath joins them into one absolute
	 * path.
	 */
	private static final String[] MEDIA_LOCATION_PROJECTION = {
			"local_file_dir",
			"local_file_name",
	};
	
	/**
	 * The compressed preview image, read by both thumbnail getters.
	 */
	private static final String[] MEDIA_PREVIEW_PROJECTION = {
			"local_preview_bin",
	};

	/**
	 * 上传完成时更新远程URL
	 */
	public static int publicUpdate(Context context, String remoteUrl, String localDir, String localName, long mediaId, byte[] preview) {
		// Remote URL and preview are written only when present, so an existing URL or preview
		// survives a call that passes an empty URL or null preview, while the local directory and
		// name are always overwritten. Returns the number of rows updated, so 0 means no row with
		// mediaId.
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(remoteUrl))
			values.put("remote_url", remoteUrl);
		values.put("local_file_dir", localDir);
		values.put("local_file_name", localName);
		if (preview != null)
			values.put("local_preview_bin", preview);
		ContentResolver cr = context.getContentResolver();
		int rows = cr.update(MediaContract.MessageMedia.CONTENT_URI, values, "_id=?", new String[] { String.valueOf(mediaId) });
		return rows;
	}

	/**
	 * Shared insert for addRemoteUrl and addLocalFile. A duration of -1 means unknown and leaves
	 * the column out of the insert. Returns the new row id, or -1 when the provider returns no
	 * URI.
	 */
	private static long insertMedia(Context context, long chatId, String remoteURL, String remoteName, String localDir, String localName, byte[] preview, int duration) {
		long mediaId = -1;
		ContentValues values = new ContentValues();
		values.put("chat_id", chatId);
		values.put("remote_url", remoteURL);
		values.put("local_file_dir", localDir);
		values.put("local_file_name", localName);
		values.put("local_preview_bin", preview);
		if (duration != -1)
			values.put("duration", duration);

		ContentResolver cr = context.getContentResolver();
		Uri myMessageMediaUri = cr.insert(MediaContract.MessageMedia.CONTENT_URI, values);
		if (myMessageMediaUri != null) {
			mediaId = ContentUris.parseId(myMessageMediaUri);
		}
		return mediaId;
	}

	public static long addRemoteUrl(Context context, long chatId, String remoteUrl, String filename, byte[] preview) {
		// Rejects chat ids below 1 and empty URLs with -1 before touching the database, the same
		// value insertMedia returns on failure.
		if (chatId < 1 || TextUtils.isEmpty(remoteUrl))
			return -1;

		return insertMedia(context, chatId, remoteUrl, filename, null, null, preview, -1);
	}

	/**
	 * 仅保存本地路径
	 */
	public static long addLocalFile(Context context, long chatId, String localDir, String localName, byte[] preview, int duration) {
		// Both local path parts must be non-empty, because getLocalPath treats a row with either
		// part empty as having no file.
		if (chatId < 1 || TextUtils.isEmpty(localDir) || TextUtils.isEmpty(localName)) {
			return -1;
		}

		return insertMedia(context, chatId, null, null, localDir, localName, preview, duration);
	}

	public static boolean delete(Context context, long messageMediaId) {
		ContentResolver cr = context.getContentResolver();
		// Returns true only when at least one row was removed.
		int ret = cr.delete(MediaContract.MessageMedia.CONTENT_URI, "_id=" + messageMediaId, null);
		return ret > 0 ? true : false;
	}

	public static void setOwner(Context context, long messageMediaId, long chatId, long messageId) {
		// Ids below 1 are skipped, so the -1 failure result of addLocalFile or addRemoteUrl can be
		// passed here without effect.
		if (messageMediaId >= 1) {
			ContentValues values = new ContentValues();
			values.put("chat_id", chatId);
			values.put("message_id", messageId);
			ContentResolver cr = context.getContentResolver();
			cr.update(MediaContract.MessageMedia.CONTENT_URI, values, "_id=" + messageMediaId, null);
		}
	}
	
	public static String getLocalPath(Context ctx, long mediaId) {
		Log.d("com.dalmemex.provider.util", "MessageMediaUtils.getLocalPath(", mediaId,")");
		String path = null;
		
		// Returns null for ids below 1, for a missing row, or when either path part is empty.
		if (mediaId < 1) {
			return path;
		}
		
		ContentResolver cr = ctx.getContentResolver();
		Cursor cursor = cr.query(MediaContract.MessageMedia.CONTENT_URI, MEDIA_LOCATION_PROJECTION, "_id=" + mediaId, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String dir = cursor.getString(cursor.getColumnIndex("local_file_dir"));
				String file = cursor.getString(cursor.getColumnIndex("local_file_name"));
				if (!TextUtils.isEmpty(dir) && !TextUtils.isEmpty(file)) {
					File f = new File(dir, file);
					path = f.getAbsolutePath();
				}
			}
			
			cursor.close();
		}

		return path;
	}

	public static boolean saveDownloadedMedia(Context context, long messageMediaId, String localDir, String localName, byte[] preview, int duration) {
		Log.d("com.dalmemex.provider.util", "MessageMediaUtils.saveDownloadedMedia(", messageMediaId, ",", localDir + "/" + localName, ",", preview == null ? -1 : preview.length, ")");
		ContentValues values = new ContentValues();
		values.put("local_file_dir", localDir);
		values.put("local_file_name", localName);
		// Unlike publicUpdate, the preview is always written, so a null preview clears any stored
		// one; duration -1 again leaves the column unchanged. Returns whether a row matched.
		values.put("local_preview_bin", preview);
		if (duration != -1)
			values.put("duration", duration);
		ContentResolver cr = context.getContentResolver();
		int ret = cr.update(MediaContract.MessageMedia.CONTENT_URI, values, "_id=" + messageMediaId, null);
		return ret > 0;
	}

	/**
	 * 根据MessageMedia ID取远程地址
	 */
	public static String getRemoteUrl(Context context, long messageMediaId) {
		Log.d("com.dalmemex.provider.util", "MessageMediaUtils.getRemoteUrl(", messageMediaId, ")");
		return getString(context, MediaContract.MessageMedia.CONTENT_URI, "remote_url", "_id", messageMediaId);
	}

	/**
	 * 根据消息ID取远程地址
	 */
	public static String getRemoteUrlByMessageId(Context context, long messageId) {
		Log.d("com.dalmemex.provider.util", "MessageMediaUtils.getRemoteUrl(", messageId, ")");
		return getString(context, MediaContract.MessageMedia.CONTENT_URI, "remote_url", "message_id", messageId);
	}
	
	public static void setRemoteUrl(Context context, long messageMediaId, String remoteUrl) {
		Log.d("com.dalmemex.provider.util", "MessageMediaUtils.setRemoteUrl(", messageMediaId, ",", remoteUrl, ")");
		ContentValues values = new ContentValues();
		// A null URL is stored as null, clearing the previous value.
		values.put("remote_url", remoteUrl);
		ContentResolver cr = context.getContentResolver();
		cr.update(MediaContract.MessageMedia.CONTENT_URI, values, "_id=" + messageMediaId, null);
	}

	/**
	 * 获取消息媒体缩略图
	 */
	public static Bitmap getThumbnail(Context context, long mediaId) {
		Bitmap thumbnail = null;
		byte[] compressData = null;
		
		// Returns null for non-positive ids, a missing row, a null blob, or bytes that
		// BitmapFactory cannot decode.
		if (mediaId > 0) {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(MediaContract.MessageMedia.CONTENT_URI, MEDIA_PREVIEW_PROJECTION, "_id=" + mediaId, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					compressData = cursor.getBlob(cursor.getColumnIndex("local_preview_bin"));
				}
				
				cursor.close();
			}
			
			if (compressData != null) {
				thumbnail = BitmapFactory.decodeByteArray(compressData, 0, compressData.length);
			}
		}
		
		return thumbnail;
	}
	
	public static Bitmap getThumbnailWithSize(Context context, long mediaId, int width, int height) {
		Bitmap thumbnail = null;
		byte[] compressData = null;
		
		if (mediaId > 0) {
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(MediaContract.MessageMedia.CONTENT_URI, MEDIA_PREVIEW_PROJECTION, "_id=" + mediaId, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					compressData = cursor.getBlob(cursor.getColumnIndex("local_preview_bin"));
				}
				
				cursor.close();
			}
			
			if (compressData != null) {
				// Same lookup as getThumbnail, but the blob is decoded through ImageUtil's sampled
				// decoder with the requested size instead of at full size.
				thumbnail = ImageUtil.decodeSampledBitmapFromBytrArray(compressData, height, width);
			}
		}
		
		return thumbnail;
	}

	public static String getMediaDir(int mediaKind, long createTime) {
		String dir = null;
		
		// Returns null when external storage has no root or its path is empty; otherwise every
		// kind maps to a fixed subfolder, with unknown kinds going to Others.
		File root = Environment.getExternalStorageDirectory();
        if (root != null) {
        	String sdPath = root.getPath();
        	if (!TextUtils.isEmpty(sdPath)) {
        		switch (mediaKind) {
				case Messages.TYPE_IMAGE:
					// Images folder:
					dir = sdPath + "/Messenger/Media/Messenger Images";
					break;
				case Messages.TYPE_VIDEO:
					dir = sdPath + "/Messenger/Media/Messenger Video";
					break;
				case Messages.TYPE_VOICE_NOTE:
					// Voice notes are split into folders by year and week of year, formatted as
					// four digits plus two, so week 7 gives the year followed by 07.
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(createTime);
					// Voice notes folder:
					dir = sdPath + "/Messenger/Media/Messenger Voice Notes/" + String.format((Locale) null, "%04d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.WEEK_OF_YEAR));
					break;
				case Messages.TYPE_ANNOUNCE_REGISTER:
					// Announcement folder:
					dir = sdPath + "/Messenger/Media/Messenger Announce";
					break;
				default:
					// Other folders:
					dir = sdPath + "/Messenger/Media/Others";
					break;
				}
        	}
        }

		return dir;
	}
	
	public static String getMediaNamePrefix(int mediaKind, long createTime) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(createTime);
		
		// Calendar months start at 0, hence the +1; a month index of 2 with day 9 ends in 0309.
		// The null locale keeps the digits unlocalized so names stay stable across device
		// settings.
		String prefix = String.format((Locale)null, "%04d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));

		switch (mediaKind) {
		case Messages.TYPE_IMAGE:
			prefix = "IMG-" + prefix;
			break;
		case Messages.TYPE_VIDEO:
			prefix = "VID-" + prefix;
			break;
		case Messages.TYPE_VOICE_NOTE:
			prefix = "PTT-" + prefix;
			break;
		default:
			prefix = "DAT-" + prefix;
			break;
		}
		
		return prefix;
	}
	
	/**
	 * Create a unique name for a media file
	 */
	public static String getMediaName(Context context, int mediaKind, long createTime, String extname) {
		Log.v("com.dalmemex.provider.util", "MessageMediaUtils.createMediaName(context,", mediaKind, ",time,", extname, ")");
		
		String namePrefix = getMediaNamePrefix(mediaKind, createTime);
		Log.d("com.dalmemex.provider.util", namePrefix);
		
		ContentResolver cr = context.getContentResolver();
		
		// With no row for this prefix the serial starts at -1, so the first increment gives 0 and
		// the first candidate ends in -CZ0000; a stored serial of 4 makes the first candidate
		// -CZ0005.
		int serial = -1;
		long mediaNameId = -1;
		Cursor cursor = cr.query(MediaContract.MessageMediaNames.CONTENT_URI, MEDIA_NAME_PROJECTION, "prefix=?", new String[] { namePrefix }, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				mediaNameId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
				serial = cursor.getInt(cursor.getColumnIndexOrThrow("serial"));
			}

			cursor.close();
		}
		
		boolean nameExists;
		String name;

		// Each candidate is checked against local file names already recorded as media, and the
		// serial keeps rising past any that are taken.
		do {
			++ serial;
			name = namePrefix + String.format((Locale)null, "-CZ%04d", serial) + (extname != null ? extname : "");
			nameExists = isMediaNameExists2(context, name);
		} while(nameExists);

		ContentValues values = new ContentValues();
		values.put("serial", serial);
		
		// Update database
		if (mediaNameId > 0) {
			cr.update(MediaContract.MessageMediaNames.CONTENT_URI, values, "_id=" + mediaNameId, null);
		}
		else {
			values.put("prefix", namePrefix);
			cr.insert(MediaContract.MessageMediaNames.CONTENT_URI, values);
		}
		
		Log.v("com.dalmemex.provider.util", name);

		return name;
	}
	
	/**
	 * Looks only at the message-media table: a name counts as taken when any media row has it as
	 * its local file name, regardless of directory.
	 */
	private static boolean isMediaNameExists2(Context context, String name) {
		boolean exists = false;
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor = cr.query(MediaContract.MessageMedia.CONTENT_URI, PROJECTION_ID, "local_file_name=?", new String[] { name }, null);
		if (cursor != null) {
			exists = cursor.moveToFirst();

			cursor.close();
		}
		
		Log.d("com.dalmemex.provider.util", "isMediaNameExists(", name, ")=", exists);
		
		return exists;
	}
	
	public static boolean copyFile(String sourceUri, String targetUri) {
		boolean success = true;

		Log.d("com.dalmemex.provider.util", "copyFile:", sourceUri, "->", targetUri);

		try {
			File sourceFile = new File(sourceUri);
			if (sourceFile.exists()) {
				Log.d("com.dalmemex.provider.util", "file length=", sourceFile.length());
				// Copies in 4 KB chunks and overwrites any existing target. Returns false when the
				// source is missing or any exception occurs, which can leave a partly written
				// target behind.
				try (InputStream in = new FileInputStream(sourceUri);
						FileOutputStream out = new FileOutputStream(targetUri)) {

					byte[] buf = new byte[1024 * 4];
					int len;
					int bytesum = 0;
					while ((len = in.read(buf)) != -1) {
						bytesum += len;
						out.write(buf, 0, len);
					}
					Log.d("com.dalmemex.provider.util", "bytesum=", bytesum);
				}
			} else {
				success = false;
			}
		} catch (Exception e) {
			success = false;
		}
		return success;
	}

	public static Cursor getMediaInfo(Context context, long mediaId, String[] columnNames) {
		Cursor cursor = null;
		
		// The caller owns the returned cursor and must close it; null is returned for negative
		// ids.
		if (mediaId > -1) {
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(MediaContract.MessageMedia.CONTENT_URI, columnNames, "_id=" + mediaId, null, null);
		}
		
		return cursor;
	}

	public static int getMediaDurationFromDB(Context context, long mediaId) {
		// Stays -1 when the id is negative or no row matches, which callers can tell apart from a
		// stored duration.
		int mediaDuration = -1;
		
		if (mediaId > -1) {
			Cursor cursor = getMediaInfo(context, mediaId, new String[] { "duration" });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					mediaDuration = cursor.getInt(cursor.getColumnIndexOrThrow("duration"));
				}
				
				cursor.close();
			}
		}
		
		return mediaDuration;
	}

	public static int getMediaDuration(String localFileUri) {
		// An empty or null path yields 0 without opening anything.
		int mediaDuration = 0;
		
		if (!TextUtils.isEmpty(localFileUri)) {
			File mediaFile = new File(localFileUri);
			mediaDuration = getMediaDuration(mediaFile);
		}
		
		return mediaDuration;
	}

	public static int getMediaDuration(File file) {
		int duration = 0;
		
		if (file != null) {
			MediaPlayer mediaPlayer = new MediaPlayer();
			try (FileInputStream fis = new FileInputStream(file)) {
				mediaPlayer.setDataSource(fis.getFD());
				mediaPlayer.prepare();
				// MediaPlayer reports milliseconds; integer division truncates to whole seconds,
				// so 2999 ms becomes 2. Any caught failure leaves the duration at 0.
				duration = mediaPlayer.getDuration() / 1000;
			} catch (IllegalArgumentException | IllegalStateException | IOException e) {
				e.printStackTrace();
			}
			// Release runs after both the success and the caught-error paths, so the player's
			// native resources are freed in either case.
			mediaPlayer.release();
		}
		
		return duration;
	}

}
