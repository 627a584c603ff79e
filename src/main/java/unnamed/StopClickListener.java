package unnamed;

import android.view.View;

import com.dalmemex.client.widget.deprecated.SoundRecorderDialog;

/** A click on the button starts recording, or stops the recording under way. */
public class StopClickListener implements View.OnClickListener {
    private final SoundRecorderDialog dialog;

    public StopClickListener(SoundRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        if (SoundRecorderDialog.isRecording(dialog)) {
            SoundRecorderDialog.requestStop(dialog);
        } else {
            SoundRecorderDialog.requestStart(dialog);
        }
    }
}
