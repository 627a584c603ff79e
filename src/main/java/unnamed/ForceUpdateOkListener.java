package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.ForceUpdateOnlyOneCnActivity;
import com.dalmemex.util.Log;

/** OK on the update notice leaves the number list to pick from. */
public class ForceUpdateOkListener implements DialogInterface.OnClickListener {
    private final ForceUpdateOnlyOneCnActivity activity;

    public ForceUpdateOkListener(ForceUpdateOnlyOneCnActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("ForceUpdateOnlyOneCnActivity", "pick a number ", activity);
        dialog.dismiss();
    }
}
