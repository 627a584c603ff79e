package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;

/** "OK" after several contacts were invited: the invitation screen closes. */
public class InviteSuccessListener implements DialogInterface.OnClickListener {
    private final FreeSmsInviteFragment fragment;

    public InviteSuccessListener(FreeSmsInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        fragment.getActivity().finish();
    }
}
