package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.fragment.dialog.ForumTopicDialogFragment;

/** Discard closes the topic dialog. */
public class DiscardConfirmListener implements DialogInterface.OnClickListener {
    private final ForumTopicDialogFragment fragment;

    public DiscardConfirmListener(ForumTopicDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        fragment.dismiss();
    }
}
