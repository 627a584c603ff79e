package com.dalmemex.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * Keyboard-aware layout that swaps the soft keyboard with an input view of the same height (the
 * emoji panel, the recorder), so that at most one of them is open.
 */
public class InputAwareLayout extends CustomKeyboardLayout implements CustomKeyboardLayout.OnKeyboardShownListener {

    private InputView currentInput;

    public InputAwareLayout(Context context) {
        this(context, null);
    }

    public InputAwareLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InputAwareLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnKeyboardShownListener(this);
    }

    @Override
    public void onKeyboardShown() {
        hideAttachedInput(true);
    }

    /**
     * Opens input in place of the keyboard (or of the input view open now) at the keyboard's height.
     */
    public void show(EditText imeTarget, final InputView input) {
        if (isKeyboardOpened()) {
            postOnKeyboardClosed(new Runnable() {
                @Override
                public void run() {
                    hideAttachedInput(true);
                    input.show(getKeyboardHeight(), true);
                    currentInput = input;
                }
            });
            hideSoftInput(imeTarget);
        } else {
            if (currentInput != null) {
                currentInput.hide(true);
            }
            input.show(getKeyboardHeight(), currentInput != null);
            currentInput = input;
        }
    }

    public InputView getCurrentInput() {
        return currentInput;
    }

    public boolean isInputOpen() {
        return isKeyboardOpened() || (currentInput != null && currentInput.isShowing());
    }

    /**
     * Opens the keyboard on input; the input view open now closes once the keyboard is up.
     */
    public void showSoftkey(final EditText input) {
        postOnKeyboardOpened(new Runnable() {
            @Override
            public void run() {
                hideAttachedInput(true);
            }
        });
        input.post(new Runnable() {
            @Override
            public void run() {
                input.requestFocus();
                inputMethodManager().showSoftInput(input, 0);
            }
        });
    }

    /**
     * Closes the keyboard if it is open, else the input view.
     */
    public void hideCurrentInput(EditText imeTarget) {
        if (isKeyboardOpened()) {
            hideSoftInput(imeTarget);
        } else {
            hideAttachedInput(false);
        }
    }

    public void hideAttachedInput(boolean instant) {
        if (currentInput != null) {
            currentInput.hide(instant);
        }
        currentInput = null;
    }

    private void hideSoftInput(EditText imeTarget) {
        inputMethodManager().hideSoftInputFromWindow(imeTarget.getWindowToken(), 0);
    }

    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public interface InputView {
        void show(int height, boolean animated);

        void hide(boolean animated);

        boolean isShowing();
    }
}
