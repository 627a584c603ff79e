package com.dalmemex.client.emoji.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.AttributeSet;

/**
 * Emoji text view for a name that can carry a badge (a channel's subscriber badge) after it.
 */
public class EmojiSubscriberView extends EmojiTextView {

    private Drawable badgeDrawable;

    public EmojiSubscriberView(Context context) {
        super(context);
    }

    public EmojiSubscriberView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiSubscriberView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setBadgeDrawable(Drawable badgeDrawable) {
        this.badgeDrawable = badgeDrawable;
    }

    /**
     * Shows the text with the badge after it, scaled to the text size; without a badge the text
     * alone.
     */
    public void setTextWithBadge(CharSequence text) {
        if (badgeDrawable == null || text == null) {
            setText(text);
            return;
        }
        int height = Math.round(getTextSize());
        int width = badgeDrawable.getIntrinsicHeight() > 0
                ? height * badgeDrawable.getIntrinsicWidth() / badgeDrawable.getIntrinsicHeight() : height;
        badgeDrawable.setBounds(0, 0, width, height);
        SpannableStringBuilder builder = new SpannableStringBuilder(text).append("  ");
        builder.setSpan(new ImageSpan(badgeDrawable, ImageSpan.ALIGN_BOTTOM), builder.length() - 1,
                builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        setText(builder);
    }
}
