package unnamed;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;

/** A change of the request events rebuilds the menu, whose mailbox shows their count. */
public class ProfilesObserver extends ContentObserver {
    private final DalmemexConnectGridActivity activity;

    public ProfilesObserver(DalmemexConnectGridActivity activity) {
        super(new Handler(Looper.getMainLooper()));
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.supportInvalidateOptionsMenu();
    }
}
