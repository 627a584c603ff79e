package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

/** The picked account goes on with the user the picker was opened for ("result"). */
public class AccountPickListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectGridActivityNew activity;
    private final PopupAccountAdapter adapter;

    public AccountPickListener(DalmemexConnectGridActivityNew activity, PopupAccountAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DalmemexConnectGridActivityNew.checkDalmemexConnectFor(activity,
                (DalmemexConnectUuid) adapter.bundle.getSerializable("result"), (String) adapter.getItem(which));
    }
}
