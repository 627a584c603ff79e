package unnamed;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalmemex.client.app.fragment.dialog.ForumTopicDialogFragment;

/** Each edit of the topic text updates the send icon. */
public class InputTextWatcher implements TextWatcher {
    private final ForumTopicDialogFragment fragment;

    public InputTextWatcher(ForumTopicDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        ForumTopicDialogFragment.onTextChanged(fragment, s);
        ForumTopicDialogFragment.updateSendIconFor(fragment);
    }
}
