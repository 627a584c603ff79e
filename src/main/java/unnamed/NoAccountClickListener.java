package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;
import com.dalmemex.util.NavigationUtils;

/** Inviting needs a number of one's own: OK opens the add-phone page. */
public class NoAccountClickListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectGridActivity activity;

    public NoAccountClickListener(DalmemexConnectGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NavigationUtils.finishAllstartAddPhoneNumberActivity(activity);
    }
}
