package com.dalmemex.util;

import android.content.Context;

/**
 * Stickers travel as the int "resid" of a type 31 message. Its hex form is the sticker code:
 * "10001", the pack digit (1 rin, 2 ssupitch, 3 porori, 4 nalchi) and a two-digit number, drawn by
 * the drawable bubble_smile_&lt;pack&gt;_&lt;number&gt;. Example: 0x10001407 is "10001407", bubble_smile_nalchi_7.
 */
public class StickersUtils {

    private static final String PREFIX = "10001";
    private static final String[] PACKS = {"rin", "ssupitch", "porori", "nalchi"};

    public static class Sticker {
        /** Drawable shown for the sticker. */
        public int resId;
    }

    public static String revertResourceID(int resId) {
        return Integer.toHexString(resId);
    }

    /**
     * Drawable of a sticker code, 0 when the code is not a known sticker.
     */
    public static int getDrawableID(Context context, String code) {
        if (code == null || code.length() != PREFIX.length() + 3 || !code.startsWith(PREFIX)) {
            return 0;
        }
        int pack = code.charAt(PREFIX.length()) - '1';
        if (pack < 0 || pack >= PACKS.length) {
            return 0;
        }
        int number;
        try {
            number = Integer.parseInt(code.substring(PREFIX.length() + 1));
        } catch (NumberFormatException e) {
            return 0;
        }
        return ImageUtil.getImageResIdByName(context, "bubble_smile_" + PACKS[pack] + "_" + number);
    }
}
