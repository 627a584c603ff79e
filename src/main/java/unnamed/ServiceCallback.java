package unnamed;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.controller.ServiceManager;

/** The connect grid asks for its countries again once the chat service is connected. */
public class ServiceCallback implements ServiceManager.Callback {
    private final DalmemexConnectFragment fragment;

    public ServiceCallback(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onConnectionStatusChanged(int connectionStatus) {
    }

    @Override
    public void onChatStateChange(String chatId, String status) {
    }

    @Override
    public void connectionStatusChanged(boolean connected, boolean willReconnect) {
        if (connected) {
            fragment.initGridRequest();
        }
    }
}
