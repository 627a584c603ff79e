package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter;

/** A country of the drawer shows its users; the group holding the smaller countries opens instead. */
public class CountryGroupClickListener implements ExpandableListView.OnGroupClickListener {
    private final DalmemexConnectGridActivity activity;

    public CountryGroupClickListener(DalmemexConnectGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        DalmemexConnectGridCountryAdapter adapter = DalmemexConnectGridActivity.getCountryAdapter(activity);
        if (adapter.getChildrenCount(groupPosition) > 0) {
            return false;
        }
        DalmemexConnectGridActivity.selectCountryFor(activity, adapter.getGroup(groupPosition));
        return true;
    }
}
