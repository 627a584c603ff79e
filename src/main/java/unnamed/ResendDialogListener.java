package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.account.phonenumber.ActivatePhoneNumberActivityNew;

/** The number is verified: the screen returns its uuid and Dalmemex Number to the one that started it. */
public class ResendDialogListener implements DialogInterface.OnClickListener {
    private final ActivatePhoneNumberActivityNew activity;
    private final String uuid;
    private final String dalmemexNumber;

    public ResendDialogListener(ActivatePhoneNumberActivityNew activity, String uuid, String dalmemexNumber) {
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
