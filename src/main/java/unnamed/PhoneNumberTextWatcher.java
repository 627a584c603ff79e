package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalmemex.client.R;
import com.dalmemex.client.app.account.phonenumber.ActivatePhoneNumberActivityNew;
import com.dalmemex.util.Helper;

/** The code entry's arrow is enabled once the code is long enough. */
public class PhoneNumberTextWatcher implements TextWatcher {
    private final ActivatePhoneNumberActivityNew activity;

    public PhoneNumberTextWatcher(ActivatePhoneNumberActivityNew activity) {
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
        activity.findViewById(R.id.button_entry).setEnabled(Helper.isValidNumber(s.toString().trim(), 6, 0));
    }
}
