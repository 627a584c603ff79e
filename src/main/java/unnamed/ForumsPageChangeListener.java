package unnamed;

import android.support.v4.view.ViewPager;

import com.dalmemex.client.forums.ForumsMainPage;

/** A general sub-type picked in the pager reloads the general tab with it (saved on its first response). */
public class ForumsPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final ForumsMainPage page;

    public ForumsPageChangeListener(ForumsMainPage page) {
        this.page = page;
    }

    @Override
    public void onPageSelected(int position) {
        ForumsMainPage.setGeneralType(page, position);
        ForumsMainPage.setGeneralTypeDirty(page, true);
        ForumsMainPage.callRefreshTab(page, 0);
    }
}
