package unnamed;

import android.media.MediaPlayer;
import android.os.Handler;

import com.dalmemex.client.app.fragment.dialog.SnapChatDialogFragment;

/**
 * Moves the secret voice note's seek bar along while it plays, and posts itself again until
 * playback stops.
 */
public class SnapChatProgressRunnable implements Runnable {
    private final SnapChatDialogFragment fragment;

    public SnapChatProgressRunnable(SnapChatDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        MediaPlayer mediaPlayer = SnapChatDialogFragment.getMediaPlayer(fragment);
        Handler handler = SnapChatDialogFragment.getHandler(fragment);
        if (mediaPlayer != null && handler != null && mediaPlayer.isPlaying()) {
            SnapChatDialogFragment.setPlayProgress(fragment, mediaPlayer.getCurrentPosition());
            handler.postDelayed(this, SnapChatDialogFragment.getProgressInterval(fragment));
        }
    }
}
