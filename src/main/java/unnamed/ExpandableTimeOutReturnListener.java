package unnamed;

import com.dalmemex.client.app.base.BaseExpandableListActivity;

/** OK returns to the main screen. */
public class ExpandableTimeOutReturnListener extends ListNoNetworkReturnListener {
    public ExpandableTimeOutReturnListener(BaseExpandableListActivity activity) {
        super(activity);
    }
}
