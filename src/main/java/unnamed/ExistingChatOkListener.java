package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectInviteActivity;
import com.dalmemex.service.xmpp.ChatServer;
import com.dalmemex.util.NavigationUtils;

/** OK on "chat exists" opens that connect chat (type 4) instead of inviting again. */
public class ExistingChatOkListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectInviteActivity activity;
    private final String buddyUuid;

    public ExistingChatOkListener(DalmemexConnectInviteActivity activity, String buddyUuid) {
        this.activity = activity;
        this.buddyUuid = buddyUuid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NavigationUtils.startChatActivity(activity, buddyUuid, ChatServer.DOMAIN, 4, "dalmemex_connect");
        activity.finish();
    }
}
