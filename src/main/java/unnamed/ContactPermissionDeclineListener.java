package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.WelcomeActivity;

/** No to contact access on the welcome screen: nothing is synced; the question comes back next time. */
public class ContactPermissionDeclineListener implements DialogInterface.OnClickListener {
    public ContactPermissionDeclineListener(WelcomeActivity activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
