// Stand-in for glide-transformations' RoundedCornersTransformation (not the library): the bitmap
// inset by a margin, with the chosen corners rounded to a radius on a transparent ground.
package jp.wasabeef.glide.transformations;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

public class RoundedCornersTransformation extends BitmapTransformation {
	private static final int TL = 1, TR = 2, BR = 4, BL = 8;

	/** Which corners are rounded. The app picks a constant by ordinal, so the order is fixed. */
	public enum CornerType {
		ALL(TL | TR | BR | BL),
		TOP_LEFT(TL), TOP_RIGHT(TR), BOTTOM_LEFT(BL), BOTTOM_RIGHT(BR),
		TOP(TL | TR), BOTTOM(BL | BR), LEFT(TL | BL), RIGHT(TR | BR),
		OTHER_TOP_LEFT(TR | BR | BL), OTHER_TOP_RIGHT(TL | BR | BL),
		OTHER_BOTTOM_LEFT(TL | TR | BR), OTHER_BOTTOM_RIGHT(TL | TR | BL),
		DIAGONAL_FROM_TOP_LEFT(TL | BR), DIAGONAL_FROM_TOP_RIGHT(TR | BL);

		final int corners;

		CornerType(int corners) {
			this.corners = corners;
		}
	}

	private final int radius;
	private final int margin;
	private final CornerType cornerType;

	public RoundedCornersTransformation(Context context, int radius, int margin, CornerType cornerType) {
		super(context);
		this.radius = radius;
		this.margin = margin;
		this.cornerType = cornerType;
	}

	@Override
	protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
		int width = source.getWidth();
		int height = source.getHeight();
		Bitmap result = CropSquareTransformation.obtain(pool, width, height);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		float[] radii = new float[8];
		int[] order = {TL, TR, BR, BL};
		for (int i = 0; i < 4; i++) {
			if ((cornerType.corners & order[i]) != 0) {
				radii[2 * i] = radius;
				radii[2 * i + 1] = radius;
			}
		}
		Path path = new Path();
		path.addRoundRect(new RectF(margin, margin, width - margin, height - margin), radii, Path.Direction.CW);
		new Canvas(result).drawPath(path, paint);
		return result;
	}

	@Override
	public String getId() {
		return "RoundedCornersTransformation(radius=" + radius + ", margin=" + margin + ", cornerType=" + cornerType.name() + ")";
	}
}
