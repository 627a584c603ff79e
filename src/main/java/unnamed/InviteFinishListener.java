package unnamed;

import android.os.Bundle;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragmentNew;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

import java.util.ArrayList;

/**
 * The profile card's button (not in preview): with no number of one's own the grid asks for one (1007),
 * with one it goes on with it, with more the account picker (1001) chooses.
 */
public class InviteFinishListener implements CCInviteDialogFragmentNew.OnInviteDialongFinishListener {
    private final DalmemexConnectGridActivityNew activity;

    public InviteFinishListener(DalmemexConnectGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onInviteFinish(DalmemexConnectUuid result) {
        if (DalmemexConnectGridActivityNew.getAction(activity) != DalmemexConnectGridActivityNew.ACTION_NORMAL) {
            return;
        }
        ArrayList<String> accounts = DalmemexConnectGridActivityNew.getFilterAccountUuids(activity);
        if (accounts.isEmpty()) {
            activity.showDialog(DalmemexConnectGridActivityNew.DIALOG_NOT_DALMEMEX);
        } else if (accounts.size() == 1) {
            DalmemexConnectGridActivityNew.checkDalmemexConnectFor(activity, result, accounts.get(0));
        } else {
            Bundle args = new Bundle();
            args.putSerializable("result", result);
            args.putStringArrayList("ac", accounts);
            activity.showDialog(DalmemexConnectGridActivityNew.DIALOG_ACCOUNT_PICKER, args);
        }
    }
}
