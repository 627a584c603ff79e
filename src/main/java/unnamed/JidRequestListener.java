package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dalmemex.SharedPrefs;
import com.dalmemex.client.controller.JidManager;
import com.dalmemex.request.AsyncRequest;
import com.dalmemex.util.Prefs;

/** A new device JID from the plugin: its user, password and domain are kept as the activation screens keep them. */
public class JidRequestListener implements AsyncRequest.Receiver {
    private final Context context;

    public JidRequestListener(Context context) {
        this.context = context;
    }

    @Override
    public void onReceiveResult(int requestCode, int resultCode, Bundle data) {
        String user = data == null ? null : data.getString("avjvVZkP34KpTupX");
        if (200 == resultCode && !TextUtils.isEmpty(user)) {
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("avjvVZkP34KpTupX", Prefs.encrypt(user))
                    .putString("kxQSFf9KCC7LYmnw", Prefs.encrypt(data.getString("kxQQBv8YND6HNecu")))
                    .putString(SharedPrefs.SERVER, data.getString("VuNZei9fP8tjpnaV"))
                    .putString(SharedPrefs.PORT, "5222").commit();
        }
        JidManager.setRequestPending(false);
    }
}
