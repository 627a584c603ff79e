package unnamed;

import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dalmemex.client.app.deprecated.DalmemexConnectGridActivityNew;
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
public class IqCallbackImpl implements ServiceManager.IQCallBack {
    private final DalmemexConnectGridActivityNew activity;

    public IqCallbackImpl(DalmemexConnectGridActivityNew activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveIQ(IQResponse response) {
        if (!(response instanceof DalmemexConnectResponse)) {
            return;
        }
        DalmemexConnectResponse reply = (DalmemexConnectResponse) response;
        if (DalmemexConnectTotalIQ.NAME_SPACE.equals(reply.getNameSpace())) {
            stop(DalmemexConnectGridActivityNew.getTotalTimer(activity));
            PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit()
                    .putString("dalmemex_connect_total", reply.getResult()).apply();
            Message msg = Message.obtain(DalmemexConnectGridActivityNew.getHandler(activity), DalmemexConnectGridActivityNew.MSG_RESULT);
            Bundle data = new Bundle();
            data.putString("result", reply.getResult());
            msg.setData(data);
            msg.sendToTarget();
        } else if (DalmemexConnectIQ.NAME_SPACE.equals(reply.getNameSpace())) {
            stop(DalmemexConnectGridActivityNew.getUserListTimer(activity));
            DalmemexConnectGridActivityNew.getBreakdownHelper(activity).processResult(reply.getResult());
            DalmemexConnectGridActivityNew.getHandler(activity).sendEmptyMessage(DalmemexConnectGridActivityNew.MSG_USERLIST_LOAD_FINISHED);
        }
    }

    private static void stop(RequestTimer timer) {
        if (timer != null) {
            timer.stopTimer();
        }
    }
}
