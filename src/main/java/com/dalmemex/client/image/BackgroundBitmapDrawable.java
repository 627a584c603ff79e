/*
 * Draws a bitmap through a matrix rebuilt on bounds change, either fitting it centered inside the
 * bounds or scaling it to cover them and cropping the overflow evenly. The matrix is rebuilt only
 * when the bounds grow taller than any height seen before, and draw reuses the last matrix.
 */
package com.dalmemex.client.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;

public class BackgroundBitmapDrawable extends BitmapDrawable {
	private Matrix matrix = new Matrix();
	private int boundsHeight;
	boolean scaleToFit = false;

	public BackgroundBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);

	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// Equal or shorter bounds, including a width-only change, keep the old matrix.
		if (bounds.height() > boundsHeight) {
			boundsHeight = bounds.height();
		} else {
			return;
		}
		Bitmap bitmap = getBitmap();
		if (bitmap != null) {

			RectF img = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());

			if (scaleToFit) {
				RectF view = new RectF(bounds);
				matrix.setRectToRect(img, view, Matrix.ScaleToFit.CENTER);
			} else {
				/**
				 * center crop
				 */
				float imgWidth = img.width();
				float imgHeight = img.height();
				float viewWidth = bounds.width();
				float viewHeight = bounds.height();
				float scale;
				float dx = 0;
				float dy = 0;
				// Compares aspect ratios by cross-multiplying; e.g. image 200x100 in view 100x100:
				// 20000 > 10000, so scale = 1 and dx = (100 - 200) * 0.5 = -50, cropping 50 px per
				// side.
				if (imgWidth * viewHeight > viewWidth * imgHeight) {
					scale = viewHeight / imgHeight;
					dx = (viewWidth - imgWidth * scale) * 0.5f;
				} else {
					scale = viewWidth / imgWidth;
					dy = (viewHeight - imgHeight * scale) * 0.5f;
				}

				matrix.setScale(scale, scale);
				matrix.postTranslate(dx, dy);
			}
		}
	}

	@Override
	public void draw(Canvas canvas) {
		// Canvas refuses to draw a recycled bitmap, so that case draws nothing.
		if (getBitmap() != null && !getBitmap().isRecycled()) {
			canvas.drawBitmap(getBitmap(), matrix, null);
		}
	}

}
