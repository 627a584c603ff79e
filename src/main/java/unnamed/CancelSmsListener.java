package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.invitation.NormalSmsInviteFragment;

/** "Cancel" closes the confirmation and keeps the selection. */
public class CancelSmsListener implements DialogInterface.OnClickListener {
    private final NormalSmsInviteFragment fragment;

    public CancelSmsListener(NormalSmsInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
