/*
 * Measures the soft keyboard height from the activity's visible display frame on every global
 * layout pass. It reports show and hide transitions to one external listener and saves each shown
 * height in the "keyboard" preferences. getInstance returns a shared instance tied to one
 * activity, and a call with a different activity creates a new instance. The saved height feeds
 * getLastShownKeyboardHeight for panels that stand in for the keyboard.
 */
package com.dalmemex.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.dalmemex.SharedPrefs;

import java.lang.ref.WeakReference;

/**
 * Process-wide singleton. It watches the layout of the Activity last passed to getInstance and
 * keeps only a weak reference to it.
 */
@Deprecated
public class SoftKeyboardManager {

    private final String tag = getClass().getSimpleName();
    private final WeakReference<Activity> activityRef;
    /**
     * Called after the external listener on each transition, so the saved height is updated on
     * every show.
     */
    private final OnKeyboardVisibilityListener internalListener;
    private OnKeyboardVisibilityListener listener;

    private final InputMethodManager inputMethodManager;
    private final SharedPreferences preferences;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private static SoftKeyboardManager instance;
    /**
     * Passed to both showSoftInput and hideSoftInputFromWindow; 0 requests no extra behaviour.
     */
    private int flags;

    public interface OnKeyboardVisibilityListener {
        void onKeyboardVisibilityChanged(boolean keyboardVisible, int keyboardSize);
    }

    /**
     * Lazy and unsynchronized. A call with another activity gets a new instance that measures
     * that activity.
     */
    public static SoftKeyboardManager getInstance(Activity activity) {
        // The comparison uses the activity held in the weak reference, so an instance whose
        // activity was collected is also replaced.
        if (instance == null || instance.activityRef.get() != activity) {
            instance = new SoftKeyboardManager(activity);
        }
        return instance;
    }

    private SoftKeyboardManager(Activity activity) {

        this.activityRef = new WeakReference<>(activity);
        this.internalListener = new KeyboardHeightSaver();
        this.inputMethodManager = (InputMethodManager)
                activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        this.preferences = activity
                .getSharedPreferences("keyboard", Activity.MODE_PRIVATE);
        // look InputMethodManager.showSoftInput for details
        this.flags = 0;
        this.layoutListener = new GlobalLayoutWatcher();
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver()
                .addOnGlobalLayoutListener(layoutListener);

    }


    public boolean isShowingKeyboard() {
        // Positive means shown. Subtracting the navigation bar keeps the bar alone from counting
        // as a keyboard.
        return calculateKeyboardHeight() > 0;
    }


    /**
     * Show keyboard, even if it wasn't already shown.
     *
     * @param focusView the view requesting focus.
     */
    public void showSoftInput(View focusView) {
        inputMethodManager.showSoftInput(focusView, flags);
    }

    public void hideSoftInput(View focusView) {
        inputMethodManager.hideSoftInputFromWindow(
                focusView.getWindowToken(),
                flags
        );

    }

    /**
     * Returns the saved height, or else 300dp rounded to pixels. For example, density 2.75 gives
     * 825 + 0.5, which truncates to 825 px.
     */
    public int getLastShownKeyboardHeight(Activity activity) {
        int defaultHeight = (int)
                (300 * activity.getResources().getDisplayMetrics().density + 0.5f);
        return preferences
                .getInt(SharedPrefs.KEYBOARD_HEIGHT, defaultHeight);
    }

    /**
     * The height is the root view's height minus the bottom of the visible frame. For example, a
     * 1920 root with a frame bottom of 1080 gives 840, and subtracting a 120 px navigation bar
     * leaves 720. A missing activity gives 0.
     */
    private int calculateKeyboardHeight() {

        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        int keyboardHeight = 0;
        Rect r = new Rect();
        Activity activity = activityRef.get();

        if (activity != null) {
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
            keyboardHeight = activity.getWindow().getDecorView().getRootView().getHeight() - r.bottom;
            // subtract the navigation bar height
            if (currentApiVersion >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // The navigation bar is subtracted only on API 18 (JELLY_BEAN_MR2) and later.
                keyboardHeight = keyboardHeight - getNavigationBarHeight(activity);
            }
        }

        return keyboardHeight;
    }

    /**
     * Real display height minus usable display height, or 0 when that difference is not positive.
     */
    private int getNavigationBarHeight(Activity activity) {
        int navigationBarHeight = 0;
        if (activity != null) {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager)
                    activity.getSystemService(Activity.WINDOW_SERVICE);
            Display d = windowManager.getDefaultDisplay();
            d.getMetrics(metrics);
            int usableHeight = metrics.heightPixels;
            d.getRealMetrics(metrics);
            int realHeight = metrics.heightPixels;
            // The bar is the gap between the real and the usable display heights; for example,
            // 2040 minus 1920 gives 120.
            if (realHeight > usableHeight) {
                navigationBarHeight = realHeight - usableHeight;
            }
        }
        return navigationBarHeight;
    }

    public void setOnKeyboardVisibilityListener(OnKeyboardVisibilityListener listener) {
        this.listener = listener;
    }

    class GlobalLayoutWatcher implements ViewTreeObserver.OnGlobalLayoutListener {

        /**
         * Last reported state, so that only transitions notify the listeners.
         */
        private boolean keyboardShown;

        @Override
        public void onGlobalLayout() {
            int keyboardHeight = calculateKeyboardHeight();

            // In fullscreen input mode nothing is reported, and keyboardShown keeps its previous
            // value.
            if (!inputMethodManager.isFullscreenMode()) {

                boolean isShown = false;
                if (keyboardHeight > 0) {
                    isShown = true;
                }
                if (isShown == keyboardShown) {
                    return;
                }

                keyboardShown = isShown;
                // A hide event reports height 0.
                int h = 0;
                if (isShown) {
                    h = keyboardHeight;
                }
                if (listener != null) {
                    listener.onKeyboardVisibilityChanged(isShown, h);
                }
                internalListener.onKeyboardVisibilityChanged(isShown, h);
            }
        }
    }

    class KeyboardHeightSaver implements OnKeyboardVisibilityListener {

        @Override
        public void onKeyboardVisibilityChanged(boolean keyboardWasOpen, int keyboardHeight) {
            // Only show events are stored, so the 0 height of a hide never overwrites the saved
            // value.
            if (keyboardWasOpen) {
                preferences.edit()
                        .putInt(SharedPrefs.KEYBOARD_HEIGHT, keyboardHeight)
                        .apply();
            }
        }
    }


}
