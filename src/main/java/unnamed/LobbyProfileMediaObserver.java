package unnamed;

import android.database.ContentObserver;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** A profile picture changed: the drawer's rows draw their thumbnails again. */
public class LobbyProfileMediaObserver extends ContentObserver {
    private final LobbyActivityNew activity;

    public LobbyProfileMediaObserver(LobbyActivityNew activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_REFRESH_ACCOUNT_LIST);
    }
}
