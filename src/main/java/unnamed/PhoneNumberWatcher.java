package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalmemex.client.app.fragment.dialog.recharge.AddNewSimDialogFragment;
import com.dalmemex.util.MyPhoneUtils;

/** Submit is enabled while the number with the dialog's country code is a valid phone number. */
public class PhoneNumberWatcher implements TextWatcher {
    private final AddNewSimDialogFragment fragment;

    public PhoneNumberWatcher(AddNewSimDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String number = "+" + AddNewSimDialogFragment.getCountryCode(fragment) + s.toString().trim();
        AddNewSimDialogFragment.getSubmitButton(fragment).setEnabled(MyPhoneUtils.isValidPhoneNumber(number));
    }
}
