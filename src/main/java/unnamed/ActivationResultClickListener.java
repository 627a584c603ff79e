package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.deprecated.ActivatePhoneNumberActivity;

/** The activation has a result: the screen returns its uuid and Dalmemex Number to the one that started it. */
public class ActivationResultClickListener implements DialogInterface.OnClickListener {
    private final ActivatePhoneNumberActivity activity;
    private final String uuid;
    private final String dalmemexNumber;

    public ActivationResultClickListener(ActivatePhoneNumberActivity activity, String uuid, String dalmemexNumber) {
        this.activity = activity;
        this.uuid = uuid;
        this.dalmemexNumber = dalmemexNumber;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.setResult(Activity.RESULT_OK, new Intent().putExtra("uuid", uuid).putExtra("dalmemex_number", dalmemexNumber));
        activity.finish();
    }
}
