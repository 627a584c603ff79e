package unnamed;

import android.support.v7.widget.SearchView;

import com.dalmemex.client.app.fragment.invitation.SmsInviteFragment;

/** The search text filters the invitation list as it is typed. */
public class SearchQueryListener2 implements SearchView.OnQueryTextListener {
    private final SmsInviteFragment fragment;

    public SearchQueryListener2(SmsInviteFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        fragment.mAdapter.getFilter().filter(newText);
        return true;
    }
}
