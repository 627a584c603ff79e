package com.dalmemex.client.emoji.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.dalmemex.client.emoji.EmojiLoader;

/**
 * Text view that shows the emoji of its text as emoji images.
 */
public class EmojiTextView extends AppCompatTextView {

    public EmojiTextView(Context context) {
        super(context);
    }

    public EmojiTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(EmojiLoader.getInstance(getContext()).emojify(text, this), type);
    }

    @Override
    public void invalidateDrawable(Drawable drawable) {
        if (drawable instanceof EmojiLoader.EmojiDrawable) {
            invalidate();
        } else {
            super.invalidateDrawable(drawable);
        }
    }
}
