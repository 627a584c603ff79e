// Stand-in for glide-transformations' CropCircleTransformation (not the library): the centre
// square of the bitmap, cut to a circle on a transparent ground.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class CropCircleTransformation extends BitmapTransformation {
	public CropCircleTransformation(Context context) {
		super(context);
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
		int size = Math.min(source.getWidth(), source.getHeight());
		Bitmap result = CropSquareTransformation.obtain(pool, size, size);
		Matrix shift = new Matrix();
		shift.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
		BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		shader.setLocalMatrix(shift);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(shader);
		float r = size / 2f;
		new Canvas(result).drawCircle(r, r, r, paint);
		return result;
	}

	@Override
	public String getId() {
		return "CropCircleTransformation()";
	}
}
