package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;
import com.dalmemex.util.NavigationUtils;

/** No number of one's own: the positive button opens the add-phone page. */
public class NotChaatzConfirmListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectGridActivityNew activity;

    public NotChaatzConfirmListener(DalmemexConnectGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NavigationUtils.finishAllstartAddPhoneNumberActivity(activity);
    }
}
