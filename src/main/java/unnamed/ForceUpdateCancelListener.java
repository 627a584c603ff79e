package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.login.LoginPageActivity;

/** Declining the required update leaves the page. */
public class ForceUpdateCancelListener implements DialogInterface.OnClickListener {
    private final LoginPageActivity activity;

    public ForceUpdateCancelListener(LoginPageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
