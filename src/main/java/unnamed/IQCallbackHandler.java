package unnamed;

import android.os.Message;

import com.dalmemex.client.app.info.BlockingActivity;
import com.dalmemex.client.controller.ServiceManager;
import com.dalmemex.service.xmpp.ChatServiceAdapter;
import com.dalmemex.service.xmpp.IQResponse;

/** Block-list replies go to the screen's handler as MSG_PROCESS_RESPONSE (103) with the JSON under "result". */
public class IQCallbackHandler implements ServiceManager.IQCallBack {
    private final BlockingActivity activity;

    public IQCallbackHandler(BlockingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveIQ(IQResponse response) {
        if (response instanceof ChatServiceAdapter.BlockListResponse) {
            Message msg = BlockingActivity.getHandler(activity).obtainMessage(activity.MSG_PROCESS_RESPONSE);
            msg.getData().putString("result", ((ChatServiceAdapter.BlockListResponse) response).result);
            msg.sendToTarget();
        }
    }
}
