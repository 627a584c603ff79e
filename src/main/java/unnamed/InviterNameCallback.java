package unnamed;

import com.dalmemex.client.app.base.fragment.DialogFragmentInterFace;
import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;

/** The name typed in the dialog signs the free-SMS invitation, which is then sent. */
public class InviterNameCallback implements DialogFragmentInterFace.onInputCompleteListener {
    private final FreeSmsInviteFragment fragment;

    public InviterNameCallback(FreeSmsInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onInputComplete(String input) {
        FreeSmsInviteFragment.invokeSendInvitation(fragment, input);
    }
}
