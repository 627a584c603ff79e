package com.dalmemex.util;

import android.app.Activity;
import android.content.Intent;

import com.dalmemex.client.app.preferences.SelectImageActivity;
import com.dalmemex.client.app.preferences.SelectImagePreviewActivity;
import com.dalmemex.client.widget.WallpaperPagerAdapter;

import java.util.Arrays;
import java.util.List;

/** The built-in chat wallpapers: their names (the value stored as the wallpaper), drawables and grid. */
public class WallpaperLibraryUtils {
    private static final List<String> NAMES = Arrays.asList("tab4_android_bg_chat_01", "tab4_android_bg_chat_02",
            "tab4_android_bg_chat_03", "tab4_android_bg_chat_04", "tab4_android_bg_chat_05", "tab4_android_bg_chat_06",
            "tab4_android_bg_chat_07", "tab4_android_bg_chat_08", "tab4_android_bg_chat_09");

    /** In the order of the preview's pages. */
    public static List<String> getSelectableArray() {
        return NAMES;
    }

    /** The drawable of a library wallpaper, 0 for another name. */
    public static int getResourceID(String fileName) {
        int i = NAMES.indexOf(fileName);
        return i < 0 ? 0 : WallpaperPagerAdapter.IMAGE_RES_ID[i];
    }

    public static void startSelectWallpaperFromLibraryActivity(Activity activity) {
        Intent intent = new Intent(activity, SelectImageActivity.class);
        intent.putExtra("action", SelectImagePreviewActivity.ACTION_SHOW_WALLPAPER_LIBRARY);
        activity.startActivity(intent);
    }
}
