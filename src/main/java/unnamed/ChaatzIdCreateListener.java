package unnamed;

import android.os.Bundle;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.request.AsyncRequest;

/** The number made on the Go API: kept in the session, and the caller told. */
public class ChaatzIdCreateListener implements AsyncRequest.Receiver {
    private final DalmemexSessionManager manager;
    private final DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack callBack;

    public ChaatzIdCreateListener(DalmemexSessionManager manager, DalmemexSessionManager.DalmemexSessionCallBack.CreatedDalmemexIdCallBack callBack) {
        this.manager = manager;
        this.callBack = callBack;
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
        if (200 == data.getInt("resp", -1)) {
            manager.updateDalmemexId(data.getString("dalmemex_id"), data.getString("dalmemex_number"));
            if (callBack != null) {
                callBack.onCreateSuccess(data.getString("dalmemex_id"), data.getString("dalmemex_number"));
            }
        } else if (callBack != null) {
            callBack.onCreateFail(resultCode, data.getString("response"));
        }
    }
}
