/*
 * Draws a solid bar whose length is progress divided by max of the view's width, filled from the
 * left or the right edge. setProgress clamps its input to 0..max and redraws; color, direction and
 * max come from styled attributes.
 */
package com.dalmemex.client.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.dalmemex.R;

public class ProgressView extends View {

  private int progress;

  private int max;

  private int color;

  private Paint paint;

  /**
   * Holds a Direction ordinal, compared against the enum ordinals in onDraw.
   */
  private int direction;

  public enum Direction {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT
  }

  public ProgressView(Context context) {
    super(context);
    max = 100;
    paint = new Paint();
    paint.setAntiAlias(true);
  }

  public ProgressView(Context context, AttributeSet attrs) {
    super(context, attrs);
    TypedArray params = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressView, 0, 0);
    try {
      color = params.getColor(0, 0);
      direction = params.getInt(2, Direction.LEFT_TO_RIGHT
          .ordinal());
      // Without the attribute, max is 100, so progress reads as a percentage.
      max = params.getInt(1, 100);
      paint = new Paint();
      paint.setColor(color);
      paint.setAntiAlias(true);
    } finally {
      params.recycle();
    }
  }

  /**
   * The value is clamped before storing, e.g. with max 100, 150 becomes 100 and -5 becomes 0.
   */
  public void setProgress(int progress) {
    if (progress < 0) {
      progress = 0;
    }

    if (progress > max) {
      progress = max;
    }

    if (progress != this.progress) {
      this.progress = progress;
    }

    invalidate();
    requestLayout();
  }

  /**
   * The current progress is not re-clamped here or redrawn, so set max before progress.
   */
  public void setMax(int max) {
    this.max = max;
  }

  public int getMax() {
    return max;
  }

  public int getProgress() {
    return progress;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    int width = getWidth();
    int height = getHeight();
    float progressWidth = getProgress();
    // Copied to float so progress / max divides as a fraction rather than truncating to 0.
    float max = this.max;

    float left = 0f;
    float top = 0f;
    float right = 0f;
    float bottom = 0f;

    if (direction == Direction.LEFT_TO_RIGHT.ordinal()) {
      // For example, width 200, progress 25 and max 100 give right = 200 × 0.25 = 50, so the bar
      // runs from 0 to 50.
      right = width * (progressWidth / max);
      bottom = height;
    } else if (direction == Direction.RIGHT_TO_LEFT.ordinal()) {
      bottom = height;
      right = width;
      // The bar fills its share from the right edge, e.g. 150 to 200 for the same numbers.
      left = width - width * (progressWidth / max);
    }

    canvas.drawRect(left, top, right, bottom, paint);
  }
}
