package unnamed;

import android.support.v7.widget.SearchView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dalmemex.client.R;
import com.dalmemex.client.forums.ForumSchoolListActivity;
import com.dalmemex.client.widget.ForumSchoolListAdapter;

/** The search text filters the school list as it is typed. */
public class SearchQueryListener3 implements SearchView.OnQueryTextListener {
    private final ForumSchoolListActivity activity;

    public SearchQueryListener3(ForumSchoolListActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return onQueryTextChange(query);
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        ListAdapter adapter = ((ListView) activity.findViewById(R.id.listViewFormSchool)).getAdapter();
        if (adapter instanceof ForumSchoolListAdapter) {
            ((ForumSchoolListAdapter) adapter).getFilter().filter(newText);
        }
        return true;
    }
}
