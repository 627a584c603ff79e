package unnamed;

import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.dalmemex.client.forums.ForumsBaseActivity;
import com.dalmemex.client.forums.ForumsCommentPage;

/** The comment input takes focus only with a forum session; without one a touch shows the sign-in reminder. */
public class CommentInputTouchListener implements View.OnTouchListener {
    private final ForumsCommentPage page;

    public CommentInputTouchListener(ForumsCommentPage page) {
        this.page = page;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_UP) {
            return false;
        }
        if (TextUtils.isEmpty(ForumsBaseActivity.getAuthToken())) {
            page.showLoginRemindDialog(page, page.getSupportFragmentManager());
            return true;
        }
        ForumsCommentPage.getCommentInput(page).setFocusableInTouchMode(true);
        return false;
    }
}
