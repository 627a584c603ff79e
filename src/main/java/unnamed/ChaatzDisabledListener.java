package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/** Connect is off for the account: OK leaves the grid. */
public class ChaatzDisabledListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public ChaatzDisabledListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
