/*
 * A round color swatch that behaves as a radio button. It reads its colors, border sizes and an
 * optional bitmap from XML attributes once, at construction. onLayout works out the circle's
 * center and radius, and onDraw paints with those stored values, so drawing always reflects the
 * last layout size. When the button is checked, onDraw adds a ring in the checked color at the
 * outer edge. A click passes the fill color to the registered OnColorSelectedListener.
 */
package com.dalmemex.client.widget.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;

import com.dalmemex.R;
import com.dalmemex.util.Log;

public class ColorSampleButton extends RadioButton implements View.OnClickListener {

    private final String tag = ColorSampleButton.class.getSimpleName();

    private Paint paint;
    /**
     * Half the shorter side of the view, set in onLayout; onDraw shrinks it by the padding and
     * border before drawing the inner circle.
     */
    private float radius;
    private float centerX;
    private float centerY;
    private float borderWidth;
    private float borderPadding;
    private int checkedColor;
    private int fillColor;
    private int strokeColor;
    private int backgroundColor;

    private OnColorSelectedListener colorSelectedListener;

    private Bitmap bitmap;
    private Matrix matrix = new Matrix();

    public ColorSampleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }


    public ColorSampleButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ColorSampleButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        loadAttributes(context, attrs);
    }

    /**
     * Attributes are read by index in the order of the R.styleable.ColorSampleButton array, so
     * reordering that array changes which value each index returns. The array is recycled in
     * finally so it is released even when a read throws.
     */
    private void loadAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ColorSampleButton, 0, 0);
        Drawable drawable;
        try {
            backgroundColor = typedArray.getColor(0, 0);

            checkedColor = typedArray.getColor(1,
                    ContextCompat.getColor(context, R.color.platinum));

            borderWidth = typedArray.getDimension(3,
                    getResources().getDimension(R.dimen.default_color_sample_btn_border_width));

            borderPadding = typedArray.getDimension(2,
                    getResources().getDimension(R.dimen.default_color_sample_btn_border_padding));

            fillColor = typedArray.getColor(4, -1);
            // A value of -1 means no outline, and onDraw skips the stroke for it; -1 is also the
            // int for opaque white, so a white stroke is treated the same way.
            strokeColor = typedArray.getColor(6, -1);
            drawable = typedArray.getDrawable(5);
        } finally {
            typedArray.recycle();
        }

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);

        // Only a BitmapDrawable is kept; any other drawable type is logged and ignored, and the
        // swatch then draws the fill circle instead.
        if (drawable != null) {
            if (drawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                Log.d(tag, "Drawable type not supported yet...");
            }
        }

        // Registering itself as click listener keeps RadioButton's own toggle on click and adds
        // the color callback after it.
        setClickable(true);
        setOnClickListener(this);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Integer division truncates: a 101x80 view gives a center of (50, 40) and a radius of 40.
        centerX = getWidth() / 2;
        centerY = getHeight() / 2;
        radius = Math.min(centerX, centerY);

        if (bitmap != null) {
            matrix.reset();
            matrix.postTranslate(radius - bitmap.getWidth() / 2, radius - bitmap.getHeight() / 2);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        //draw the background
        canvas.drawColor(backgroundColor);

        // Radius of the inner circle: radius 40, padding 4 and border 3 give 33. When this is zero
        // or less, only the background is drawn.
        float radius = this.radius - borderPadding - borderWidth;
        if (radius > 0) {

            if (bitmap != null) {
                canvas.drawBitmap(bitmap, matrix, null);
            } else {
                //draw first fill
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(fillColor);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }

            //draw border
            if (strokeColor != -1) {
                paint.setStyle(Paint.Style.STROKE);
                // A width of 0 selects a hairline stroke, which is one pixel wide at any scale.
                paint.setStrokeWidth(0);
                paint.setColor(strokeColor);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
        }

        if (isChecked()) {
            // The ring's stroke is centered on its path, so with radius 40 and border 3 the ring
            // sits at 37 and covers 35.5 to 38.5.
            radius = this.radius - borderWidth;
            if (borderWidth > 0 && radius > 0) {

                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(borderWidth);
                paint.setColor(checkedColor);
                canvas.drawCircle(centerX, centerY, radius, paint);
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (colorSelectedListener != null) {
            // The fill color is sent even when a bitmap is shown in place of the fill.
            colorSelectedListener.onColorSelected(this, this.fillColor);
        }
    }

    public void setOnColorSelectedListener(OnColorSelectedListener lsitener) {
        this.colorSelectedListener = lsitener;
    }

    public interface OnColorSelectedListener {
        void onColorSelected(View view, int color);
    }

}
