package unnamed;

import android.media.MediaPlayer;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;

/** The end of a voice introduction stops the grid's player. */
public class IntroCompletionListener implements MediaPlayer.OnCompletionListener {
    private final DalmemexConnectGridActivity activity;

    public IntroCompletionListener(DalmemexConnectGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.stopPlayer();
    }
}
