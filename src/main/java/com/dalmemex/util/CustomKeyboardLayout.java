/*
 * Detects the soft keyboard by comparing the root view height with the window's visible frame on
 * each measure pass, saves the measured keyboard height in default shared preferences and notifies
 * listeners. keyboardOpened makes the shown and closed listeners fire once per transition, not on
 * every pass. The postOn... methods run a task at once when the keyboard is already in the wanted
 * state, or else through a one-shot listener that removes itself before running.
 */
package com.dalmemex.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalmemex.R;
import com.dalmemex.SharedPrefs;
import com.dalmemex.client.widget.ViewUtils;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

/**
 * RelativeLayout that detects when the soft keyboard is shown or hidden.
 */
public class CustomKeyboardLayout extends RelativeLayout {

    public interface OnKeyboardShownListener {
        void onKeyboardShown();
    }

    public interface OnKeyboardClosedListener {
        void onKeyboardClosed();
    }

    private final String logTag = this.getClass().getSimpleName();
    private final Set<OnKeyboardShownListener> keyboardShownListeners = new HashSet<OnKeyboardShownListener>();
    private final Set<OnKeyboardClosedListener> keyboardClosedListeners = new HashSet<OnKeyboardClosedListener>();
    private final Rect visibleFrame = new Rect();
    private final int statusBarHeight;
    private final int minKeyboardSize;
    private final int defaultKeyboardSize;
    private final int minCustomKeyboardSize;
    private final int minCustomKeyboardTopMargin;
    private boolean keyboardOpened = false;
    /**
     * Bottom stable inset read by reflection; it is 0 before the view is attached, so
     * updateKeyboardState reads it again while it stays 0 on Lollipop and later.
     */
    private int viewInset;

    public CustomKeyboardLayout(final Context context) {
        this(context, null);
    }

