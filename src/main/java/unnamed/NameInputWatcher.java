package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import com.dalmemex.client.app.fragment.dialog.recharge.ChangeSimNameDialogFragment;

/** Confirm is enabled while the name is not blank. */
public class NameInputWatcher implements TextWatcher {
    private final ChangeSimNameDialogFragment fragment;

    public NameInputWatcher(ChangeSimNameDialogFragment fragment) {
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
        ChangeSimNameDialogFragment.getConfirmButton(fragment).setEnabled(!TextUtils.isEmpty(s.toString().trim()));
    }
}
