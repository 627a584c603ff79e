package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.ChatActivity;
import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;

/** The account already chats with the user: OK opens that chat. */
public class InviteConfirmListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectGridActivity activity;
    private final String accountUuid;
    private final String userUuid;

    public InviteConfirmListener(DalmemexConnectGridActivity activity, String accountUuid, String userUuid) {
        this.activity = activity;
        this.accountUuid = accountUuid;
        this.userUuid = userUuid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, ChatActivity.class);
        intent.putExtra("type", 4);
        intent.putExtra("account_uuid", accountUuid);
        intent.putExtra("subject_uuid", userUuid);
        activity.startActivity(intent);
    }
}
