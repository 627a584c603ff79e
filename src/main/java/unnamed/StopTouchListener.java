package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.dalmemex.client.widget.deprecated.SoundRecorderDialog;

/** Press and hold the button to record: recording starts on press and stops on release. */
public class StopTouchListener implements View.OnTouchListener {
    private final SoundRecorderDialog dialog;

    public StopTouchListener(SoundRecorderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            SoundRecorderDialog.requestStart(dialog);
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP
                || event.getAction() == MotionEvent.ACTION_CANCEL) {
            SoundRecorderDialog.requestStop(dialog);
            return true;
        }
        return false;
    }
}
