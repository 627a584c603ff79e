package unnamed;

import com.dalmemex.client.forums.ForumsMainPage;

/**
 * Loads a tab type from its first page. The school tab without a school shows the tip that opens
 * the school list instead.
 */
public class LoadTabRunnable implements Runnable {
    private final ForumsMainPage page;
    private final int tab;

    public LoadTabRunnable(ForumsMainPage page, int tab) {
        this.page = page;
        this.tab = tab;
    }

    @Override
    public void run() {
        ForumsMainPage.setCurrentTab(page, tab);
        ForumsMainPage.getTabStrip(page).setOnPageChangeListener(ForumsMainPage.getPageChangeListener(page));
        page.supportInvalidateOptionsMenu();
        ForumsMainPage.setLastFetchedStartId(page, 0);
        if (tab == 1 && !ForumsMainPage.getSchool(page).valid()) {
            ForumsMainPage.getAdapter(page).setDataset(null);
            ForumsMainPage.getAdapter(page).notifyDataSetChanged();
            ForumsMainPage.getSwipeRefresh(page).setRefreshing(false);
            ForumsMainPage.callShowTips(page, -1);
            return;
        }
        ForumsMainPage.getSwipeRefresh(page).setRefreshing(true);
        ForumsMainPage.callFetchNextPage(page, null);
    }
}
