package unnamed;

import android.database.ContentObserver;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** A change of the accounts table: the lobby shows the accounts just moved away and rebuilds its drawer. */
public class LobbyAccountsObserver extends ContentObserver {
    private final LobbyActivityNew activity;

    public LobbyAccountsObserver(LobbyActivityNew activity) {
        super(null);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        LobbyActivityNew.getHandler(activity).sendEmptyMessage(LobbyActivityNew.MSG_ID_ACCOUNTS_MOVED);
    }
}
