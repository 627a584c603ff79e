package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** OK on the notice that Dalmemex Connect is off for the number closes it. */
public class LobbyConnectDisabledListener implements DialogInterface.OnClickListener {
    private final LobbyActivityNew activity;

    public LobbyConnectDisabledListener(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.dismissDialog(1006);
    }
}
