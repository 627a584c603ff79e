package unnamed;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;

/** A change of the request events rebuilds the menu. */
public class ProfileObserverImpl extends ContentObserver {
    private final DalmemexConnectGridActivityNew activity;

    public ProfileObserverImpl(DalmemexConnectGridActivityNew activity) {
        super(new Handler(Looper.getMainLooper()));
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange) {
        activity.supportInvalidateOptionsMenu();
    }
}
