package unnamed;

import android.view.View;
import android.widget.ExpandableListView;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;

/** One of the smaller countries shows its users. */
public class CountryChildClickListener implements ExpandableListView.OnChildClickListener {
    private final DalmemexConnectGridActivity activity;

    public CountryChildClickListener(DalmemexConnectGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        DalmemexConnectGridActivity.selectCountryFor(activity,
                DalmemexConnectGridActivity.getCountryAdapter(activity).getChild(groupPosition, childPosition));
        return true;
    }
}
