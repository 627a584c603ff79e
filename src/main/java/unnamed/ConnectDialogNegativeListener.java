package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.request.SubmitActiveDalmemexConnectRequest;

/** Connect set to off (state 1) on the server; the reply comes as message 101. */
public class ConnectDialogNegativeListener implements DialogInterface.OnClickListener {
    private final AccountInfoActivityNew activity;

    public ConnectDialogNegativeListener(AccountInfoActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountInfoActivityNew.setConnectState(activity, 1);
        activity.showDialog(activity.dialogProgressId);
        SubmitActiveDalmemexConnectRequest.start(activity, AccountInfoActivityNew.getQueryPayload(), 101,
                AccountInfoActivityNew.getAccountUuid(activity), false);
    }
}
