package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.ActivatePhoneNumberActivity;

/** Yes to stopping activation: the pending number is dropped and the screen ends, cancelled. */
public class CancelActivationClickListener implements DialogInterface.OnClickListener {
    private final ActivatePhoneNumberActivity activity;

    public CancelActivationClickListener(ActivatePhoneNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        ActivatePhoneNumberActivity.clearPending(activity);
        activity.setResult(Activity.RESULT_CANCELED);
        activity.finish();
    }
}
