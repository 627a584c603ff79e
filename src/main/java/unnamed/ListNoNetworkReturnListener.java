package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.dalmemex.client.app.MainActivity;

/** OK returns to the main screen (the list screens' no-network and time-out dialogs). */
public class ListNoNetworkReturnListener implements DialogInterface.OnClickListener {
    private final Activity activity;

    public ListNoNetworkReturnListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }
}
