// Stand-in for glide-transformations' CropSquareTransformation (not the library): the centre
// square of the bitmap.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CropSquareTransformation extends BitmapTransformation {
	public CropSquareTransformation(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
		int size = Math.min(source.getWidth(), source.getHeight());
		int left = (source.getWidth() - size) / 2;
		int top = (source.getHeight() - size) / 2;
		Bitmap result = obtain(pool, size, size);
		new Canvas(result).drawBitmap(source, new Rect(left, top, left + size, top + size),
				new Rect(0, 0, size, size), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	@Override
	public String getId() {
		return "CropSquareTransformation()";
	}

	/** A cleared ARGB_8888 bitmap of the size, from the pool when it has one. */
	static Bitmap obtain(BitmapPool pool, int width, int height) {
		Bitmap bitmap = pool.get(width, height, Bitmap.Config.ARGB_8888);
		if (bitmap == null) {
			return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		}
		bitmap.eraseColor(0);
		return bitmap;
	}
}
