package unnamed;

import android.view.MenuItem;

import com.dalmemex.client.app.fragment.invitation.FreeSmsInviteFragment;

/** The search item opens and closes freely (closing it empties the query, which lists every contact again). */
public class SearchExpandListener implements MenuItem.OnActionExpandListener {
    public SearchExpandListener(FreeSmsInviteFragment fragment) {
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        return true;
    }
}
