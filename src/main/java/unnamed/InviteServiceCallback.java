package unnamed;

import android.text.TextUtils;
import android.view.MenuItem;

import com.dalmemex.client.app.deprecated.DalmemexConnectInviteActivity;
import com.dalmemex.client.controller.ServiceManager;

/** Send (when the screen has one) is enabled only while connected and the message has text. */
public class InviteServiceCallback implements ServiceManager.Callback {
    private final DalmemexConnectInviteActivity activity;

    public InviteServiceCallback(DalmemexConnectInviteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConnectionStatusChanged(int connectionStatus) {
    }

    @Override
    public void onChatStateChange(String chatId, String status) {
    }

    @Override
    public void connectionStatusChanged(boolean connected, boolean willReconnect) {
        MenuItem send = DalmemexConnectInviteActivity.getSendMenuItem(activity);
        if (send != null) {
            send.setEnabled(connected && !TextUtils.isEmpty(
                    DalmemexConnectInviteActivity.getMessageInput(activity).getText().toString().trim()));
        }
    }
}
