package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ImageView;

import com.dalmemex.client.R;
import com.dalmemex.client.forums.ForumsCommentPage;

/** The send icon shows whether the comment is long enough (10 characters after trimming). */
public class CommentTextWatcher implements TextWatcher {
    private final ForumsCommentPage page;

    public CommentTextWatcher(ForumsCommentPage page) {
        this.page = page;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        ImageView send = page.findViewById(R.id.send_comment);
        if (send != null) {
            send.setImageResource(s.toString().trim().length() > 9 ? R.drawable.btn_chat_send : R.drawable.btn_chat_send_normal);
        }
    }
}
