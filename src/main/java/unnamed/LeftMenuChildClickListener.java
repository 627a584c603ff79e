package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.widget.DalmemexConnectGridCountryAdapter.Data;

/** A country under Others in the drawer is chosen. */
public class LeftMenuChildClickListener implements ExpandableListView.OnChildClickListener {
    private final DalmemexConnectFragment fragment;

    public LeftMenuChildClickListener(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        DalmemexConnectFragment.selectCountry(fragment, (Data) parent.getExpandableListAdapter().getChild(groupPosition, childPosition));
        return true;
    }
}
