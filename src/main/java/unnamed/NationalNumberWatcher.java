package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;

/** Done is enabled while the number is valid. */
public class NationalNumberWatcher implements TextWatcher {
    private final AddPhoneNumberActivity activity;

    public NationalNumberWatcher(AddPhoneNumberActivity activity) {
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
        AddPhoneNumberActivity.submitButtonOf(activity).setEnabled(AddPhoneNumberActivity.isPhoneNumberValidFor(activity));
    }
}
