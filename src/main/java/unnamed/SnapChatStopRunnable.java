package unnamed;

import com.dalmemex.client.app.fragment.dialog.SnapChatDialogFragment;

/**
 * Posted once playback has stopped: puts the seek bar back at the start.
 */
public class SnapChatStopRunnable implements Runnable {
    private final SnapChatDialogFragment fragment;

    public SnapChatStopRunnable(SnapChatDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        SnapChatDialogFragment.setPlayProgress(fragment, 0);
    }
}
