package unnamed;

import android.widget.Toast;

import com.dalmemex.client.R;
import com.dalmemex.client.app.info.AccountInfoActivityNew;
import com.dalmemex.client.controller.DalmemexSessionManager;

/** The new Dalmemex ID is made: the profile is saved (message 104); otherwise the user is asked for another id. */
public class CreateChaatzIdCallback implements DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack {
    private final AccountInfoActivityNew activity;

    public CreateChaatzIdCallback(AccountInfoActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onCreateSuccess(String dalmemexId, String dalmemexNumber) {
        AccountInfoActivityNew.getHandler(activity).sendEmptyMessage(activity.msgSaveDalmemexId);
    }

    @Override
    public void onCreateFail(int errCode, String errMsg) {
        AccountInfoActivityNew.getHandler(activity).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, R.string.enter_dalmemex_id, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
