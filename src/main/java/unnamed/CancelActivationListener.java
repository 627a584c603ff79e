package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalmemex.client.app.account.phonenumber.ActivatePhoneNumberActivityNew;

/** Yes to stopping activation: the screen ends, cancelled. */
public class CancelActivationListener implements DialogInterface.OnClickListener {
    private final ActivatePhoneNumberActivityNew activity;

    public CancelActivationListener(ActivatePhoneNumberActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
