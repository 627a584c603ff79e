package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.invitation.NormalSmsInviteFragment;

/** "Send" confirmed: the SMS app opens for the selected contacts. */
public class SendSmsListener implements DialogInterface.OnClickListener {
    private final NormalSmsInviteFragment fragment;

    public SendSmsListener(NormalSmsInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NormalSmsInviteFragment.invokeOpenSmsComposer(fragment, fragment.mAdapter.getSelectedList());
    }
}
