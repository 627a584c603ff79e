package com.dalmemex.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalmemex.SharedConsts;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Bitmap decoding (sampled, EXIF-rotated), thumbnails, encoding, and releasing image views.
 */
public final class ImageUtil {
	private static final String TAG = "ImageUtil";

	/** Longest edge of message thumbnails, in dp. */
	private static final int THUMBNAIL_DP = 100;

	private ImageUtil() {
	}

	public static void resetImageView(ImageView view) {
		if (view == null) {
			return;
		}
		Drawable d = view.getDrawable();
		if (d != null) {
			d.setCallback(null);
		}
		view.setImageDrawable(null);
		Drawable bg = view.getBackground();
		if (bg != null) {
			bg.setCallback(null);
			view.setBackgroundResource(0);
		}
	}

	/** Like resetImageView, and also recycles the bitmap the view was showing. */
	public static void resetImageViewAndRecycle(ImageView view) {
		if (view == null) {
			return;
		}
		Drawable d = view.getDrawable();
		resetImageView(view);
		if (d instanceof BitmapDrawable) {
			recycleBitmap(((BitmapDrawable) d).getBitmap());
		}
	}

	public static void recycleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public static boolean delTempImageFile(String path) {
		return !TextUtils.isEmpty(path) && new File(path).delete();
	}

	/** Resource id of the drawable of that name, 0 when there is none. */
	public static int getImageResIdByName(Context context, String name) {
		if (TextUtils.isEmpty(name)) {
			return 0;
		}
		return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
	}

