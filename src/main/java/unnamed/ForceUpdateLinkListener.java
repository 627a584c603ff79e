package unnamed;

import android.content.DialogInterface;

import com.dalmemex.client.app.login.LoginPageActivity;
import com.dalmemex.util.Log;
import com.dalmemex.util.NavigationUtils;

/** Update: downloads the new package from the given url. */
public class ForceUpdateLinkListener implements DialogInterface.OnClickListener {
    private final LoginPageActivity activity;
    private final long size;
    private final String url;

    public ForceUpdateLinkListener(LoginPageActivity activity, long size, String url) {
        this.activity = activity;
        this.size = size;
        this.url = url;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Log.d("LoginPageActivity", "update ", url, " (", size, " bytes)");
        NavigationUtils.startUpdateActivity(activity, url);
    }
}
