/*
 * A custom view that keeps finished strokes in an off-screen bitmap the size of the view, and the
 * stroke in progress in a Path. Touch down stamps a filled dot and starts the path, moves extend
 * it, and lifting the finger draws the path into the bitmap and resets it; onDraw paints the
 * bitmap and then the live path. Color, pattern shader, brush width, alpha and the CLEAR erase
 * mode all sit on one shared Paint, so each setting applies to the stroke being drawn and to later
 * ones.
 */
package com.dalmemex.client.app.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.dalmemex.R;
import com.dalmemex.util.ImageUtil;

public class DrawingView extends View {

    private Path path;
    private Paint paint;
    private Canvas canvas;
    private Paint bitmapPaint;
    private Bitmap bitmap;
    /**
     * ARGB color, kept so that alpha changes can reapply it.
     */
    private int color = 0xFF660000;
    /**
     * Paint alpha in 0..255; setPaintAlpha and getPaintAlpha convert it to and from a 0..100
     * percentage.
     */
    private int alpha = 0xFF;
    private float brushSize;
    private float lastBrushSize;
    private boolean erasing = false;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }

    private void initPaint() {
        brushSize = getResources().getInteger(R.integer.medium_size);
        lastBrushSize = brushSize;
        path = new Path();
        paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(brushSize);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        bitmapPaint = new Paint(Paint.DITHER_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Each size change replaces the stroke bitmap with a new empty one, so earlier strokes are
        // dropped.
        ImageUtil.recycleBitmap(bitmap);
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float xPos = event.getX();
        float yPos = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                paint.setStyle(Paint.Style.FILL);
                // The filled dot, as wide as the brush, lets a tap without movement leave a mark.
                canvas.drawCircle(xPos, yPos, brushSize / 2, paint);
                paint.setStyle(Paint.Style.STROKE);

                path.moveTo(xPos, yPos);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(xPos, yPos);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(xPos, yPos);
                // Lifting commits the stroke to the bitmap; resetting the path keeps onDraw from
                // drawing it a second time.
                canvas.drawPath(path, paint);
                path.reset();
                break;
            default:
                // Other actions, cancel included, are not consumed and cause no redraw.
                return false;
        }
        invalidate();
        return true;
    }

    public void setColor(String newColor) {
        invalidate();
        // A string starting with # is a hex color. Anything else is taken as the name of a
        // drawable resource, tiled as a pattern shader with the paint set to opaque white.
        if (newColor.startsWith("#")) {
            color = Color.parseColor(newColor);
            paint.setColor(color);
            paint.setAlpha(alpha);
            paint.setShader(null);
        } else {
            int resId = getResources().getIdentifier(newColor, "drawable", getContext().getPackageName());
            Bitmap patternBmp = BitmapFactory.decodeResource(getResources(), resId);
            BitmapShader shader = new BitmapShader(patternBmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            paint.setColor(Color.WHITE);
            paint.setShader(shader);
        }
    }

    public void setColor(int color) {
        this.invalidate();
        this.color = color;
        paint.setColor(this.color);
        paint.setAlpha(alpha);
        paint.setShader(null);
    }

    public void setBrushSize(float newSize) {
        // newSize is in dp: 10 at density 3.0 gives a 30 px stroke.
        float pixelAmount = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, newSize,
                getResources().getDisplayMetrics());
        brushSize = pixelAmount;
        paint.setStrokeWidth(brushSize);
    }

    public void setLastBrushSize(float lastSize) {
        lastBrushSize = lastSize;
    }

    public float getLastBrushSize() {
        return lastBrushSize;
    }

    public void setErase(boolean isErase) {
        // set erase true or false
        erasing = isErase;
        if (erasing) {
            // CLEAR makes pixels under the stroke transparent in the bitmap, exposing whatever
            // lies behind the view.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        } else {
            paint.setXfermode(null);
        }
    }

    public void startNew() {
        // Clears only the committed strokes; the path in progress is left as is.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        invalidate();
    }

    public int getPaintAlpha() {
        // An alpha of 255 gives 100 and 128 gives 50.
        return Math.round((float) alpha / 255 * 100);
    }

    public void setPaintAlpha(int newAlpha) {
        // 50 gives 127.5, rounded to 128. The color is set again first because Paint.setColor also
        // replaces the alpha.
        alpha = Math.round((float) newAlpha / 100 * 255);
        paint.setColor(color);
        paint.setAlpha(alpha);
    }

    public void drawImage(Bitmap bitmap) {
        // Drawn at the top-left corner without scaling.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        invalidate();
    }

    public void release() {
        // Frees the stroke bitmap's pixels; DoodleActivity calls this from onDestroy.
        ImageUtil.recycleBitmap(bitmap);
        bitmap = null;
    }
}
