/*
 * Keeps one process-wide list of ComicAvatarInfo entries, which the list itself provides through
 * its ArrayList base. The entries are loaded from JSON in encrypted preferences when the instance
 * is first created. save writes the whole list back as JSON. The selected position is stored
 * separately as a plain int preference.
 */
package com.dalmemex.client.app.wink;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.util.GsonHelper;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ComicAvatarList extends ArrayList<ComicAvatarInfo> {
    private static ComicAvatarList instance;

    /**
     * Created on the first call, which is when the preferences are read; later calls reuse it
     * without reloading.
     */
    public static ComicAvatarList getInstance() {
        if (instance == null) {
            instance = new ComicAvatarList();
        }
        return instance;
    }

    private ComicAvatarList() {
        loadFromPrefs();
    }

    public List<ComicAvatarInfo> get() {
        return this;
    }

    private synchronized void loadFromPrefs() {
        final String json = MainApplication.getInstance().getConfig()
                .getEncryptStringPrefs("comic_avatar_list", null);
        // When nothing is stored, the list stays empty and no blank entries are added.
        clear();

        if (json != null) {
            final Type type = new TypeToken<List<ComicAvatarInfo>>() {
            }.getType();
            final List<ComicAvatarInfo> list = GsonHelper.getGson().fromJson(json, type);

            if (list != null) {
                addAll(list);

                // Pad the list with empty entries up to 15 positions
                int itemsToAdd = 15 - list.size();
                if (itemsToAdd > 0) {
                    for (int i = 0; i < itemsToAdd; i++) {
                        add(new ComicAvatarInfo("", ""));
                    }
                }
            }
        }
    }

    public synchronized void save() {
        // Serializes the whole list, blank padding entries included, so they are stored from then
        // on.
        MainApplication.getInstance().getConfig().putEncryptStringPrefs("comic_avatar_list", GsonHelper.toJson(get()));
    }

    public synchronized void saveSelectedPosition(int position) {
        MainApplication.getInstance().getConfig().putIntPrefs("comic_avatar_selected_position", position);
    }

    public synchronized int loadSelectedPosition() {
        // Falls back to position 0 when no position was ever saved.
        return MainApplication.getInstance().getConfig().getIntPrefs("comic_avatar_selected_position", 0);
    }
}
