package unnamed;

import android.view.View;
import android.view.ViewTreeObserver;

import com.dalmemex.client.widget.ForumCommentAdapter;

/** Once the description is laid out, a text longer than five lines is cut there and "see more" shows. */
public class PreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    private static final int MAX_LINES = 5;
    private final ForumCommentAdapter.ViewHolder holder;

    public PreDrawListener(ForumCommentAdapter.ViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public boolean onPreDraw() {
        holder.mPostTextDescriptionView.getViewTreeObserver().removeOnPreDrawListener(this);
        boolean longText = holder.mPostTextDescriptionView.getLineCount() > MAX_LINES;
        if (longText) {
            holder.mPostTextDescriptionView.setMaxLines(MAX_LINES);
        }
        if (holder.mExpandTextView != null) {
            holder.mExpandTextView.setVisibility(longText ? View.VISIBLE : View.GONE);
        }
        return true;
    }
}
