package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.GlobalDialogActivity;
import com.dalmemex.util.Log;

/** OK on the transfer-success notice closes the screen. */
public class TransferSuccessOkListener implements DialogInterface.OnClickListener {
    private final GlobalDialogActivity activity;
    private final String dalmemexNumber;

    public TransferSuccessOkListener(GlobalDialogActivity activity, String dalmemexNumber) {
        this.activity = activity;
        this.dalmemexNumber = dalmemexNumber;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("GlobalDialogActivity", "transfer of ", dalmemexNumber, " seen");
        activity.finish();
    }
}
