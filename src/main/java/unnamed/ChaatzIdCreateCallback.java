package unnamed;

import android.widget.Toast;

import com.dalmemex.client.R;
import com.dalmemex.client.app.login.RegFbAccountActivity;
import com.dalmemex.client.controller.DalmemexSessionManager;

/** The typed Dalmemex ID is made: the account is saved; otherwise the user is asked for another id. */
public class ChaatzIdCreateCallback implements DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack {
    private final RegFbAccountActivity activity;

    public ChaatzIdCreateCallback(RegFbAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateSuccess(final String dalmemexId, final String dalmemexNumber) {
        RegFbAccountActivity.getHandler(activity).post(new Runnable() {
            @Override
            public void run() {
                RegFbAccountActivity.dismissDialogOf(activity, activity.DIALOG_PROGRESS);
                DalmemexSessionManager.getInstance().updateDalmemexId(RegFbAccountActivity.getDalmemexId(activity),
                        RegFbAccountActivity.getDalmemexNumber(activity));
                RegFbAccountActivity.callSaveAccount(activity);
            }
        });
    }

    @Override
    public void onCreateFail(int errCode, String errMsg) {
        RegFbAccountActivity.getHandler(activity).post(new Runnable() {
            @Override
            public void run() {
                RegFbAccountActivity.dismissDialogOf(activity, activity.DIALOG_PROGRESS);
                Toast.makeText(activity, R.string.enter_dalmemex_id, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