    public CustomKeyboardLayout(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public CustomKeyboardLayout(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        // A missing platform status_bar_height dimension gives id 0, and the status bar then
        // counts as 0 pixels.
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        minKeyboardSize = getResources().getDimensionPixelSize(R.dimen.min_keyboard_size);
        defaultKeyboardSize = getResources().getDimensionPixelSize(R.dimen.default_custom_keyboard_size);
        minCustomKeyboardSize = getResources().getDimensionPixelSize(R.dimen.min_custom_keyboard_size);
        minCustomKeyboardTopMargin = getResources().getDimensionPixelSize(R.dimen.min_custom_keyboard_top_margin);
        statusBarHeight = (statusBarHeightId > 0)
                ? getResources().getDimensionPixelSize(statusBarHeightId) : 0;

        viewInset = getViewInset();
    }

    /*
     * Checks the keyboard state on every measure pass.
     */
    @Override
    protected void onMeasure(final int _widthMeasureSpec, final int _heightMeasureSpec) {
        // State is updated before super.onMeasure, so listeners run before the children of this
        // pass are measured.
        updateKeyboardState();
        super.onMeasure(_widthMeasureSpec, _heightMeasureSpec);
    }

    /**
     * Обновление состояния клавиатуры
     */
    private void updateKeyboardState() {
        if (viewInset == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            viewInset = getViewInset();
        }

        // heightDiff is the root height not covered by the visible frame, status bar or inset: a
        // 1920 px root, 72 px status bar, 0 inset and 1000 px visible frame give 848, which counts
        // as a keyboard if min_keyboard_size is smaller.
        int heightDiff = getRootView().getHeight() - statusBarHeight - viewInset;
        getWindowVisibleDisplayFrame(visibleFrame);
        heightDiff -= (visibleFrame.bottom - visibleFrame.top);

        if (heightDiff > minKeyboardSize) {    // large enough difference, treat it as the keyboard
            // Compared with the clamped stored value, so a height outside the clamp range is saved
            // again on each pass.
            if (getKeyboardHeight() != heightDiff)
                setKeyboardHeight(heightDiff);

            if (!keyboardOpened) {
                onKeyboardOpened(heightDiff);
            }
        } else if (keyboardOpened) {
            onKeyboardHidden();
        }
    }


    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private int getViewInset() {
        // reads the bottom stable inset through reflection on View's attach info
        try {
            // Hidden framework fields; when either is missing or inaccessible the warning is
            // logged and 0 is returned, as when the view is not attached.
            Field attachInfoField = View.class.getDeclaredField("mAttachInfo");
            attachInfoField.setAccessible(true);
            Object attachInfo = attachInfoField.get(this);
            if (attachInfo != null) {
                Field stableInsetsField = attachInfo.getClass().getDeclaredField("mStableInsets");
                stableInsetsField.setAccessible(true);
                Rect insets = (Rect) stableInsetsField.get(attachInfo);
                return insets.bottom;
            }
        } catch (NoSuchFieldException e) {
            Log.w(logTag, "field reflection error when measuring view inset", e);
        } catch (IllegalAccessException e) {
            Log.w(logTag, "access reflection error when measuring view inset", e);
        }
        return 0;
    }

    /**
     * Get the saved keyboard height, clamped to the allowed range.
     * @return The height of the keyboard, in pixels
     */
    public int getKeyboardHeight() {
        // Uses default_custom_keyboard_size until a height has been saved, clamped between
        // min_custom_keyboard_size and the root height minus min_custom_keyboard_top_margin.
        int keyboardHeight = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt(SharedPrefs.KEYBOARD_HEIGHT, defaultKeyboardSize);
        return ViewUtils.clamp(keyboardHeight, minCustomKeyboardSize, getRootView().getHeight() - minCustomKeyboardTopMargin);
    }

    private void setKeyboardHeight(int keyboardHeight) {
        PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt(SharedPrefs.KEYBOARD_HEIGHT, keyboardHeight).apply();
    }

    private void onKeyboardOpened(int keyboardHeight) {
        Log.d(logTag, "onKeyboardOpened(" + keyboardHeight + ")");
        this.keyboardOpened = true;
        notifyKeyboardShown();
    }

    private void onKeyboardHidden() {
        this.keyboardOpened = false;
        notifyKeyboardClosed();
    }

    public boolean isKeyboardOpened() {
        return keyboardOpened;
    }

    private void notifyKeyboardShown() {
        // A copy is iterated so a listener may remove itself during the callback, as the one-shot
        // ones from postOnKeyboardOpened do; HashSet gives no order among listeners.
        for (OnKeyboardShownListener shownListener : new HashSet<>(keyboardShownListeners)) {
            shownListener.onKeyboardShown();
        }
    }

    private void notifyKeyboardClosed() {
        for (OnKeyboardClosedListener closedListener : new HashSet<>(keyboardClosedListeners)) {
            closedListener.onKeyboardClosed();
        }
    }

    /**
     * When the keyboard is closed the task waits for the next open, and its wrapper removes itself
     * first so the task runs only once.
     */
    public void postOnKeyboardOpened(final Runnable runnable) {
        if (keyboardOpened) {
            runnable.run();
        } else {
            addOnKeyboardShownListener(new OnKeyboardShownListener() {
                @Override
                public void onKeyboardShown() {
                    removeOnKeyboardShownListener(this);
                    runnable.run();
                }
            });
        }
    }

    /**
     * Mirror of postOnKeyboardOpened: runs now when closed, otherwise once on the next close.
     */
    public void postOnKeyboardClosed(final Runnable runnable) {
        if (keyboardOpened) {
            addOnKeyboardClosedListener(new OnKeyboardClosedListener() {
                @Override
                public void onKeyboardClosed() {
                    removeOnKeyboardClosedListener(this);
                    runnable.run();
                }
            });
        } else {
            runnable.run();
        }
    }

    /**
     * A HashSet ignores a second add of the same instance.
     */
    public void addOnKeyboardShownListener(final OnKeyboardShownListener listener) {
        keyboardShownListeners.add(listener);
    }

    public void addOnKeyboardClosedListener(final OnKeyboardClosedListener listener) {
        keyboardClosedListeners.add(listener);
    }

    public void removeOnKeyboardShownListener(final OnKeyboardShownListener listener) {
        keyboardShownListeners.remove(listener);
    }

    public void removeOnKeyboardClosedListener(final OnKeyboardClosedListener listener) {
        keyboardClosedListeners.remove(listener);
    }
}
