/*
 * Animates a view's layout height and width from set start values to target values by rewriting
 * its LayoutParams on each frame and requesting a new layout.
 */
package com.dalmemex.client.app.wink;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animation for changing view's size.
 */

public class SizeChangeAnimation extends Animation {

    private View targetView;

    private int widthDelta;

    private int startWidth;

    private int startHeight;

    private int heightDelta;

    public SizeChangeAnimation(View v) {
        targetView = v;
    }

    /**
     * Stores the start and the signed change; for example, from 200 to 120 gives a delta of -80.
     */
    public void setHeights(int from, int to) {
        startHeight = from;
        heightDelta = to - startHeight;
    }

    public void setWidths(int from, int to) {
        startWidth = from;
        widthDelta = to - startWidth;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // A start of 0 leaves that dimension untouched. Both branches compute start + delta ×
        // time: from 200 to 120 at time 0.5 gives 200 - 80 × 0.5 = 160.
        if (startHeight != 0) {
            if (heightDelta > 0) {
                targetView.getLayoutParams().height = (int) (startHeight + heightDelta * interpolatedTime);
            } else {
                targetView.getLayoutParams().height = (int) (startHeight - Math.abs(heightDelta) * interpolatedTime);
            }
        }
        if (startWidth != 0) {
            if (widthDelta > 0) {
                targetView.getLayoutParams().width = (int) (startWidth + widthDelta * interpolatedTime);
            } else {
                targetView.getLayoutParams().width = (int) (startWidth - Math.abs(widthDelta) * interpolatedTime);
            }
        }
        // Needed because changing LayoutParams alone does not re-measure the view.
        targetView.requestLayout();
    }
}
