package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.request.QueryDalmemexNumberJidRequest;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;

/**
 * Confirmed: the user is queued and the number's connect state asked for; the reply (31) opens the
 * chat with the queued user, or says connect is off.
 */
public class ConfirmPositiveListener2 implements DialogInterface.OnClickListener {
    /** The user and number of the confirm dialog (set by InviteDialogCallback.connect). */
    static DalmemexConnectUuid user;
    static String accountUuid;

    private final DalmemexConnectFragment fragment;

    public ConfirmPositiveListener2(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DalmemexConnectFragment.getPendingUuids(fragment).add(user);
        QueryDalmemexNumberJidRequest.start(DalmemexConnectFragment.getRequestPayload(), fragment.MSG_CONNECT_RESULT, accountUuid);
    }
}
