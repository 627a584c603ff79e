package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;

/** "OK" on a failed invitation closes the message; the selection stays for another try. */
public class ErrorDismissListener implements DialogInterface.OnClickListener {
    public ErrorDismissListener(FreeSmsInviteFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
