package unnamed;

import android.content.DialogInterface;
import android.view.KeyEvent;

import com.dalmemex.client.app.fragment.dialog.ForumTopicDialogFragment;

/** Back on a topic with content asks before discarding it; on an empty one it closes the dialog. */
public class DialogKeyListener implements DialogInterface.OnKeyListener {
    private final ForumTopicDialogFragment fragment;

    public DialogKeyListener(ForumTopicDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            if (ForumTopicDialogFragment.isContentValid(fragment)) {
                ForumTopicDialogFragment.showConfirmDialogFor(fragment);
            } else {
                fragment.dismiss();
            }
        }
        return true;
    }
}
