package unnamed;

import android.content.DialogInterface;

import com.dalmemex.forceupdate15.SelectMasterAcActivity;

/** The id is taken: back to the id screen to pick another. */
public class SelectMasterDialogButtonListener implements DialogInterface.OnClickListener {
    private final SelectMasterAcActivity activity;

    public SelectMasterDialogButtonListener(SelectMasterAcActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
