package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.preferences.ChatsPrefActivity;

/** OK on the reset notice drops the dialog, so the next reset builds it (and clears) again. */
public class ResetWallpaperListener implements DialogInterface.OnClickListener {
    private final ChatsPrefActivity activity;

    public ResetWallpaperListener(ChatsPrefActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(1002);
    }
}
