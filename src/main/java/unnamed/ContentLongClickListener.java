package unnamed;

import android.os.Message;
import android.view.View;

import com.dalmemex.client.widget.ChatCursorAdapter;

/** A long press on a chat row's content: the adapter's handler gets WHAT with the message row id (obj) and its body type (arg1). */
public class ContentLongClickListener implements View.OnLongClickListener {
    public static final int WHAT = 36;
    private final ChatCursorAdapter adapter;

    public ContentLongClickListener(ChatCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public boolean onLongClick(View v) {
        MessageViewHolder holder = (MessageViewHolder) v.getTag();
        Message.obtain(ChatCursorAdapter.getAdapterHandler(adapter), WHAT, holder.bodyType, 0, holder.messageId).sendToTarget();
        return true;
    }
}
