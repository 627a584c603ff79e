package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.image.ImageFilterActivity;

/** A picture that can't be read closes the filter screen. */
public class ErrorDialogOkListener implements DialogInterface.OnClickListener {
    private final ImageFilterActivity activity;

    public ErrorDialogOkListener(ImageFilterActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
