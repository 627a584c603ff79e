package unnamed;

import android.os.Message;
import android.view.View;

import com.dalmemex.client.widget.ChatCursorAdapter;

/** A tap on a chat row's status: the adapter's handler gets WHAT with the message row id (obj), its body type (arg1) and the tapped view's id (arg2). */
public class VoiceClickListener implements View.OnClickListener {
    public static final int WHAT = 37;
    private final ChatCursorAdapter adapter;

    public VoiceClickListener(ChatCursorAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        MessageViewHolder holder = (MessageViewHolder) v.getTag();
        Message.obtain(ChatCursorAdapter.getAdapterHandler(adapter), WHAT, holder.bodyType, v.getId(), holder.messageId).sendToTarget();
    }
}
