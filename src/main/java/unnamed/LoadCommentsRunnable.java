package unnamed;

import com.dalmemex.client.forums.ForumsCommentPage;

/** The first load of the comment page, with the refresh spinner on. */
public class LoadCommentsRunnable implements Runnable {
    private final ForumsCommentPage page;

    public LoadCommentsRunnable(ForumsCommentPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        ForumsCommentPage.getRefreshLayout(page).setRefreshing(true);
        ForumsCommentPage.loadCommentsOf(page, null);
    }
}
