package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragment;

/** Cancel: no invitation, the card closes. */
public class InviteDialogNegativeListener implements DialogInterface.OnClickListener {

    public InviteDialogNegativeListener(CCInviteDialogFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
