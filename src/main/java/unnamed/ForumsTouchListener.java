package unnamed;

import android.view.MotionEvent;
import android.view.View;

import com.dalmemex.client.forums.ForumsMainPage;

/** When the finger leaves the list the post button comes back. */
public class ForumsTouchListener implements View.OnTouchListener {
    private final ForumsMainPage page;

    public ForumsTouchListener(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            ForumsMainPage.callAnimateFooter(page, true);
        }
        return false;
    }
}
