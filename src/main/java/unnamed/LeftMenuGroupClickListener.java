package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;

/** A country of the drawer is chosen; the group with children (Others) opens or closes instead. */
public class LeftMenuGroupClickListener implements ExpandableListView.OnGroupClickListener {
    private final DalmemexConnectFragment fragment;

    public LeftMenuGroupClickListener(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        if (parent.getExpandableListAdapter().getChildrenCount(groupPosition) > 0) {
            return false;
        }
        DalmemexConnectFragment.selectCountry(fragment, (Data) parent.getExpandableListAdapter().getGroup(groupPosition));
        return true;
    }
}
