package unnamed;

import android.media.MediaPlayer;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;

/** The end of a voice introduction stops the grid's player. */
public class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    private final DalmemexConnectGridActivityNew activity;

    public PlaybackCompletionListener(DalmemexConnectGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        activity.stopPlayer();
    }
}
