package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalmemex.client.app.deprecated.LobbyActivityNew;

/** On Wi-Fi the update's download opens; off Wi-Fi the lobby says how big the download is (dialog 1003). */
public class LobbyForceUpdateContinueListener implements DialogInterface.OnClickListener {
    private final LobbyActivityNew activity;
    private final long apkSize;
    private final String apkUrl;

    public LobbyForceUpdateContinueListener(LobbyActivityNew activity, long apkSize, String apkUrl) {
        this.activity = activity;
        this.apkSize = apkSize;
        this.apkUrl = apkUrl;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        NetworkInfo info = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI) {
            LobbyActivityNew.openApkUpdate(activity, apkUrl);
        } else {
            Bundle data = new Bundle();
            data.putLong("size", apkSize);
            activity.showDialog(1003, data);
        }
    }
}
