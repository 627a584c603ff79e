package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

/** The picked account invites the user the picker was opened for ("result"). */
public class AccountPickerClickListener2 implements DialogInterface.OnClickListener {
    private final DalmemexConnectGridActivity activity;
    private final PopupAccountAdapter adapter;

    public AccountPickerClickListener2(DalmemexConnectGridActivity activity, PopupAccountAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DalmemexConnectGridActivity.inviteUserFor(activity,
                (DalmemexConnectUuid) adapter.bundle.getSerializable("result"), (String) adapter.getItem(which));
    }
}
