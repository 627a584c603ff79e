package com.dalmemex.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * A dotted version name ("2.0.12"). Versions compare part by part as numbers, missing parts
 * count as 0 ("2.0" equals "2.0.0"), and a part counts only its leading digits ("3-beta" is 3).
 */
public class Version implements Comparable<Version> {

    private final int[] parts;

    public Version(String version) {
        parts = splitVersion(version);
    }

    /**
     * The numeric parts of a version name, at least three ("2.1" gives {2, 1, 0}).
     */
    public static int[] splitVersion(String version) {
        String[] texts = TextUtils.isEmpty(version) ? new String[0] : version.trim().split("\\.");
        int[] parts = new int[Math.max(3, texts.length)];
        for (int i = 0; i < texts.length; i++) {
            int end = 0;
            while (end < texts[i].length() && end < 9 && Character.isDigit(texts[i].charAt(end)))
                end++;
            parts[i] = end == 0 ? 0 : Integer.parseInt(texts[i].substring(0, end));
        }
        return parts;
    }

    /**
     * -1, 0 or 1 as version a is lower than, equal to or higher than version b.
     */
    public static int compare(String a, String b) {
        return new Version(a).compareTo(new Version(b));
    }

    @Override
    public int compareTo(Version other) {
        int length = Math.max(parts.length, other.parts.length);
        for (int i = 0; i < length; i++) {
            int mine = i < parts.length ? parts[i] : 0;
            int theirs = i < other.parts.length ? other.parts[i] : 0;
            if (mine != theirs)
                return mine < theirs ? -1 : 1;
        }
        return 0;
    }

    public int compareToStr(String version) {
        return compareTo(new Version(version));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Version && compareTo((Version) o) == 0;
    }

    @Override
    public int hashCode() {
        int last = parts.length;
        while (last > 0 && parts[last - 1] == 0)
            last--;
        return Arrays.hashCode(Arrays.copyOf(parts, last));
    }

    /**
     * The installed app's version name; null when the package is not found.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Version", "no package info ", e);
            return null;
        }
    }

    /**
     * The app version stored at the last start (SharedPrefs.DALMEMEX_VERSION); "" before the first.
     */
    public static String getAppVersionFromPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("dalmemex_version", "");
    }
}
