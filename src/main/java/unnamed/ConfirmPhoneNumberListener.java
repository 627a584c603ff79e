package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;

/** The confirmed number is sent for its code. */
public class ConfirmPhoneNumberListener implements DialogInterface.OnClickListener {
    private final AddPhoneNumberActivity activity;
    private final int countryIndex;
    private final String countryCode;
    private final String nationalNumber;

    public ConfirmPhoneNumberListener(AddPhoneNumberActivity activity, int countryIndex, String countryCode, String nationalNumber) {
        this.activity = activity;
        this.countryIndex = countryIndex;
        this.countryCode = countryCode;
        this.nationalNumber = nationalNumber;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AddPhoneNumberActivity.requestCodeFor(activity, countryIndex, countryCode, nationalNumber);
    }
}
