package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.ForceUpdateOnlyOneCnActivity;
import com.dalmemex.util.NavigationUtils;

/** Proceed after the number is activated: on to the main tabs. */
public class SuccessDialogOkListener implements DialogInterface.OnClickListener {
    private final ForceUpdateOnlyOneCnActivity activity;

    public SuccessDialogOkListener(ForceUpdateOnlyOneCnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NavigationUtils.finishAllAndStartTabFragmentActivity(activity);
    }
}
