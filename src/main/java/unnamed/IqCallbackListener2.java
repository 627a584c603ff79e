package unnamed;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivity;
import com.dalmemex.client.controller.RequestTimer;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.service.xmpp.IQResponse;
import com.dalmemex.service.xmpp.iq.DalmemexConnectIQ;
import com.dalmemex.service.xmpp.iq.DalmemexConnectTotalIQ;
import com.dalmemex.service.xmpp.iq.response.DalmemexConnectResponse;

/**
 * The connect replies: users per country are kept as "dalmemex_connect_total" and parsed (120); a page of
 * users joins the cache of the breakdown helper, which the grid then shows (103).
 */
public class IqCallbackListener2 implements ServiceManager.IQCallBack {
    private final DalmemexConnectGridActivity activity;

    public IqCallbackListener2(DalmemexConnectGridActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveIQ(IQResponse response) {
        if (!(response instanceof DalmemexConnectResponse)) {
            return;
        }
        DalmemexConnectResponse reply = (DalmemexConnectResponse) response;
        if (DalmemexConnectTotalIQ.NAME_SPACE.equals(reply.getNameSpace())) {
            stop(DalmemexConnectGridActivity.getTotalTimer(activity));
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                    .putString("dalmemex_connect_total", reply.getResult()).apply();
            Message msg = Message.obtain(DalmemexConnectGridActivity.getHandler(activity), DalmemexConnectGridActivity.MSG_RESULT);
            Bundle data = new Bundle();
            data.putString("result", reply.getResult());
            msg.setData(data);
            msg.sendToTarget();
        } else if (DalmemexConnectIQ.NAME_SPACE.equals(reply.getNameSpace())) {
            stop(DalmemexConnectGridActivity.getUserListTimer(activity));
            DalmemexConnectGridActivity.getBreakdownHelper(activity).processResult(reply.getResult());
            DalmemexConnectGridActivity.getHandler(activity).sendEmptyMessage(DalmemexConnectGridActivity.MSG_USER_LIST_LOADED);
        }
    }

    private static void stop(RequestTimer timer) {
        if (timer != null) {
            timer.stopTimer();
        }
    }
}
