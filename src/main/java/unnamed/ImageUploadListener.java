package unnamed;

import android.os.Bundle;
import android.os.Message;

import com.dalmemex.client.app.fragment.dialog.ForumTopicDialogFragment;
import com.dalmemex.client.http.MediaUploader;
import com.dalmemex.util.Log;

/** The upload's outcome goes to the dialog's handler as message 903: success, type, url and path. */
public class ImageUploadListener implements MediaUploader.OnUploadListener {
    private final ForumTopicDialogFragment fragment;
    private final String type;
    private final String path;

    public ImageUploadListener(ForumTopicDialogFragment fragment, String type, String path) {
        this.fragment = fragment;
        this.type = type;
        this.path = path;
    }

    @Override
    public void onUploadProgressUpdate(MediaUploader.Request request, long totalCount, long downloadCount) {
    }

    @Override
    public void onUploadCompleted(MediaUploader.Request request, String url) {
        send(true, url);
    }

    @Override
    public void onUploadError(MediaUploader.Request request, Throwable e) {
        Log.d(ForumTopicDialogFragment.tagOf(fragment), "upload failed " + e);
        send(false, null);
    }

    private void send(boolean success, String url) {
        Bundle bundle = new Bundle();
        bundle.putBoolean("success", success);
        bundle.putString("type", type);
        bundle.putString("url", url);
        bundle.putString("path", path);
        Message msg = ForumTopicDialogFragment.handlerOf(fragment).obtainMessage(fragment.uploadDoneWhat);
        msg.setData(bundle);
        msg.sendToTarget();
    }
}
