package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;
import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** OK on the first-use notice opens the Dalmemex Connect grid (which clears the first-use flag once it has loaded). */
public class LobbyFirstConnectListener implements DialogInterface.OnClickListener {
    private final LobbyActivityNew activity;

    public LobbyFirstConnectListener(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, DalmemexConnectGridActivityNew.class));
    }
}
