package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;

/** The note that connect is off for the number is closed. */
public class ConnectDisabledListener implements DialogInterface.OnClickListener {

    public ConnectDisabledListener(DalmemexConnectFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
