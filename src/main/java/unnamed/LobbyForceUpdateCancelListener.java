package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** Declining the required update leaves the lobby. */
public class LobbyForceUpdateCancelListener implements DialogInterface.OnClickListener {
    private final LobbyActivityNew activity;

    public LobbyForceUpdateCancelListener(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
