package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;

/** The account already chats with the user: the button opens that chat. */
public class InviteButtonListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectGridActivityNew activity;
    private final String accountUuid;
    private final String userUuid;

    public InviteButtonListener(DalmemexConnectGridActivityNew activity, String accountUuid, String userUuid) {
        this.activity = activity;
        this.accountUuid = accountUuid;
        this.userUuid = userUuid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DalmemexConnectGridActivityNew.openChatActivityFor(activity, accountUuid, userUuid);
    }
}
