package com.dalmemex.util;

/** Text filters for ids the user types. */
public class TextFilterUtils {
    /** Keeps only the characters a Dalmemex ID may hold: letters, digits, '_' and '.'. */
    public static String stringFilter(String text) {
        return text == null ? "" : text.replaceAll("[^A-Za-z0-9_.]", "");
    }
}
