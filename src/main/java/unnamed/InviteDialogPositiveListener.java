package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragment;
import com.dalmemex.util.NavigationUtils;

/**
 * Earning credit needs a verified phone number: the dialog's positive button opens the add-phone page.
 * On the connect card (CCInviteDialogFragment) Invite sends the typed message to the user from the account.
 */
public class InviteDialogPositiveListener implements DialogInterface.OnClickListener {
    private final Activity activity;
    private final CCInviteDialogFragment fragment;

    public InviteDialogPositiveListener(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public InviteDialogPositiveListener(CCInviteDialogFragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (fragment == null) {
            NavigationUtils.finishAllstartAddPhoneNumberActivity(activity);
        } else if (fragment.getActivity() instanceof DalmemexConnectGridActivity) {
            ((DalmemexConnectGridActivity) fragment.getActivity()).sendInvite(CCInviteDialogFragment.getUuidResult(fragment),
                    CCInviteDialogFragment.getUuid(fragment), CCInviteDialogFragment.getMessageEdit(fragment).getText().toString());
        }
    }
}
