package unnamed;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;

import com.dalmemex.client.app.deprecated.DalmemexConnectInviteActivity;

/** Send (when the screen has one) is enabled while the invitation message has text. */
public class InviteMessageWatcher implements TextWatcher {
    private final DalmemexConnectInviteActivity activity;

    public InviteMessageWatcher(DalmemexConnectInviteActivity activity) {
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
        MenuItem send = DalmemexConnectInviteActivity.getSendMenuItem(activity);
        if (send != null) {
            send.setEnabled(!TextUtils.isEmpty(s.toString().trim()));
        }
    }
}
