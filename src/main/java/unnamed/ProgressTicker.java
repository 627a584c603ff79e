package unnamed;

import com.dalmemex.client.widget.deprecated.SoundRecorderDialog;

/** Each second of recording advances the dialog's progress, until recording ends. */
public class ProgressTicker implements Runnable {
    private final SoundRecorderDialog dialog;

    public ProgressTicker(SoundRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        if (SoundRecorderDialog.isRecording(dialog)) {
            dialog.progressUpdate();
            if (SoundRecorderDialog.isRecording(dialog)) {
                SoundRecorderDialog.getProgressHandler(dialog).postDelayed(this, 1000);
            }
        }
    }
}
