package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.ProfileIconActivity;
import com.dalmemex.util.DalmemexIconUtils;

/** The picked Dalmemex picture becomes the profile picture (by its url). */
public class ChaatzIconDialogListener implements DialogInterface.OnClickListener {
    private final ProfileIconActivity activity;

    public ChaatzIconDialogListener(ProfileIconActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        DalmemexIconUtils.DalmemexIcon icon = DalmemexIconUtils.getSelectableArray().get(which);
        activity.onSelectIconCompleted(DalmemexIconUtils.getUrlByResId(activity, icon.fileName));
    }
}
