/*
 * Describes how a chat room looks: font asset paths, a main color, and an action bar style, all
 * serialized by Gson under snake_case keys. ThemeBuilder fills instances with fixed combinations
 * of the static font constants and enum values below. The main color is kept as an int ordinal of
 * ThemeColor, so the getter and setter convert between the enum and that stored number. Enum names
 * from ThemeId and ActionBarThemeId are stored as plain strings through toString(), not as enum
 * fields.
 */
package com.dalmemex.client.model.chat;

import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.dalmemex.R;
import com.google.gson.annotations.SerializedName;

public class ChatTheme {
    /**
     * Font asset paths shared by every theme; being static they are never part of the serialized
     * JSON.
     */
    public static transient String TYPE_FACE_COMIC = "fonts/KOMTXT__.ttf";
    public static transient String TYPE_FACE_COMIC_FOR_SYSTEM = "fonts/KOMTXTK_.ttf";
    public static transient String TYPE_FACE_COMIC_FOR_FIVE_CHARACTER = "fonts/BadaBoomProBB.ttf";

    /**
     * Stored in all three font fields by ThemeBuilder.buildNormal, in place of an asset path.
     */
    public static transient String TYPE_FACE_DEFAULT = "default";

    @SerializedName("theme_id")
    protected String mThemeId;
    @SerializedName("main_color")
    protected int mMainThemeColor;
    @SerializedName("fonts_type_face")
    protected String mFontsTypeFace;
    @SerializedName("fonts_type_face_special")
    protected String mFontsTypeFaceSpecial;
    @SerializedName("fonts_type_face_system")
    protected String mFontsTypeFaceSystem;
    @SerializedName("action_bar_theme")
    protected ActionBarTheme actionBarTheme;

    public ChatTheme() {

    }

    public String getThemeId() {
        return mThemeId;
    }

    public void setThemeId(String mThemeId) {
        this.mThemeId = mThemeId;
    }

    public String getFontsTypeFace() {
        return mFontsTypeFace;
    }

    public void setFontsTypeFace(String mFontsTypeFace) {
        this.mFontsTypeFace = mFontsTypeFace;
    }

    public String getFontsTypeFaceSpecial() {
        return mFontsTypeFaceSpecial;
    }

    public void setFontsTypeFaceSpecial(String mFontsTypeFaceSpecial) {
        this.mFontsTypeFaceSpecial = mFontsTypeFaceSpecial;
    }

    public String getFontsTypeFaceSystem() {
        return mFontsTypeFaceSystem;
    }

    public void setFontsTypeFaceSystem(String mFontsTypeFaceSystem) {
        this.mFontsTypeFaceSystem = mFontsTypeFaceSystem;
    }

    /**
     * Falls back to WHITE for any index outside the enum, for example 5 or -1 with two constants;
     * 1 maps to BLACK.
     */
    public ThemeColor getMainThemeColor() {
        return (mMainThemeColor >= 0 && mMainThemeColor < ThemeColor.values().length) ? ThemeColor.values()[mMainThemeColor] : ThemeColor.WHITE;
    }

    /**
     * Stores only the ordinal, so passing null throws a NullPointerException here.
     */
    public void setMainThemeColor(ThemeColor mainThemeColor) {
        this.mMainThemeColor = mainThemeColor.ordinal();
    }

    public ActionBarTheme getActionBarTheme() {
        return actionBarTheme;
    }

    public void setActionBarTheme(ActionBarTheme actionBarTheme) {
        this.actionBarTheme = actionBarTheme;
    }

    /**
     * Action bar colors are already resolved color ints, not resource ids, since ThemeBuilder
     * passes ContextCompat.getColor results.
     */
    public static class ActionBarTheme {
        @SerializedName("theme_id")
        private String themeId;
        @SerializedName("bg_color")
        private int backgroundColor;
        @SerializedName("text_color")
        private int textColor;
        @SerializedName("title_type_face")
        String titleTypeFace;
        @SerializedName("subtitle_type_face")
        String subtitleTypeFace;

        public ActionBarTheme(String themeId, int backGroundColor, int textColor, String titleTypeFace, String subtitleTypeFace) {
            this.themeId = themeId;
            this.backgroundColor = backGroundColor;
            this.textColor = textColor;
            this.titleTypeFace = titleTypeFace;
            this.subtitleTypeFace = subtitleTypeFace;
        }

        /**
         * Leaves both typeface fields null; buildNormal uses this form.
         */
        public ActionBarTheme(String themeId, int backGroundColor, int textColor) {
            this(themeId, backGroundColor, textColor, null, null);
        }

        public String getThemeId() {
            return themeId;
        }

        public int getBackGroundColor() {
            return backgroundColor;
        }

        public int getTextColor() {
            return textColor;
        }

        public String getTitleTypeFace() {
            return titleTypeFace;
        }

        public String getSubtitleTypeFace() {
            return subtitleTypeFace;
        }

    }

    /**
     * Its names are stored in ActionBarTheme.themeId through toString(), so renaming a constant
     * changes the stored string.
     */
    public enum ActionBarThemeId {
        normal,
        comic_light,
        comic_dark
    }

    /**
     * Order matters because mMainThemeColor holds the ordinal: inserting or reordering constants
     * changes which color a stored number means.
     */
    public enum ThemeColor {

        WHITE(R.color.comic_theme_color_white),
        BLACK(R.color.comic_theme_color_black);

        private int colorResId;

        ThemeColor(int colorId) {
            this.colorResId = colorId;
        }

        /**
         * Resolves the resource id to a color int for the given context.
         */
        public int getColor(Context context) {
            return ContextCompat.getColor(context, colorResId);
        }
    }

    /**
     * buildComic rejects normal; buildNormal uses normal.
     */
    public enum ThemeId {
        comic_pro,
        comic_light,
        normal
    }

}
