package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.request.SubmitActiveDalmemexConnectRequest;

/** Connect set to on (state 2) on the server; the reply comes as message 101. */
public class ConnectDialogPositiveListener implements DialogInterface.OnClickListener {
    private final AccountInfoActivityNew activity;

    public ConnectDialogPositiveListener(AccountInfoActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountInfoActivityNew.setConnectState(activity, 2);
        activity.showDialog(activity.dialogProgressId);
        SubmitActiveDalmemexConnectRequest.start(activity, AccountInfoActivityNew.getQueryPayload(), 101,
                AccountInfoActivityNew.getAccountUuid(activity), true);
    }
}
