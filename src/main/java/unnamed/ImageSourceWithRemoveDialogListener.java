package unnamed;

import com.dalmemex.client.app.ProfileIconActivity;

/** The picked source of a new picture, from the menu that also offers removing it: as ImageSourceDialogListener. */
public class ImageSourceWithRemoveDialogListener extends ImageSourceDialogListener {
    public ImageSourceWithRemoveDialogListener(ProfileIconActivity activity) {
        super(activity);
    }
}
