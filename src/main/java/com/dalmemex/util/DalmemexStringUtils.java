package com.dalmemex.util;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;

import java.util.regex.Matcher;

public class DalmemexStringUtils {

    /**
     * Whether the text holds an emoji: a picture code point (symbols and pictographs, dingbats,
     * flags) or the emoji presentation selector.
     */
    public static boolean containsEmoji(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            if ((c >= 0x1F000 && c <= 0x1FAFF) || (c >= 0x2600 && c <= 0x27BF)
                    || (c >= 0x2300 && c <= 0x23FF) || (c >= 0x2B00 && c <= 0x2BFF) || c == 0xFE0F) {
                return true;
            }
            i += Character.charCount(c);
        }
        return false;
    }

    public static boolean containsCJKCharacter(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        for (int i = 0; i < text.length(); ) {
            int c = text.codePointAt(i);
            Character.UnicodeScript script = Character.UnicodeScript.of(c);
            if (script == Character.UnicodeScript.HAN || script == Character.UnicodeScript.HIRAGANA
                    || script == Character.UnicodeScript.KATAKANA || script == Character.UnicodeScript.HANGUL) {
                return true;
            }
            i += Character.charCount(c);
        }
        return false;
    }

    public static boolean isASCIIOnly(String text) {
        if (text == null)
            return false;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) > 0x7F)
                return false;
        }
        return true;
    }

    public static int countNumberOfLineBreak(String text) {
        int count = 0;
        for (int i = 0; text != null && i < text.length(); i++) {
            if (text.charAt(i) == '\n')
                count++;
        }
        return count;
    }

    /**
     * The text without punctuation and symbols ("a-b!" gives "ab").
     */
    public static String ignoreSymbol(String text) {
        return text == null ? null : text.replaceAll("[\\p{P}\\p{S}]", "");
    }

    public static boolean containUrl(String text) {
        return extractUrl(text) != null;
    }

    /**
     * The first web address in the text; null when there is none.
     */
    public static String extractUrl(String text) {
        if (TextUtils.isEmpty(text))
            return null;
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        return matcher.find() ? matcher.group() : null;
    }

    /**
     * The host of a url without "www." ("https://www.example.com/a" gives "example.com").
     */
    public static String getDomainName(String url) {
        if (TextUtils.isEmpty(url))
            return url;
        String host = Uri.parse(url.contains("://") ? url : "http://" + url).getHost();
        if (host == null)
            return url;
        return host.startsWith("www.") ? host.substring(4) : host;
    }
}
