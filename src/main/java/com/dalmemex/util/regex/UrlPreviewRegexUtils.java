package com.dalmemex.util.regex;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Regular-expression helpers for reading meta tags out of a fetched page. Patterns match across
 * lines and ignore case.
 */
public class UrlPreviewRegexUtils {

    /**
     * Every value of group in the matches of pattern, in page order; an empty list for no match.
     */
    public static List<String> pregMatchAll(String content, String pattern, int group) {
        List<String> matches = new ArrayList<>();
        Matcher matcher = compile(pattern).matcher(content);
        while (matcher.find()) {
            matches.add(matcher.group(group));
        }
        return matches;
    }

    /**
     * The value of group in the first match of pattern, or "" when nothing matches.
     */
    public static String pregMatch(String content, String pattern, int group) {
        Matcher matcher = compile(pattern).matcher(content);
        return matcher.find() ? matcher.group(group) : "";
    }

    /**
     * Line breaks and tabs become spaces, runs of spaces shrink to one, and the ends are trimmed.
     */
    public static String extendedTrim(String content) {
        return content.replaceAll("[\\r\\n\\t]", " ").replaceAll(" {2,}", " ").trim();
    }

    private static Pattern compile(String pattern) {
        return Pattern.compile(pattern, Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    }
}
