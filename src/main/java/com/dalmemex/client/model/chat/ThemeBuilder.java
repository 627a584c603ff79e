/*
 * Fills a single ChatTheme with fixed font, color and action bar choices for either a comic style
 * or the plain style. Both build methods write into the same instance created by the constructor
 * and return it, and they resolve colors through the given Context at build time.
 */
package com.dalmemex.client.model.chat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.dalmemex.R;

public class ThemeBuilder {

    /**
     * Each build call mutates and returns this same object, so calling a build method twice on one
     * builder also changes the theme returned earlier.
     */
    private ChatTheme theme;

    public ThemeBuilder() {
        theme = new ChatTheme();
    }

    /**
     * Accepts comic_pro or comic_light; the caller also picks the main color and action bar style
     * independently.
     */
    public ChatTheme buildComic(Context context, ChatTheme.ThemeId themeId, ChatTheme.ThemeColor themeColor, ChatTheme.ActionBarThemeId actionBarThemeId) {
        if (themeId.equals(ChatTheme.ThemeId.normal)) {
            // Rejects the plain id before any field is set, so the theme is left unchanged on
            // failure.
            throw new IllegalArgumentException("buildComicLight() is only for build comic mode theme");
        }
        theme.setThemeId(themeId.toString());
        theme.setFontsTypeFace(ChatTheme.TYPE_FACE_COMIC);
        theme.setFontsTypeFaceSpecial(ChatTheme.TYPE_FACE_COMIC_FOR_FIVE_CHARACTER);
        theme.setFontsTypeFaceSystem(ChatTheme.TYPE_FACE_COMIC_FOR_SYSTEM);
        theme.setMainThemeColor(themeColor);

        // Only comic_dark gets the dark action bar color; normal and comic_light both use the
        // primary color.
        int actionBarColorResId = actionBarThemeId.equals(ChatTheme.ActionBarThemeId.comic_dark) ? R.color.comic_actionbar_dark : R.color.primary;
        theme.setActionBarTheme(new ChatTheme.ActionBarTheme(actionBarThemeId.toString(), ContextCompat.getColor(context, actionBarColorResId),
                ContextCompat.getColor(context, R.color.white), ChatTheme.TYPE_FACE_COMIC_FOR_FIVE_CHARACTER, ChatTheme.TYPE_FACE_COMIC));

        return theme;
    }

    /**
     * Uses the default marker for every font and a white main color, with no action bar typefaces.
     */
    public ChatTheme buildNormal(Context context) {
        theme.setThemeId(ChatTheme.ThemeId.normal.toString());
        theme.setFontsTypeFace(ChatTheme.TYPE_FACE_DEFAULT);
        theme.setFontsTypeFaceSpecial(ChatTheme.TYPE_FACE_DEFAULT);
        theme.setFontsTypeFaceSystem(ChatTheme.TYPE_FACE_DEFAULT);
        theme.setMainThemeColor(ChatTheme.ThemeColor.WHITE);
        theme.setActionBarTheme(new ChatTheme.ActionBarTheme(ChatTheme.ActionBarThemeId.normal.toString(), ContextCompat.getColor(context, R.color.primary),
                ContextCompat.getColor(context, R.color.white)));
        return theme;
    }
}
