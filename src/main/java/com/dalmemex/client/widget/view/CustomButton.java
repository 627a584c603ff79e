/*
 * An ImageButton that tints its drawable with pressedColor while a touch is down and clears the
 * tint on release or cancel. Callers can also apply or remove an activeColor tint. Both colors
 * come from XML attributes.
 */
package com.dalmemex.client.widget.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.dalmemex.R;

public class CustomButton extends ImageButton {

    private static final String tag = CustomButton.class.getSimpleName();

    /**
     * Both colors default to 0 when the attribute is absent, or when the context-only constructor
     * is used, since it skips loading attributes.
     */
    private int pressedColor;
    private int activeColor;

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    private void loadAttributes(Context context, AttributeSet attrs) {

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CustomButton, 0, 0);
        pressedColor = typedArray.getColor(1, 0);
        activeColor = typedArray.getColor(2, 0);
        typedArray.recycle();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                getDrawable().setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing also removes a tint set by setActive, so an active button shows
                // untinted after it is pressed.
                getDrawable().clearColorFilter();
                break;

            default:
                break;
        }

        // Defers to ImageButton so normal click handling still runs.
        return super.onTouchEvent(event);
    }

    public void setActive() {
        getDrawable().setColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP);
    }

    public void setInActive() {
        getDrawable().clearColorFilter();
    }
}
