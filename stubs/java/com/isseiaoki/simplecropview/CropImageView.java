// Stand-in for SimpleCropView's com.isseiaoki.simplecropview.CropImageView (not the library): an
// ImageView showing its bitmap with a crop frame, the largest one of the custom ratio (or the whole
// image), which a drag moves; getCroppedBitmap() returns the framed part, scaled to the output limit.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class CropImageView extends ImageView {
	private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dimPaint = new Paint();
	private int ratioX, ratioY;
	private int outputMaxWidth, outputMaxHeight;
	private boolean keepFramePosition;
	/** Frame centre as a fraction of the image size; (0.5, 0.5) is centred. */
	private float centerX = 0.5f, centerY = 0.5f;
	private float lastX, lastY;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		framePaint.setStyle(Paint.Style.STROKE);
		framePaint.setColor(Color.WHITE);
		framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
		dimPaint.setColor(0xBB000000);
	}

	/** When true, a new image keeps the frame where the user left it; otherwise the frame is centred again. */
	public void setKeepFramePosition(boolean keepFramePosition) {
		this.keepFramePosition = keepFramePosition;
	}

	/** The cropped bitmap is scaled down, keeping its ratio, to fit within this size. */
	public void setOutputMaxSize(int maxWidth, int maxHeight) {
		outputMaxWidth = maxWidth;
		outputMaxHeight = maxHeight;
	}

	public void setCustomRatio(int ratioX, int ratioY) {
		this.ratioX = ratioX;
		this.ratioY = ratioY;
		invalidate();
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (!keepFramePosition) {
			centerX = centerY = 0.5f;
		}
		invalidate();
	}

	/** The bitmap shown, or null while none is. */
	public Bitmap getImageBitmap() {
		Drawable drawable = getDrawable();
		return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
	}

	/** A new bitmap of the framed part of the image, or null while no image is shown. */
	public Bitmap getCroppedBitmap() {
		Bitmap source = getImageBitmap();
		if (source == null) {
			return null;
		}
		Rect frame = frameOf(source.getWidth(), source.getHeight());
		float scale = 1f;
		if (outputMaxWidth > 0 && outputMaxHeight > 0) {
			scale = Math.min(1f, Math.min(outputMaxWidth / (float) frame.width(), outputMaxHeight / (float) frame.height()));
		}
		int width = Math.max(1, Math.round(frame.width() * scale));
		int height = Math.max(1, Math.round(frame.height() * scale));
		Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(result).drawBitmap(source, frame, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return result;
	}

	/** The frame in image pixels: the largest rectangle of the ratio, placed at the frame centre within the image. */
	private Rect frameOf(int imageWidth, int imageHeight) {
		int width = imageWidth, height = imageHeight;
		if (ratioX > 0 && ratioY > 0) {
			if ((long) imageWidth * ratioY > (long) imageHeight * ratioX) {
				width = (int) ((long) imageHeight * ratioX / ratioY);
			} else {
				height = (int) ((long) imageWidth * ratioY / ratioX);
			}
		}
		int left = Math.round(centerX * imageWidth - width / 2f);
		int top = Math.round(centerY * imageHeight - height / 2f);
		left = Math.max(0, Math.min(left, imageWidth - width));
		top = Math.max(0, Math.min(top, imageHeight - height));
		return new Rect(left, top, left + width, top + height);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return;
		}
		RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		RectF frame = new RectF(frameOf(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
		getImageMatrix().mapRect(image);
		getImageMatrix().mapRect(frame);
		image.offset(getPaddingLeft(), getPaddingTop());
		frame.offset(getPaddingLeft(), getPaddingTop());
		canvas.drawRect(image.left, image.top, image.right, frame.top, dimPaint);
		canvas.drawRect(image.left, frame.bottom, image.right, image.bottom, dimPaint);
		canvas.drawRect(image.left, frame.top, frame.left, frame.bottom, dimPaint);
		canvas.drawRect(frame.right, frame.top, image.right, frame.bottom, dimPaint);
		canvas.drawRect(frame, framePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Drawable drawable = getDrawable();
		if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				return true;
			case MotionEvent.ACTION_MOVE:
				RectF image = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
				getImageMatrix().mapRect(image);
				centerX = clampCenter(centerX + (event.getX() - lastX) / image.width(), drawable.getIntrinsicWidth(), true);
				centerY = clampCenter(centerY + (event.getY() - lastY) / image.height(), drawable.getIntrinsicHeight(), false);
				lastX = event.getX();
				lastY = event.getY();
				invalidate();
				return true;
			default:
				return true;
		}
	}

	/** Keeps the frame centre where the whole frame stays inside the image. */
	private float clampCenter(float center, int size, boolean horizontal) {
		Drawable drawable = getDrawable();
		Rect frame = frameOf(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		float half = (horizontal ? frame.width() : frame.height()) / 2f / size;
		return Math.max(half, Math.min(center, 1f - half));
	}
}