	/**
	 * Largest power of two that keeps both edges at or above the requested size: 4000x3000 asked
	 * for 800x800 gives 2 (2000x1500), not 4 (1000x750 is below 800 on one edge).
	 */
	static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (reqWidth <= 0 || reqHeight <= 0) {
			return inSampleSize;
		}
		while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
			inSampleSize *= 2;
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static Bitmap decodeSampledBitmapFromBytrArray(byte[] data, int reqWidth, int reqHeight) {
		if (data == null) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	private static Bitmap decodeSampledFile(String path, int reqWidth, int reqHeight) {
		if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/** Degrees clockwise that the EXIF orientation of the file asks for; 0 when there is none. */
	static int getExifRotation(String path) {
		try {
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (IOException e) {
			Log.w(TAG, "exif of ", path, ": ", e.getMessage());
			return 0;
		}
	}

	/**
	 * Turns the bitmap upright as the file's EXIF orientation says. The original is recycled when
	 * a rotated copy takes its place.
	 */
	public static Bitmap rotateBitmapByExifOrientation(String path, Bitmap bitmap) {
		if (bitmap == null || TextUtils.isEmpty(path)) {
			return bitmap;
		}
		int degrees = getExifRotation(path);
		if (degrees == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		if (rotated != bitmap) {
			recycleBitmap(bitmap);
		}
		return rotated;
	}

	/** Decodes the file sampled down towards the given bounds and turns it upright. */
	public static Bitmap decodeRotatedBitmap(String path, int maxWidth, int maxHeight) {
		int degrees = TextUtils.isEmpty(path) ? 0 : getExifRotation(path);
		// At 90 or 270 degrees the stored image lies on its side, so the bounds swap.
		Bitmap bitmap = degrees % 180 == 0 ? decodeSampledFile(path, maxWidth, maxHeight) : decodeSampledFile(path, maxHeight, maxWidth);
		return rotateBitmapByExifOrientation(path, bitmap);
	}

	/** Upright bitmap whose longer edge is at most size pixels. */
	public static Bitmap createThumbnail(String path, int size) {
		Bitmap bitmap = decodeRotatedBitmap(path, size, size);
		if (bitmap == null) {
			return null;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= size) {
			return bitmap;
		}
		float scale = (float) size / longer;
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		if (scaled != bitmap) {
			recycleBitmap(bitmap);
		}
		return scaled;
	}

	public static Bitmap createThumbnail(Context context, String path) {
		float density = context.getResources().getDisplayMetrics().density;
		return createThumbnail(path, (int) (THUMBNAIL_DP * density));
	}

	/** A size x size square cut from the middle of the image, with corners of the given radius. */
	public static Bitmap createRoundRectBitmap(String path, int size, int radius) {
		Bitmap source = decodeRotatedBitmap(path, size, size);
		if (source == null || size <= 0) {
			return null;
		}
		int edge = Math.min(source.getWidth(), source.getHeight());
		float scale = (float) size / edge;
		Matrix matrix = new Matrix();
		matrix.setScale(scale, scale);
		matrix.postTranslate((size - source.getWidth() * scale) / 2f, (size - source.getHeight() * scale) / 2f);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(matrix);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		paint.setShader(shader);
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		new Canvas(output).drawRoundRect(new RectF(0, 0, size, size), radius, radius, paint);
		recycleBitmap(source);
		return output;
	}

	private static ByteArrayOutputStream encode(Bitmap bitmap, Bitmap.CompressFormat format, int quality) {
		if (bitmap == null || bitmap.isRecycled()) {
			return null;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		return bitmap.compress(format, quality, out) ? out : null;
	}

	public static ByteArrayOutputStream encodeToJpegBytes(Bitmap bitmap, int quality) {
		return encode(bitmap, Bitmap.CompressFormat.JPEG, quality);
	}

	/** PNG is lossless, so quality is only handed on to compress. */
	public static ByteArrayOutputStream encodeToPNGBytes(Bitmap bitmap, int quality) {
		return encode(bitmap, Bitmap.CompressFormat.PNG, quality);
	}

	public static byte[] bitmapToByteArray(Bitmap bitmap) {
		ByteArrayOutputStream out = encodeToJpegBytes(bitmap, 40);
		return out == null ? null : out.toByteArray();
	}

	public static boolean encodeToJpegFile(Bitmap bitmap, int quality, String path) {
		if (bitmap == null || TextUtils.isEmpty(path)) {
			return false;
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(path);
			return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
		} catch (IOException e) {
			Log.e(TAG, "encodeToJpegFile ", path, ": ", e.getMessage());
			return false;
		} finally {
			close(out);
		}
	}

	/**
	 * Box blur of radius 4 over a copy at most 100 pixels on its longer edge, for previews of
	 * media not opened yet. The input is left as it is.
	 */
	public static Bitmap blurBitmap(Bitmap bitmap) {
		if (bitmap == null || bitmap.isRecycled()) {
			return bitmap;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		float scale = longer > 100 ? 100f / longer : 1f;
		int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
		int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
		Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
		int[] pixels = new int[w * h];
		small.getPixels(pixels, 0, w, 0, 0, w, h);
		int[] tmp = new int[w * h];
		boxBlur(pixels, tmp, w, h, 4, true);
		boxBlur(tmp, pixels, w, h, 4, false);
		Bitmap out = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		if (small != bitmap) {
			recycleBitmap(small);
		}
		return out;
	}

	private static void boxBlur(int[] in, int[] out, int w, int h, int r, boolean horizontal) {
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int a = 0, red = 0, g = 0, b = 0, n = 0;
				for (int k = -r; k <= r; k++) {
					int sx = horizontal ? x + k : x;
					int sy = horizontal ? y : y + k;
					if (sx < 0 || sy < 0 || sx >= w || sy >= h) {
						continue;
					}
					int p = in[sy * w + sx];
					a += p >>> 24;
					red += (p >> 16) & 0xff;
					g += (p >> 8) & 0xff;
					b += p & 0xff;
					n++;
				}
				out[y * w + x] = (a / n) << 24 | (red / n) << 16 | (g / n) << 8 | (b / n);
			}
		}
	}

	/**
	 * Copies each shared image into the app's image folder, so it outlives the sender's grant.
	 * Returns the paths of the copies; an image that cannot be read is left out.
	 */
	public static List<String> saveExternalImage(Context context, List<Uri> uris) {
		List<String> paths = new ArrayList<String>();
		if (uris == null) {
			return paths;
		}
		File dir = new File(SharedConsts.DEFAULT_IMAGE_DIRECTORY);
		dir.mkdirs();
		for (Uri uri : uris) {
			if (uri == null) {
				continue;
			}
			InputStream in = null;
			OutputStream out = null;
			try {
				in = context.getContentResolver().openInputStream(uri);
				if (in == null) {
					continue;
				}
				File file = File.createTempFile("IMG-", ".jpg", dir);
				out = new FileOutputStream(file);
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				paths.add(file.getAbsolutePath());
			} catch (IOException | SecurityException e) {
				Log.e(TAG, "saveExternalImage ", uri, ": ", e.getMessage());
			} finally {
				close(in);
				close(out);
			}
		}
		return paths;
	}

	private static void close(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}
}
