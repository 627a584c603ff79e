/*
 * A ViewPager in which finger swiping between pages can be turned off by a styled boolean
 * attribute, and is on by default. When it is off, both touch callbacks return false, so the pager
 * neither intercepts nor consumes gestures and its children still receive them.
 */
package com.dalmemex.client.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalmemex.R;

public class NonSwipeableViewPager extends ViewPager {
  private boolean swipeable;

  @SuppressWarnings("unused")
  public NonSwipeableViewPager(Context context) {
    super(context);
    swipeable = true;
  }

  public NonSwipeableViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);

    TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.NonSwipeableViewPager);

    try {
      // A missing attribute keeps swiping enabled, the same as the single-argument constructor.
      swipeable = arr.getBoolean(0, true);
    } finally {
      arr.recycle();
    }
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    // Swiping between pages only when enabled
    return  swipeable && super.onInterceptTouchEvent(event);

  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Swiping between pages only when enabled
    return swipeable && super.onTouchEvent(event);
  }
}
