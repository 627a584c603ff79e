package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.login.RegFbAccountActivity;
import com.dalmemex.util.NavigationUtils;

/** Continue after sign-up: on to the main screen. */
public class SuccessDialogClickListener implements DialogInterface.OnClickListener {
    private final RegFbAccountActivity activity;

    public SuccessDialogClickListener(RegFbAccountActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NavigationUtils.finishAllAndstartMainActivity(activity);
    }
}
