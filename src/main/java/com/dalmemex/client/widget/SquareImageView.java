/*
 * Image view that always ends up square, its height forced to equal the width from the normal
 * measurement pass.
 */
package com.dalmemex.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SquareImageView extends ImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        // Whatever the height spec asked for, the measured height becomes the width; the check
        // only skips a needless set.
        if (width != getMeasuredHeight()) {
            setMeasuredDimension(width, width);
        }
    }
}
