package com.dalmemex.util;

/** Emoji checks for names and text. */
public class EmojiUtils {
    /** True for a char that can't be part of an emoji (nor a surrogate half of one). */
    public static boolean isNotEmojiCharacter(char c) {
        return c == 0x0 || c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                || (c >= 0xE000 && c <= 0xFFFD) && !(c >= 0x2600 && c <= 0x27BF);
    }
}
