package unnamed;

import com.dalmemex.client.app.base.BaseListActivity;

/** OK returns to the main screen. */
public class ListTimeOutReturnListener extends ListNoNetworkReturnListener {
    public ListTimeOutReturnListener(BaseListActivity activity) {
        super(activity);
    }
}
