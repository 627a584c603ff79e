package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** OK on the Wi-Fi-off notice closes it; the download waits for Wi-Fi. */
public class LobbyDownloadConfirmListener implements DialogInterface.OnClickListener {
    private final LobbyActivityNew activity;

    public LobbyDownloadConfirmListener(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(1003);
    }
}
