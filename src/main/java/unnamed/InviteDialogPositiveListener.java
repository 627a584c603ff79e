package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalmemex.util.NavigationUtils;

/** Link a phone number first: on to adding one. */
public class InviteDialogPositiveListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public InviteDialogPositiveListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NavigationUtils.finishAllstartAddPhoneNumberActivity(activity);
    }
}
