package unnamed;

import com.actionbarsherlock.widget.SearchView;
import com.dalmemex.client.app.contact.SelectDalmemexNumContactActivity;
import com.dalmemex.client.widget.ContactAdapter;

/** The search field filters the contact list as the user types. */
public class SearchQueryListener implements SearchView.OnQueryTextListener {
    private final SelectDalmemexNumContactActivity activity;

    public SearchQueryListener(SelectDalmemexNumContactActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ContactAdapter adapter = SelectDalmemexNumContactActivity.getContactAdapter(activity);
        if (adapter != null) {
            adapter.getFilter().filter(newText);
        }
        return true;
    }
}
