package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.util.Network;

import java.util.List;

/**
 * Terms accepted: with a network, the lobby asks whether its Dalmemex Number has Dalmemex Connect
 * (the answer comes back as MSG_ESTABLISH_DALMEMEX_COMPLETED, 31, under a progress dialog);
 * without one it says so (dialog 1007).
 */
public class LobbyConnectTermsListener implements DialogInterface.OnClickListener {
    private final LobbyActivityNew activity;

    public LobbyConnectTermsListener(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (!Network.isConnected(activity)) {
            activity.showDialog(1007);
            return;
        }
        List<String> numbers = AccountsUtils.getEnabledVisibleDalmemexNum(activity);
        AsyncRequest.Payload payload = LobbyActivityNew.getForceUpdatePayload();
        payload.handler = LobbyActivityNew.getHandler(activity);
        activity.showDialog(1000);
        QueryDalmemexNumberJidRequest.start(payload, LobbyActivityNew.MSG_ESTABLISH_DALMEMEX_COMPLETED, numbers.isEmpty() ? "" : numbers.get(0));
    }
}
