package unnamed;

import android.media.MediaPlayer;
import android.widget.ImageView;

import com.dalmemex.R;
import com.dalmemex.client.app.fragment.dialog.SnapChatDialogFragment;

/**
 * At the end of the secret voice note: releases the player, rewinds the seek bar and shows the
 * play icon, so the next tap plays it again from the start.
 */
public class SnapChatCompletionListener implements MediaPlayer.OnCompletionListener {
    private final SnapChatDialogFragment fragment;

    public SnapChatCompletionListener(SnapChatDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.release();
        SnapChatDialogFragment.setMediaPlayer(fragment, null);
        SnapChatDialogFragment.setPlayProgress(fragment, 0);
        ImageView playButton = SnapChatDialogFragment.getImageView(fragment);
        if (playButton != null) {
            playButton.setImageResource(R.drawable.btn_voice_play);
        }
    }
}
