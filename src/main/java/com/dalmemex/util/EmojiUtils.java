package com.dalmemex.util;

/**
 * Tells emoji apart from text, e.g. for a name's first character.
 */
public class EmojiUtils {
    /** False for a surrogate (emoji beyond the BMP), a dingbat or a misc symbol, or a variation selector. */
    public static boolean isNotEmojiCharacter(char c) {
        return !Character.isSurrogate(c) && !(c >= 0x2600 && c <= 0x27BF) && !(c >= 0xFE00 && c <= 0xFE0F);
    }
}
