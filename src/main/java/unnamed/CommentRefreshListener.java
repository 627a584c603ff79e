package unnamed;

import android.support.v4.widget.SwipeRefreshLayout;

import com.dalmemex.client.forums.ForumsCommentPage;

/** Pull to refresh reloads the newest comments. */
public class CommentRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final ForumsCommentPage page;

    public CommentRefreshListener(ForumsCommentPage page) {
        this.page = page;
    }

    @Override
    public void onRefresh() {
        ForumsCommentPage.loadCommentsOf(page, null);
    }
}
