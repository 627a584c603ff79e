package unnamed;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.request.QueryProfileRequest;

/**
 * Until the lobby stops it, looks up the jids of the enabled accounts (the answer comes back as
 * MSG_ID_QUERY_OLD_JID_COMPLETED, 17) and asks for the next look-up a minute on (18).
 */
public class LobbyRefreshJidRunnable implements Runnable {
    private final LobbyActivityNew activity;

    public LobbyRefreshJidRunnable(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.mStopRefreshJid) {
            return;
        }
        AsyncRequest.Payload payload = LobbyActivityNew.getForceUpdatePayload();
        payload.handler = LobbyActivityNew.getHandler(activity);
        QueryProfileRequest.start(payload, LobbyActivityNew.MSG_ID_QUERY_OLD_JID_COMPLETED, AccountsUtils.getEnabledVisibleAccountUuids(activity));
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_REFRESH_JID);
    }
}
