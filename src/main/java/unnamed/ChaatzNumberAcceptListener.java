package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.GlobalDialogActivity;
import com.dalmemex.provider.ProfilesContract;
import com.dalmemex.util.DalmemexNumberHelper;

/** The transfer request is accepted: the notice is marked replied and the reply goes to the requester. */
public class ChaatzNumberAcceptListener implements DialogInterface.OnClickListener {
    private final GlobalDialogActivity activity;
    private final long id;
    private final String dalmemexNumber;
    private final String jid;

    public ChaatzNumberAcceptListener(GlobalDialogActivity activity, long id, String dalmemexNumber, String jid) {
        this.activity = activity;
        this.id = id;
        this.dalmemexNumber = dalmemexNumber;
        this.jid = jid;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DalmemexNumberHelper.saveReply(activity, id, ProfilesContract.Events.STATUS_REPLIED);
        GlobalDialogActivity.dispatchUserResult(activity, 5, dalmemexNumber, jid);
        activity.finish();
    }
}
