package com.dalmemex.client.widget.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.dalmemex.util.Log;

import java.lang.reflect.Field;

/**
 * ViewPager of the profile screens. Its CustomAutoScrollViewPager (the canopy pager of the
 * profile headers) turns to the next page on its own.
 */
public class CustomViewPager extends ViewPager {

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Turns to the next page every interval ms after startAutoScroll, wrapping from the last page
     * to the first, until stopAutoScroll. A touch pauses it until the finger lifts. The automatic
     * page turn lasts durationFactor times the normal settle time; swipes keep the normal one.
     */
    public static class CustomAutoScrollViewPager extends CustomViewPager {
        private static final String TAG = "CustomAutoScrollViewPager";
        private static final long DEFAULT_INTERVAL = 1500;

        private final Handler handler = new Handler(Looper.getMainLooper());
        private long interval = DEFAULT_INTERVAL;
        private boolean autoScroll;
        private boolean pausedByTouch;
        private FactorScroller scroller;

        private final Runnable scrollTask = new Runnable() {
            @Override
            public void run() {
                scrollOnce();
                handler.postDelayed(this, interval);
            }
        };

        public CustomAutoScrollViewPager(Context context) {
            super(context);
            setScroller();
        }

        public CustomAutoScrollViewPager(Context context, AttributeSet attrs) {
            super(context, attrs);
            setScroller();
        }

        public void setInterval(long interval) {
            this.interval = interval;
        }

        public void setAutoScrollDurationFactor(double factor) {
            if (scroller != null) {
                scroller.autoFactor = factor;
            }
        }

        public void startAutoScroll() {
            autoScroll = true;
            handler.removeCallbacks(scrollTask);
            handler.postDelayed(scrollTask, interval);
        }

        public void stopAutoScroll() {
            autoScroll = false;
            handler.removeCallbacks(scrollTask);
        }

        private void scrollOnce() {
            PagerAdapter adapter = getAdapter();
            int count = adapter == null ? 0 : adapter.getCount();
            if (count <= 1) {
                return;
            }
            int next = getCurrentItem() + 1;
            if (scroller != null) {
                scroller.factor = scroller.autoFactor;
            }
            setCurrentItem(next < count ? next : 0, true);
            if (scroller != null) {
                scroller.factor = 1;
            }
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN && autoScroll) {
                pausedByTouch = true;
                stopAutoScroll();
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pausedByTouch) {
                pausedByTouch = false;
                startAutoScroll();
            }
            return super.dispatchTouchEvent(ev);
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (autoScroll) {
                startAutoScroll();
            }
        }

        @Override
        protected void onDetachedFromWindow() {
            handler.removeCallbacks(scrollTask);
            super.onDetachedFromWindow();
        }

        /**
         * ViewPager keeps its Scroller private; the slower one goes in through its field.
         */
        private void setScroller() {
            try {
                Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
                scrollerField.setAccessible(true);
                Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
                interpolatorField.setAccessible(true);
                scroller = new FactorScroller(getContext(), (Interpolator) interpolatorField.get(null));
                scrollerField.set(this, scroller);
            } catch (Exception e) {
                Log.w(TAG, "setScroller() ", e);
                scroller = null;
            }
        }
    }

    static class FactorScroller extends Scroller {
        double factor = 1;
        double autoFactor = 1;

        FactorScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, (int) (duration * factor));
        }
    }
}
