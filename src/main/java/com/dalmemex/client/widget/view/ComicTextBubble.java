/*
 * A RelativeLayout that paints a white panel with a thin dark outline behind its children. The
 * panel is a rectangle with a square notch, cornerSize pixels on a side, cut from its top-left or
 * top-right corner. Size and side are set at construction, defaulting to 120 pixels on the left.
 * drawShape changes both later and triggers a redraw and a relayout.
 */
package com.dalmemex.client.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.dalmemex.R;

/**
 * Custom bubble shape.
 */

public class ComicTextBubble extends RelativeLayout {

    public static final int DIRECTION_LEFT = 0;
    public static final int DIRECTION_RIGHT = 1;

    private final float strokeWidth;
    private int cornerSize = 0;
    private int direction = 0;
    Paint borderPaint = new Paint();
    Paint fillPaint = new Paint();

    public ComicTextBubble(Context context, AttributeSet attrs, int defStyle, int height, int direction) {
        super(context, attrs, defStyle);

        // 1.5dp converted to pixels for the current screen density.
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics());
        cornerSize = height;
        this.direction = direction;

        // Layouts skip onDraw by default; this call makes the custom shape get painted.
        setWillNotDraw(false);

        borderPaint.setColor(ResourcesCompat.getColor(getResources(), R.color.comic_dark_gray, null));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);
        borderPaint.setStrokeWidth(strokeWidth);

        fillPaint.setColor(Color.WHITE);
        fillPaint.setAntiAlias(true);
    }

    public ComicTextBubble(Context context) {
        this(context, null, 0, 120, DIRECTION_LEFT);
    }

    public ComicTextBubble(Context context, AttributeSet attrs) {
        this(context, attrs, 0, 120, DIRECTION_LEFT);
    }

    public ComicTextBubble(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 120, DIRECTION_LEFT);
    }

    /**
     * Pass DIRECTION_LEFT for the left notch; any other value draws the right-hand notch.
     */
    public void drawShape(int size, int direction) {
        cornerSize = size;
        this.direction = direction;

        invalidate();
        requestLayout();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();

        // For a 300x200 view with cornerSize 120, the outline runs through (0,120), (120,120),
        // (120,0), (300,0), (300,200) and (0,200), leaving the top-left 120x120 square empty.
        if (direction == DIRECTION_LEFT) {
            // Flag the shape to be left to right
            Path path = new Path();
            path.moveTo(0, cornerSize);
            path.lineTo(cornerSize, cornerSize);

            path.lineTo(cornerSize, 0);

            path.lineTo(width, 0);
            path.lineTo(width, height);
            path.lineTo(0, height);
            path.lineTo(0, cornerSize);
            path.close();

            // The fill goes first and the stroke on top, so the outline is not covered.
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, borderPaint);
        } else {

            // Flag the shape to be right to left
            Path path = new Path();
            // Mirror of the left case: with the same sizes, the top-right square from x 180 to 300
            // and y 0 to 120 is left out.
            path.moveTo(0, 0);

            path.lineTo(width - cornerSize, 0);
            path.lineTo(width - cornerSize, cornerSize);

            path.lineTo(width, cornerSize);
            path.lineTo(width, height);
            path.lineTo(0, height);

            path.lineTo(0, 0);
            path.close();

            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, borderPaint);
        }


    }
}
