package unnamed;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;
import com.dalmemex.client.controller.ServiceManager;

/** The chat service's connection changed: the lobby counts its pending requests again. */
public class LobbyServiceCallback implements ServiceManager.Callback {
    private final LobbyActivityNew activity;

    public LobbyServiceCallback(LobbyActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStatusChanged(int connectionStatus) {
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_REFRESH_PENDING_BADGES);
    }

    @Override
    public void onChatStateChange(String chatId, String status) {
    }

    @Override
    public void connectionStatusChanged(boolean connected, boolean willReconnect) {
    }
}
