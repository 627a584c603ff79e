package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.deprecated.AddAccountActivityNew;

/** No account can be added before the update: the page closes. */
public class RequiredUpdateDialogListener implements DialogInterface.OnClickListener {
    private final AddAccountActivityNew activity;

    public RequiredUpdateDialogListener(AddAccountActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
