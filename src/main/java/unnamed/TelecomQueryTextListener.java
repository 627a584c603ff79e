package unnamed;

import android.support.v7.widget.SearchView;

import com.dalmemex.client.app.dalmemex_point.TelecomActivity;

/** Filters the operator list as the query changes. */
public class TelecomQueryTextListener implements SearchView.OnQueryTextListener {
    private final TelecomActivity activity;

    public TelecomQueryTextListener(TelecomActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        TelecomActivity.getAdapter(activity).getFilter().filter(newText);
        return true;
    }
}
