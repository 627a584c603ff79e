package unnamed;

import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.MainActivity;
import com.dalmemex.client.app.base.BaseExpandableListActivity;

/** OK returns to the main screen. */
public class ExpandableTimeOutReturnListener implements DialogInterface.OnClickListener {
    private final BaseExpandableListActivity activity;

    public ExpandableTimeOutReturnListener(BaseExpandableListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
