package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.widget.deprecated.SoundRecorderDialog;

/** The dialog's button, before the dialog takes it over, stops a recording under way. */
public class RecorderCancelListener implements DialogInterface.OnClickListener {
    private final SoundRecorderDialog dialog;

    public RecorderCancelListener(SoundRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        SoundRecorderDialog.requestStop(dialog);
    }
}
