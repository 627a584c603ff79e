package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.widget.deprecated.AuthorizeDalmemexNumberDialog;

/** Cancel: the request is rejected (result 0). */
public class CancelClickListener implements DialogInterface.OnClickListener {
    private final AuthorizeDalmemexNumberDialog dialog;

    public CancelClickListener(AuthorizeDalmemexNumberDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        AuthorizeDalmemexNumberDialog.postResult(dialog, 0);
    }
}
