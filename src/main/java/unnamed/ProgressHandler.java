package unnamed;

import android.os.Handler;
import android.os.Looper;

import com.dalmemex.client.widget.deprecated.SoundRecorderDialog;

/** The main-thread handler the recorder's one-second ticks run on. */
public class ProgressHandler extends Handler {

    public ProgressHandler(SoundRecorderDialog dialog) {
        super(Looper.getMainLooper());
    }
}
