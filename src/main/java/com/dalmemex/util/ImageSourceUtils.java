/*
 * Builds a fixed table of image sources when the class loads. From it, the class creates an
 * id-to-item index, a camera-plus-gallery list and a camera-plus-gallery-plus-wallpaper-library
 * list. The lists and the index are shared statics returned directly to callers, and nothing
 * changes them after loading.
 */
package com.dalmemex.util;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import com.dalmemex.R;

public class ImageSourceUtils {
    public final static int SOURCE_CAMERA = 0x1;
    public final static int SOURCE_GALLERY = 0x2;
    public final static int SOURCE_WALLPAPER_LIBRARY = 0x3;

    /**
     * Order here sets the order of getSelectableArray; the wallpaper list below adds the library
     * source as its third item.
     */
    private final static int[] selectableIds = new int[] {SOURCE_CAMERA, SOURCE_GALLERY};
    private final static int[] wallpaperIds = new int[] {SOURCE_CAMERA, SOURCE_GALLERY, SOURCE_WALLPAPER_LIBRARY};
    /**
     * Each row holds an id, a string resource for the name and a drawable resource for the icon.
     * The final all-zero row is the sentinel that stops the loading loop: without it the loop
     * would read past the end of the array and throw. For the same reason, a real source cannot
     * use id 0.
     */
    private final static int[][] itemTable = new int[][] {
            {SOURCE_CAMERA, R.string.image_source_camera, R.drawable.ic_image_source_camera},
            {SOURCE_GALLERY, R.string.image_source_gallery, R.drawable.ic_picture},
            {SOURCE_WALLPAPER_LIBRARY, R.string.image_source_wallpaper_library, R.drawable.ic_picture},
            {0, 0, 0} // keep end
    };

    private static List<Item> selectableItems = new ArrayList<Item>();
    private static List<Item> selectableWallpaperItems = new ArrayList<Item>();
    private static SparseArray<Item> itemsById = new SparseArray<Item>();

    static {
        // Stops at the first row whose id is 0, so any rows placed after the sentinel are ignored.
        for (int i = 0; itemTable[i][0] != 0; i += 1) {
            int[] table = itemTable[i];
            Item item = new Item();
            item.id = table[0];
            item.name = table[1];
            item.icon = table[2];

            itemsById.append(item.id, item);
        }

        Item item;

        // Ids missing from the table are skipped, which would shorten the list without any error.
        for (int id : selectableIds) {
            item = itemsById.get(id);

            if (item != null) {
                selectableItems.add(item);
            }
        }

        for (int id : wallpaperIds) {
            item = itemsById.get(id);

            if (item != null) {
                selectableWallpaperItems.add(item);
            }
        }
    }

    /**
     * Returns null for an id that is not in the table, including 0.
     */
    public static Item getItem(int id) {
        return itemsById.get(id);
    }

    public static List<Item> getSelectableArray() {
        return selectableItems;
    }

    public static List<Item> getSelectableWallpaperArray() {
        return selectableWallpaperItems;
    }

    /**
     * name and icon hold resource ids taken from the table, not text or images.
     */
    public static class Item {
        public int id;
        public int name;
        public int icon;
    }
}
