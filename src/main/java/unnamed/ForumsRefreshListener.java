package unnamed;

import android.support.v4.widget.SwipeRefreshLayout;

import com.dalmemex.client.forums.ForumsMainPage;

/** Pull to refresh reloads the tab shown. */
public class ForumsRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    private final ForumsMainPage page;

    public ForumsRefreshListener(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public void onRefresh() {
        ForumsMainPage.callRefreshTab(page, ForumsMainPage.getCurrentTab(page));
    }
}
