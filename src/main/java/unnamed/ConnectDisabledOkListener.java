package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectInviteActivity;

/** OK on "connect not allowed" for the account closes the invitation screen. */
public class ConnectDisabledOkListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectInviteActivity activity;

    public ConnectDisabledOkListener(DalmemexConnectInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
