package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dalmemex.client.R;
import com.dalmemex.client.app.ProfileIconActivity;
import com.dalmemex.client.widget.IconMenuItem;

/** The picked source of a new picture: view, camera, gallery, remove or a Dalmemex picture. */
public class ImageSourceWithRemoveDialogListener implements DialogInterface.OnClickListener {
    private final ProfileIconActivity activity;

    public ImageSourceWithRemoveDialogListener(ProfileIconActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        CharSequence text = ((IconMenuItem) ((AlertDialog) dialog).getListView().getAdapter().getItem(which)).text;
        if (activity.getText(R.string.view_icon_menu_item).equals(text)) {
            activity.doViewIcon(ProfileIconActivity.getIconPath(activity));
        } else if (activity.getText(R.string.take_icon_menu_item).equals(text)) {
            activity.doCaptureIconWithCamera();
        } else if (activity.getText(R.string.select_icon_menu_item).equals(text)) {
            activity.doSelectIconFromDevice();
        } else if (activity.getText(R.string.remove_icon_menu_item).equals(text)) {
            activity.doRemoveIcon();
        } else if (activity.getText(R.string.dalmemex_icon_menu_item).equals(text)) {
            activity.doSelectDalmemexIcon();
        }
    }
}
