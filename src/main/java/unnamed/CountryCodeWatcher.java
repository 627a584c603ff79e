package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.util.Helper;

/** A new country code picks its country and rechecks the number. */
public class CountryCodeWatcher implements TextWatcher {
    private final AddPhoneNumberActivity activity;

    public CountryCodeWatcher(AddPhoneNumberActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The code as the page checks it (getCountryCode): digits only, so "+44" is the United Kingdom.
        AddPhoneNumberActivity.applyCountryCodeFor(activity, Helper.AddPhoneActivityTrimPhoneNumber(s.toString()));
        AddPhoneNumberActivity.submitButtonOf(activity).setEnabled(AddPhoneNumberActivity.isPhoneNumberValidFor(activity));
    }
}
