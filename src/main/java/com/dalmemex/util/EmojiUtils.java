package com.dalmemex.util;

/**
 * Tells emoji apart from text, e.g. for a name's first character.
 */
public class EmojiUtils {
    /** False for a surrogate (emoji beyond the BMP), a dingbat or a misc symbol, or a variation selector. */
    public static boolean isNotEmojiCharacter(char c) {
        return !Character.isSurrogate(c) && !(c >= 0x2600 && c <= 0x27BF) && !(c >= 0xFE00 && c <= 0xFE0F);
    }

    /** Loads the emoji set ahead of the first parse. */
    public static void initialize(android.content.Context context) {
        com.dalmemex.client.emoji.EmojiLoader.getInstance(context);
    }

    /** The text with its emoji drawn as images (at a default text size), or as plain text when images is false; null for null. */
    public static android.text.SpannableStringBuilder parse(String text, boolean images) {
        if (text == null) {
            return null;
        }
        android.content.Context context = com.dalmemex.client.app.MainApplication.getInstance();
        android.text.SpannableStringBuilder emojified = images
                ? com.dalmemex.client.emoji.EmojiLoader.getInstance(context).emojify(text, new android.widget.TextView(context)) : null;
        return emojified != null ? emojified : new android.text.SpannableStringBuilder(text);
    }

    /** Draws the emoji in s from start, count chars long: in s itself when it takes spans (null returned), else in a new text. */
    public static android.text.SpannableStringBuilder parse(CharSequence s, int start, int count, boolean images) {
        if (s == null || !images) {
            return null;
        }
        android.content.Context context = com.dalmemex.client.app.MainApplication.getInstance();
        android.text.SpannableStringBuilder emojified = com.dalmemex.client.emoji.EmojiLoader.getInstance(context).emojify(s, new android.widget.TextView(context));
        if (!(s instanceof android.text.Spannable)) {
            return emojified;
        }
        for (android.text.style.ImageSpan span : emojified.getSpans(start, start + count, android.text.style.ImageSpan.class)) {
            if (((android.text.Spannable) s).getSpanStart(span) < 0) {
                ((android.text.Spannable) s).setSpan(span, emojified.getSpanStart(span), emojified.getSpanEnd(span), android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return null;
    }
}
