package unnamed;

import android.os.Bundle;

import com.dalmemex.client.controller.DalmemexSessionManager;
import com.dalmemex.request.AsyncRequest;

/** The Go session made (its token already stored by the request): the session re-read, and the caller told. */
public class ChaatzSessionLoginListener implements AsyncRequest.Receiver {
    private final DalmemexSessionManager.DalmemexSessionCallBack.CreatedSessionCallBack callBack;

    public ChaatzSessionLoginListener(DalmemexSessionManager manager) {
        this(manager, null);
    }

    public ChaatzSessionLoginListener(DalmemexSessionManager manager, DalmemexSessionManager.DalmemexSessionCallBack.CreatedSessionCallBack callBack) {
        this.callBack = callBack;
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
        DalmemexSessionManager manager = DalmemexSessionManager.getInstance();
        if (callBack == null) {
            return;
        }
        if (200 == data.getInt("resp", -1)) {
            callBack.onCreateSuccess(manager.getDalmemexSession().getAuthorization());
        } else {
            callBack.onCreateFail(resultCode, data.getString("response"));
        }
    }
}
