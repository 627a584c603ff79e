package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalmemex.util.NavigationUtils;

/** Earning credit needs a verified phone number: the dialog's positive button opens the add-phone page. */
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
