package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter;

/** A country of the drawer shows its users; the group holding the smaller countries opens instead. */
public class GroupClickListener implements ExpandableListView.OnGroupClickListener {
    private final DalmemexConnectGridActivityNew activity;

    public GroupClickListener(DalmemexConnectGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        DalmemexConnectGridCountryAdapter adapter = DalmemexConnectGridActivityNew.getCountryAdapter(activity);
        if (adapter.getChildrenCount(groupPosition) > 0) {
            return false;
        }
        DalmemexConnectGridActivityNew.selectCountryFor(activity, adapter.getGroup(groupPosition));
        return true;
    }
}
