package unnamed;

import android.widget.CompoundButton;

import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;
import com.dalmemex.client.widget.ViewUtils;

/**
 * "Select all" selects every listed contact, and unticking it clears them; a row click that unticks
 * it (one contact fewer) keeps the others. Send is enabled while any contact is selected.
 */
public class SelectAllCheckListener implements CompoundButton.OnCheckedChangeListener {
    private final FreeSmsInviteFragment fragment;

    public SelectAllCheckListener(FreeSmsInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        if (isChecked || fragment.mAdapter.getSelectedList().size() == fragment.mAdapter.getCount()) {
            fragment.mAdapter.selectAllItem(isChecked);
            fragment.mAdapter.notifyDataSetChanged();
        }
        ViewUtils.enableButton(fragment.mBtnSendInvitation, !fragment.mAdapter.getSelectedList().isEmpty());
    }
}
