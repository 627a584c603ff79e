package unnamed;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.dalmemex.client.app.fragment.dialog.SnapChatDialogFragment;
import com.dalmemex.client.http.MediaLoader;
import com.dalmemex.provider.util.MessageMediaUtils;

/**
 * Download of the secret photo: on the main thread, hides the progress bar and, once the file is
 * saved, shows the full photo in place of the thumbnail.
 */
public class SnapChatDownloadListener implements MediaLoader.OnDownloadListener {
    private final SnapChatDialogFragment fragment;

    public SnapChatDownloadListener(SnapChatDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onDownloadProgressUpdate(MediaLoader.Request request, long totalCount, long downloadCount) {
    }

    @Override
    public void onDownloadCompleted(final MediaLoader.Request request) {
        post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
                Context context = fragment.getActivity();
                if (context != null) {
                    String localPath = MessageMediaUtils.getLocalPath(context, request.getMediaId());
                    if (!TextUtils.isEmpty(localPath)) {
                        SnapChatDialogFragment.showImage(fragment, localPath);
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadError(MediaLoader.Request request, Throwable e) {
        post(new Runnable() {
            @Override
            public void run() {
                hideProgress();
            }
        });
    }

    private void post(Runnable runnable) {
        Handler handler = SnapChatDialogFragment.getHandler(fragment);
        if (handler != null) {
            handler.post(runnable);
        }
    }

    private void hideProgress() {
        ProgressBar progressBar = SnapChatDialogFragment.getProgressBar(fragment);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
