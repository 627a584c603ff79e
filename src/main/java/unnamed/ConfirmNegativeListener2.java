package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;

/** Not confirmed: the dialog closes and nothing is asked. */
public class ConfirmNegativeListener2 implements DialogInterface.OnClickListener {

    public ConfirmNegativeListener2(DalmemexConnectFragment fragment) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
