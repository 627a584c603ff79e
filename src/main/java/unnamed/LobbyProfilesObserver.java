package unnamed;

import android.database.ContentObserver;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** A profile's name changed: the drawer's rows and the chat list show it again. */
public class LobbyProfilesObserver extends ContentObserver {
    private final LobbyActivityNew activity;

    public LobbyProfilesObserver(LobbyActivityNew activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_REFRESH_ACCOUNT_LIST);
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_REFRESH_LIST);
    }
}
