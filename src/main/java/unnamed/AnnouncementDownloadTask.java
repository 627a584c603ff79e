package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalmemex.client.app.AnnouncementActivity;
import com.dalmemex.provider.ChatsContract;
import com.dalmemex.provider.util.MessageMediaUtils;
import com.dalmemex.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the announcement image, keeps it as the announcement's media file when it has one,
 * and hands the bitmap to the screen (EVENT_SET_IMAGE_VIEW, which shows the default icon when
 * there is none).
 */
public class AnnouncementDownloadTask extends Thread {
    private final AnnouncementActivity activity;
    private final String url;

    public AnnouncementDownloadTask(AnnouncementActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        String tag = AnnouncementActivity.getTag(activity);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                connection.disconnect();
            }
            byte[] data = bytes.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            long mediaId = AnnouncementActivity.getMediaId(activity);
            if (bitmap != null && mediaId > 0) {
                long now = System.currentTimeMillis();
                String dir = MessageMediaUtils.getMediaDir(ChatsContract.Messages.TYPE_ANNOUNCE_REGISTER, now);
                String name = MessageMediaUtils.getMediaName(activity, ChatsContract.Messages.TYPE_ANNOUNCE_REGISTER, now, ".png");
                new File(dir).mkdirs();
                try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                    out.write(data);
                }
                MessageMediaUtils.saveDownloadedMedia(activity, mediaId, dir, name, null, -1);
            }
            AnnouncementActivity.setBitmap(activity, bitmap);
        } catch (IOException e) {
            Log.e(tag, "download failed ", url, " ", e);
        }
        AnnouncementActivity.getHandler(activity).sendEmptyMessage(AnnouncementActivity.EVENT_SET_IMAGE_VIEW);
    }
}
