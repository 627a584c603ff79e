package unnamed;

import com.dalmemex.client.app.base.BaseExpandableListActivity;

/** OK returns to the main screen. */
public class ExpandableNoNetworkReturnListener extends ListNoNetworkReturnListener {
    public ExpandableNoNetworkReturnListener(BaseExpandableListActivity activity) {
        super(activity);
    }
}
