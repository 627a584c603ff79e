package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;

/** The request to add a number is declined: the dialog closes. */
public class AddAccountCancelListener implements DialogInterface.OnClickListener {

    public AddAccountCancelListener(DalmemexConnectFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
