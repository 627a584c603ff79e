package com.dalmemex.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * YouTube links of forum posts: the video id of a watch, short or embed link, and its thumbnail.
 */
public class YoutubeHelper {
    private static final Pattern ID = Pattern.compile("(?:youtu\\.be/|[?&]v=|/embed/|/v/)([A-Za-z0-9_-]{11})");

    /** The 11-character video id, or null when the link names none. */
    public static String extractYTId(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Matcher m = ID.matcher(url);
        return m.find() ? m.group(1) : null;
    }

    /** The thumbnail of the video, or "" without an id. */
    public static String formatYTThumnailUrl(String id) {
        return TextUtils.isEmpty(id) ? "" : "https://img.youtube.com/vi/" + id + "/0.jpg";
    }
}
