package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.widget.deprecated.AuthorizeDalmemexNumberDialog;

/** A cancelled authorization dialog counts as a rejection (result 0). */
public class DialogCancelListener implements DialogInterface.OnCancelListener {
    private final AuthorizeDalmemexNumberDialog dialog;

    public DialogCancelListener(AuthorizeDalmemexNumberDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onCancel(DialogInterface d) {
        AuthorizeDalmemexNumberDialog.postResult(dialog, 0);
    }
}
