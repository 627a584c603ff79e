package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.dalmemex.client.app.MainApplication;
import com.dalmemex.client.controller.AppConfigManager;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.util.Log;

/** Keeps the app config the server sends (read back by AppConfigManager); tells the handler, when given. */
public class AppConfigResponseListener implements AsyncRequest.Receiver {
    private final AppConfigManager manager;
    private final Handler handler;

    public AppConfigResponseListener(AppConfigManager manager, Handler handler) {
        this.manager = manager;
        this.handler = handler;
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle resultData) {
        String response = resultData == null ? null : resultData.getString("response");
        Log.d("AppConfigManager", "config ", resultCode, " for ", manager);
        if (resultCode == 200 && !TextUtils.isEmpty(response)) {
            MainApplication.getInstance().getConfig().putStringPrefs("com.dalmemex.app.config", response);
        }
        if (handler != null) {
            handler.sendEmptyMessage(requestCode);
        }
    }
}
