package unnamed;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.app.fragment.dialog.CCInviteDialogFragmentNew;
import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.provider.util.AccountsUtils;
import com.dalmemex.util.CCBreakdownHelper.DalmemexConnectUuid;
import com.dalmemex.util.NavigationUtils;

import java.util.List;

/**
 * The button of a user's card in the connect grid. In the preview it leads to sign-in; otherwise the
 * user is connected through the own number: none asks to add one (1010), several open the picker
 * (1001) with the user under "result".
 */
public class InviteDialogCallback implements CCInviteDialogFragmentNew.OnInviteDialongFinishListener {
    private final DalmemexConnectFragment fragment;

    public InviteDialogCallback(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onInviteFinish(DalmemexConnectUuid result) {
        FragmentActivity activity = fragment.getActivity();
        if (DalmemexConnectFragment.ACTION_PREVIEW == DalmemexConnectFragment.getLaunchAction(fragment)) {
            NavigationUtils.startLoginPageActivity(activity, LoginPageActivity.ACTION_NONE);
            activity.finish();
            return;
        }
        List<String> numbers = AccountsUtils.getEnabledVisibleDalmemexNum(activity);
        if (numbers.isEmpty()) {
            fragment.showDialog(fragment.DIALOG_ADD_ACCOUNT);
        } else if (numbers.size() == 1) {
            connect(fragment, result, numbers.get(0));
        } else {
            Bundle args = new Bundle();
            args.putSerializable("result", result);
            DalmemexConnectFragment.showDialog(fragment, fragment.DIALOG_ACCOUNT_PICKER, args);
        }
    }

    /** Opens the chat with the user from the number, or asks to confirm first (ConfirmPositiveListener2 then goes on). */
    static void connect(DalmemexConnectFragment fragment, DalmemexConnectUuid user, String accountUuid) {
        ConfirmPositiveListener2.user = user;
        ConfirmPositiveListener2.accountUuid = accountUuid;
        DalmemexConnectFragment.openChatOrEnable(fragment, user, accountUuid);
    }
}
