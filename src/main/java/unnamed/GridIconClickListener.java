package unnamed;

import android.os.Handler;
import android.view.View;

import com.dalmemex.client.widget.ActionIcon;
import com.dalmemex.client.widget.ChatBarGridIconAdapter;

/** A tapped cell sends its icon's id (and position) to the adapter's handler. */
public class GridIconClickListener implements View.OnClickListener {
    private final ChatBarGridIconAdapter adapter;

    public GridIconClickListener(ChatBarGridIconAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        adapter.setPressingIndex(-1);
        GridIconViewHolder holder = (GridIconViewHolder) v.getTag();
        Handler handler = adapter.getHandler();
        if (handler != null) {
            ActionIcon icon = (ActionIcon) adapter.getItem(holder.position);
            handler.obtainMessage(icon.getId(), holder.position, 0).sendToTarget();
        }
    }
}
