package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;

/** "OK" after one contact was invited: the invitation screen closes. */
public class InviteDoneListener implements DialogInterface.OnClickListener {
    private final FreeSmsInviteFragment fragment;

    public InviteDoneListener(FreeSmsInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.getActivity().finish();
    }
}
