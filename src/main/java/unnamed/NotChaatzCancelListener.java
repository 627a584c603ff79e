package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;

/** No number of one's own, and none wanted: the grid stays, the dialog closes. */
public class NotChaatzCancelListener implements DialogInterface.OnClickListener {

    public NotChaatzCancelListener(DalmemexConnectGridActivityNew activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
