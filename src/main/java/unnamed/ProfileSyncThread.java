package unnamed;

import android.content.Context;

import com.dalmemex.util.FaceBookUtils;

/** Brings the Facebook token of the device's Facebook accounts up to date, off the main thread. */
public class ProfileSyncThread extends Thread {
    private final Context context;

    public ProfileSyncThread(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        FaceBookUtils.refreshFaceBookSession(context);
    }
}
