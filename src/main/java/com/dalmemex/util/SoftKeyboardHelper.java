/*
 * Switches an input between the soft keyboard and a panel that takes the keyboard's place, sized
 * with the last keyboard height saved by SoftKeyboardManager. The helper registers itself as the
 * manager's visibility listener. onClick acts only for the toggle view, so the caller must set
 * this helper as that view's click listener. Opening the panel sets its height and moves the
 * window to adjust-pan so the content does not jump; closing it sets the height to 0 and restores
 * adjust-resize. The toggle's selected state mirrors the panel, and the panel counts as open
 * whenever its layout height is not 0.
 */
package com.dalmemex.util;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;

/**
 * Toggles between the soft keyboard and a panel of the same height.
 */
@Deprecated
public class SoftKeyboardHelper implements View.OnClickListener,
        SoftKeyboardManager.OnKeyboardVisibilityListener {

    private final String tag = getClass().getSimpleName();
    private WeakReference<Activity> activityRef;
    private SoftKeyboardManager keyboardManager;

    private EditText editText;
    private View panelView;
    private View toggleView;
    @Nullable
    private View anchorView;

    private SoftKeyboardHelper(Activity activity,
                               EditText editText,
                               View panelView,
                               View toggleView,
                               View anchorView) {

        this.activityRef = new WeakReference<>(activity);
        // The manager keeps one external listener, so registering here replaces any listener that
        // was set earlier on the same instance.
        this.keyboardManager = SoftKeyboardManager.getInstance(activity);
        this.editText = editText;
        this.panelView = panelView;
        this.toggleView = toggleView;
        this.anchorView = anchorView;

        keyboardManager.setOnKeyboardVisibilityListener(this);

        // The activity must already use adjust-resize, which is checked through the softInputMode
        // bit of its window; otherwise construction throws.
        if (!isAdjustResizeEnabled()) {
            throw new IllegalArgumentException(String.format(
                    "Activity %s should have windowSoftInputMode=\"adjustResize\"" +
                            "to make KeyboardWatcher working. Cross check in AndroidManifest.xml",
                    activity.getClass().getSimpleName()));
        }
    }

    public static SoftKeyboardHelper configureKeyboard(Activity activity,
                                                       EditText editText,
                                                       View panelView,
                                                       View toggleView,
                                                       View anchorView) {
        // Both branches pass the same arguments; the first simply passes null for the anchor.
        return anchorView == null ?
                new SoftKeyboardHelper(activity, editText, panelView, toggleView, null) :
                new SoftKeyboardHelper(activity, editText, panelView, toggleView, anchorView);
    }

    private boolean isAdjustResizeEnabled() {
        Activity activity = activityRef.get();
        return activity != null &&
                (activity.getWindow().getAttributes().softInputMode
                        & WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE) != 0;
    }


    private boolean isPanelOpen() {
        // The panel's layout params must already exist. A height of 0 counts as closed, so the
        // panel must start at 0 for the first toggle to open it.
        return panelView.getLayoutParams().height != 0;
    }

    private void showKeyboard() {
        keyboardManager.showSoftInput(editText);
    }

    /**
     * Two cases. With the keyboard up, the panel takes the saved keyboard height and the keyboard
     * is then hidden. With both closed, the panel opens at the saved height. Both cases switch to
     * adjust-pan so hiding the keyboard does not resize the content.
     */
    private void openPanel() {

        if (activityRef == null) {
            throw new AssertionError("Activity reference cannot be null.");
        }

        if (keyboardManager.isShowingKeyboard()) {
            toggleView.setSelected(true);
            // The height comes from preferences, saved when the keyboard was last shown; without a
            // saved value it is 300dp.
            panelView.getLayoutParams().height = keyboardManager
                    .getLastShownKeyboardHeight(activityRef.get());
            panelView.requestLayout();

            // Panel takes the keyboard's space; switch to adjust pan.
            activityRef.get().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

            // Rechecked after the layout request, then hidden using the edit text's window token.
            if (keyboardManager.isShowingKeyboard()) {
                keyboardManager.hideSoftInput(editText);
            }

        } else if (!isPanelOpen()) {
            toggleView.setSelected(true);
            panelView.getLayoutParams().height = keyboardManager
                    .getLastShownKeyboardHeight(activityRef.get());
            panelView.requestLayout();

            // Panel takes the keyboard's space; switch to adjust pan.
            activityRef.get().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        } else {
            // possibly it could happen when other third party keyboard running.
            Log.e(tag, "possible crashing due to third party soft keyboard is running.");
        }

    }

    private void closePanel() {
        if (activityRef == null) {
            throw new AssertionError("Activity reference cannot be null.");
        }

        // Does nothing when the panel is already closed. Otherwise it deselects the toggle,
        // collapses the panel and restores adjust-resize so the keyboard can resize the content
        // again.
        if (isPanelOpen()) {
            toggleView.setSelected(false);
            panelView.getLayoutParams().height = 0;
            panelView.requestLayout();

            activityRef.get().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * Posts an empty runnable to the anchor view after a short delay.
     */
    private void postLayoutDelay() {
        if (anchorView != null) {
            anchorView.postDelayed(new Runnable() {
                @Override
                public void run() {
                }
            }, 200);
        }

    }

    /**
     * Closes the panel if it is open.
     *
     * @return true if the panel was closed.
     */
    public boolean onBackPressed() {
        // The caller should skip its default back handling when this returns true.
        boolean backPressed = false;

        if (isPanelOpen()) {
            closePanel();
            backPressed = true;
        }

        return backPressed;
    }


    @Override
    public void onKeyboardVisibilityChanged(boolean keyboardWasOpen, int keyboardHeight) {
        if (activityRef != null) {
            // The keyboard has just appeared: go back to adjust-resize, and collapse an open panel
            // so the keyboard replaces it rather than stacking with it.
            if (keyboardWasOpen) {
                activityRef.get().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                if (isPanelOpen()) {
                    if (toggleView != null) {
                        toggleView.setSelected(false);
                    }
                    panelView.getLayoutParams().height = 0;
                    panelView.requestLayout();
                } else {
                    postLayoutDelay();
                }
            } else { // when keyboard closes
                // The keyboard has just hidden: an open panel keeps adjust-pan because it now
                // fills that space; with no panel open, adjust-resize returns and the toggle is
                // deselected.
                if (isPanelOpen()) {
                    activityRef.get().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                } else {
                    activityRef.get().getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                    if (toggleView != null) {
                        toggleView.setSelected(false);
                    }
                }
            }
        } else {
            Log.e(tag, "reference is null");
        }
    }

    @Override
    public void onClick(View v) {
        if (v == toggleView) {
            // A selected toggle means the panel is open, so a tap brings the keyboard back, and
            // the panel collapses once the keyboard-shown callback arrives. An unselected toggle
            // opens the panel.
            if (v.isSelected()) {
                showKeyboard();
                postLayoutDelay();
            } else {
                openPanel();
            }
        }
    }
}
