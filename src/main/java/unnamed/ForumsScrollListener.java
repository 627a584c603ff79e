package unnamed;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.dalmemex.client.forums.ForumsMainPage;
import com.dalmemex.client.forums.data.ForumNext;

/** Scrolling down dims the post button and hides the filter bar; near the end the next page is fetched, once per start id. */
public class ForumsScrollListener extends RecyclerView.OnScrollListener {
    private final ForumsMainPage page;

    public ForumsScrollListener(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (dy == 0) {
            return;
        }
        ForumsMainPage.callAnimateFooter(page, dy < 0);
        ForumsMainPage.callSetFilterBarVisible(page, dy < 0);
        ForumNext next = ForumsMainPage.getNextPage(page);
        LinearLayoutManager layoutManager = ForumsMainPage.getLayoutManager(page);
        if (dy > 0 && next != null && !ForumsMainPage.isLoading(page)
                && next.startId != ForumsMainPage.getLastFetchedStartId(page)
                && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
            ForumsMainPage.setLastFetchedStartId(page, next.startId);
            ForumsMainPage.getAdapter(page).setisFooterExist(true);
            ForumsMainPage.callFetchNextPage(page, next);
        }
    }
}
