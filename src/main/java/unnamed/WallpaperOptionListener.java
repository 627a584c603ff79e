package unnamed;

import android.preference.Preference;

import com.dalmemex.client.app.preferences.ChatsPrefActivity;

/** A wallpaper row opens its dialog: the image sources (1001) or the reset (1002). */
public class WallpaperOptionListener implements Preference.OnPreferenceClickListener {
    private final ChatsPrefActivity activity;
    private final WallpaperAction action;

    public WallpaperOptionListener(ChatsPrefActivity activity, WallpaperAction action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.showDialog(action == WallpaperAction.SELECT_WALLPAPER ? 1001 : 1002);
        return true;
    }
}
