/*
 * School entry from the school list, with a case-insensitive name search and a short user-count
 * label.
 */
package com.dalmemex.client.forums.data;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForumSchool {
    @SerializedName("id")
    public int id;

    @SerializedName("name")
    public String name;

    @SerializedName("user_count")
    public int userCount;

    /**
     * Text is matched literally, not as a regex, ignoring case: "high" finds "North High School".
     * Null or empty text or name gives false.
     */
    public boolean match(String text) {
        if (TextUtils.isEmpty(text))    return false;
        if (TextUtils.isEmpty(name))    return false;
        Pattern pattern = Pattern.compile(text, Pattern.CASE_INSENSITIVE | Pattern.LITERAL);
        Matcher matcher = pattern.matcher(name);
        return matcher.find();
    }

    /**
     * Truncates rather than rounds: 1,999 gives "1k", 2,345,678 gives "2m"; 999,000,000 and up is
     * capped at "999m"; below 1,000, negatives included, the number prints as is.
     */
    private String formatCount(int count) {
        if (count >= 999000000) {
            return "999m";
        } else if (count >= 1000000) {
            return Integer.toString(count/1000000) + "m";
        } else if (count >= 1000) {
            return Integer.toString(count/1000) + "k";
        } else {
            return Integer.toString(count);
        }
    }

    public String getUserCountText() {
        return formatCount(userCount);
    }

    public boolean valid() {
        return id >= 0;
    }
}
