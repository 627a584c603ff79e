package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;

/** One of the smaller countries shows its users. */
public class ChildClickListener implements ExpandableListView.OnChildClickListener {
    private final DalmemexConnectGridActivityNew activity;

    public ChildClickListener(DalmemexConnectGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        DalmemexConnectGridActivityNew.selectCountryFor(activity,
                DalmemexConnectGridActivityNew.getCountryAdapter(activity).getChild(groupPosition, childPosition));
        return true;
    }
}
