package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.WelcomeActivity;

/** Yes to contact access on the welcome screen: the contacts are synced. */
public class ContactPermissionAcceptListener implements DialogInterface.OnClickListener {
    private final WelcomeActivity activity;

    public ContactPermissionAcceptListener(WelcomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        WelcomeActivity.syncFromActivity(activity);
    }
}
