package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.widget.deprecated.AuthorizeDalmemexNumberDialog;

/** Confirm: the request is accepted (result 1). */
public class ConfirmClickListener implements DialogInterface.OnClickListener {
    private final AuthorizeDalmemexNumberDialog dialog;

    public ConfirmClickListener(AuthorizeDalmemexNumberDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        AuthorizeDalmemexNumberDialog.postResult(dialog, 1);
    }
}
