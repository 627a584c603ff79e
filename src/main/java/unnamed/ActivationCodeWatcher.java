package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalmemex.client.app.deprecated.ActivatePhoneNumberActivity;
import com.dalmemex.util.Helper;

/** The verify button is enabled once the typed code is long enough. */
public class ActivationCodeWatcher implements TextWatcher {
    private final ActivatePhoneNumberActivity activity;

    public ActivationCodeWatcher(ActivatePhoneNumberActivity activity) {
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
        ActivatePhoneNumberActivity.getSubmitButton(activity).setEnabled(Helper.isValidNumber(s.toString().trim(), 6, 0));
    }
}
