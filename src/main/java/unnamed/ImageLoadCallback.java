package unnamed;

import android.view.View;
import android.widget.LinearLayout;

import com.dalmemex.client.R;
import com.dalmemex.client.widget.ForumCommentAdapter;
import com.dalmemex.client.widget.ForumsMainAdapter;
import com.squareup.picasso.Callback;

/** A post image slot's progress bar goes once its image has loaded or failed (topic list and comment page rows). */
public class ImageLoadCallback implements Callback {
    private final View progress;

    public ImageLoadCallback(ForumsMainAdapter.ViewHolder holder, int slot) {
        this(holder.mPostContentImageLayout, slot, R.id.progress_get_img);
    }

    public ImageLoadCallback(ForumCommentAdapter.ViewHolder holder, int slot) {
        this(holder.mPostContentImageLayout, slot, R.id.progress);
    }

    private ImageLoadCallback(LinearLayout layout, int slot, int progressId) {
        progress = layout.getChildAt(slot).findViewById(progressId);
    }

    @Override
    public void onSuccess() {
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onError() {
        progress.setVisibility(View.GONE);
    }
}
