package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.client.widget.PopupAccountAdapter;
import com.dalmemex.request.SubmitActiveDalmemexConnectRequest;

/** The picked phone account gets Dalmemex Connect; the result comes back to the page as 106. */
public class PopupAccountClickListener implements DialogInterface.OnClickListener {
    private final LoginPageActivity activity;
    private final PopupAccountAdapter adapter;

    public PopupAccountClickListener(LoginPageActivity activity, PopupAccountAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        String uuid = LoginPageActivity.setSelectedOwnerUuid(activity, (String) adapter.getItem(which));
        activity.showDialog(activity.DIALOG_ID_IN_PROGRESS);
        SubmitActiveDalmemexConnectRequest.start(activity.getApplicationContext(), LoginPageActivity.getConnectPayload(), LoginPageActivity.activateConnectMsgId, uuid, true);
    }
}
