package unnamed;

import android.database.ContentObserver;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** A message came or was read: the drawer's unread counts and the pending badges are counted again. */
public class LobbyMessagesObserver extends ContentObserver {
    private final LobbyActivityNew activity;

    public LobbyMessagesObserver(LobbyActivityNew activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_REFRESH_ACCOUNT_LIST);
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_REFRESH_PENDING_BADGES);
    }
}
