package unnamed;

import android.view.View;

import com.dalmemex.client.widget.ChatCursorAdapter;
import com.dalmemex.provider.util.MessageMediaUtils;

/** The play button of a voice row: plays its local file from the seek bar's position, or stops it when it plays. */
public class PlayClickListener implements View.OnClickListener {
    private final ChatCursorAdapter adapter;

    public PlayClickListener(ChatCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        MessageViewHolder holder = (MessageViewHolder) v.getTag();
        String path = MessageMediaUtils.getLocalPath(ChatCursorAdapter.getAdapterContext(adapter), holder.mediaId);
        adapter.mMediaPlayerManager.onPlayButtonClick(holder.messageId, path, holder.seekBar.getProgress());
    }
}
