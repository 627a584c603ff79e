package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.account.phonenumber.AddPhoneNumberActivity;
import com.dalmemex.client.app.fragment.DalmemexConnectFragment;

/** Add a number: the phone number page opens. */
public class AddAccountConfirmListener implements DialogInterface.OnClickListener {
    private final DalmemexConnectFragment fragment;

    public AddAccountConfirmListener(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.startActivity(new Intent(fragment.getActivity(), AddPhoneNumberActivity.class));
    }
}
