package unnamed;

import android.os.Message;
import android.preference.PreferenceManager;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.app.fragment.DalmemexConnectFragment;
import com.dalmemex.client.controller.RequestTimer;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.service.xmpp.IQResponse;
import com.dalmemex.service.xmpp.iq.DalmemexConnectIQ;
import com.dalmemex.service.xmpp.iq.DalmemexConnectTotalIQ;
import com.dalmemex.service.xmpp.iq.response.DalmemexConnectResponse;

/**
 * The connect grid's IQ replies: the country totals are stored (dalmemex_connect_total) and go to the
 * handler as 120 with the JSON under "result"; a page of users goes into the breakdown helper and,
 * unless its list changed meanwhile, ends the wait and reports 103 (the list is ready).
 */
public class IqCallback implements ServiceManager.IQCallBack {
    private final DalmemexConnectFragment fragment;

    public IqCallback(DalmemexConnectFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onReceiveIQ(IQResponse response) {
        if (!(response instanceof DalmemexConnectResponse)) {
            return;
        }
        DalmemexConnectResponse reply = (DalmemexConnectResponse) response;
        if (DalmemexConnectTotalIQ.NAME_SPACE.equals(reply.getNameSpace())) {
            PreferenceManager.getDefaultSharedPreferences(MainApplication.getInstance()).edit()
                    .putString("dalmemex_connect_total", reply.getResult()).apply();
            Message msg = DalmemexConnectFragment.getHandler(fragment).obtainMessage(fragment.MSG_COUNTRY_RESPONSE);
            msg.getData().putString("result", reply.getResult());
            msg.sendToTarget();
        } else if (DalmemexConnectIQ.NAME_SPACE.equals(reply.getNameSpace())
                && DalmemexConnectFragment.getBreakdownHelper(fragment).processResult(reply.getResult()) != null) {
            RequestTimer timer = DalmemexConnectFragment.getUserListTimer(fragment);
            if (timer != null) {
                timer.stopTimer();
            }
            DalmemexConnectFragment.getHandler(fragment).sendEmptyMessage(fragment.MSG_USER_LIST_READY);
        }
    }
}
