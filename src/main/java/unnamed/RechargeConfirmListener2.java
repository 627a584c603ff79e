package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.dialog.recharge.RechargeConfirmDialogFragment;

/** The confirm dialog's OK: handed to the listener its caller gave. */
public class RechargeConfirmListener2 implements DialogInterface.OnClickListener {
    private final RechargeConfirmDialogFragment fragment;

    public RechargeConfirmListener2(RechargeConfirmDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DialogInterface.OnClickListener listener = RechargeConfirmDialogFragment.getPositiveListener(fragment);
        if (listener != null) {
            listener.onClick(dialog, which);
        }
    }
}
