package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;
import com.dalmemex.provider.util.AccountsUtils;

/** The account moved to another device: it becomes expired and hidden, and the chat list is built again. */
public class LobbyTransferredContinueListener implements DialogInterface.OnClickListener {
    private final LobbyActivityNew activity;
    private final String accountUuid;

    public LobbyTransferredContinueListener(LobbyActivityNew activity, String accountUuid) {
        this.activity = activity;
        this.accountUuid = accountUuid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AccountsUtils.updateAccountStatus(activity, accountUuid, 3, false);
        LobbyActivityNew.updateListCursor(activity);
    }
}
