package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.preferences.ChatsPrefActivity;
import com.dalmemex.util.ImageSourceUtils;

/** The chosen row of the source dialog starts that image source. */
public class WallpaperSelectListener implements DialogInterface.OnClickListener {
    private final ChatsPrefActivity activity;

    public WallpaperSelectListener(ChatsPrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ChatsPrefActivity.startImageSourceFor(activity, ImageSourceUtils.getSelectableWallpaperArray().get(which).id);
    }
}
