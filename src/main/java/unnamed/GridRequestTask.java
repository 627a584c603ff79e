package unnamed;

import android.os.Message;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.client.app.fragment.DalmemexConnectFragment;

/**
 * The connect grid's start: the stored country totals (if any) are shown at once, with the current
 * country's users (the cached page, or a request for it); the totals are asked for again each time.
 */
public class GridRequestTask implements Runnable {
    private final DalmemexConnectFragment fragment;
    private final String totalData;

    public GridRequestTask(DalmemexConnectFragment fragment, String totalData) {
        this.fragment = fragment;
        this.totalData = totalData;
    }

    @Override
    public void run() {
        ServiceManager serviceManager = MainApplication.getServiceManager(MainApplication.getInstance());
        boolean cached = !TextUtils.isEmpty(totalData);
        if (cached) {
            Message msg = DalmemexConnectFragment.getHandler(fragment).obtainMessage(fragment.MSG_COUNTRY_RESPONSE);
            msg.getData().putString("result", totalData);
            msg.sendToTarget();
        }
        if (serviceManager.mAdapter == null) {
            return;
        }
        if (cached) {
            if (DalmemexConnectFragment.getBreakdownHelper(fragment).needRequest()) {
                serviceManager.mAdapter.sendDalmemexConnectUserListRequest(DalmemexConnectFragment.getCountryCode(fragment), 1);
            } else {
                DalmemexConnectFragment.getHandler(fragment).sendEmptyMessage(fragment.MSG_USER_LIST_READY);
            }
        }
        serviceManager.mAdapter.sendDalmemexConnectTotalRequest();
    }
}
