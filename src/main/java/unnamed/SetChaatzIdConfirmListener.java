package unnamed;

import android.content.DialogInterface;

import com.dalmemex.forceupdate15.SetDalmemexIDActivity;
import com.dalmemex.request.GetDalmemexIdRequest;
import com.dalmemex.util.Log;

/** Confirming the id looks it up on the Go server; the result comes back to the screen as 101. */
public class SetChaatzIdConfirmListener implements DialogInterface.OnClickListener {
    private final SetDalmemexIDActivity activity;

    public SetChaatzIdConfirmListener(SetDalmemexIDActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String dalmemexId = SetDalmemexIDActivity.getDalmemexId(activity);
        Log.d(SetDalmemexIDActivity.getLogTag(activity), "look up ", dalmemexId);
        activity.showDialog(activity.DIALOG_ID_IN_PROGRESS);
        GetDalmemexIdRequest.start(SetDalmemexIDActivity.getRequestPayload(), activity.requestDoneWhat, dalmemexId);
    }
}
