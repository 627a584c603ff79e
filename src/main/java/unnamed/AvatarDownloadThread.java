package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalmemex.client.R;
import com.dalmemex.client.app.login.RegFbAccountActivity;
import com.dalmemex.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** Downloads the account's picture preview and shows it as the sign-up picture. */
public class AvatarDownloadThread extends Thread {
    private final RegFbAccountActivity activity;
    private final String url;

    public AvatarDownloadThread(RegFbAccountActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        final Bitmap bitmap;
        try (InputStream in = new URL(url).openStream()) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException | RuntimeException e) {
            Log.w("RegFbAccountActivity", "no picture from ", url, ": ", e.getMessage());
            return;
        }
        if (bitmap == null) {
            return;
        }
        RegFbAccountActivity.getHandler(activity).post(new Runnable() {
            @Override
            public void run() {
                RegFbAccountActivity.setThumbnailBitmap(activity, bitmap);
                ((ImageView) activity.findViewById(R.id.profile_icon)).setImageBitmap(bitmap);
            }
        });
    }
}
